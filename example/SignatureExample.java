import com.mivefen.api.util.HMAC;

/**
 * 예제: 클라이언트가 메시지에 서명하고 서버가 검증한 뒤, 메시지를 encoding/decoding
 *
 * 사용법: SignatureExample <message> <key>
 */
public class SignatureExample {

   public static void main(String[] args) throws Exception {
      // Expects two arguments; with fewer, the args access throws ArrayIndexOutOfBoundsException.
      String message = args[0];
      String key = args[1];

      String signature = HMAC.getSimpleSignature(message, key);
      System.out.println("signature: " + signature);
      // Checked right after signing, while the embedded timestamp is still fresh.
      System.out.println("valid:     " + HMAC.validateSimpleSignature(message, signature, key));

      String encoded = HMAC.getEncoding(message);
      System.out.println("encoded:   " + encoded);
      System.out.println("decoded:   " + HMAC.getDecoding(encoded));
   }
}
