/*
 * Builds and checks HMAC-SHA256 signatures whose key is a caller secret joined with a 17-digit
 * millisecond timestamp, and hides that timestamp inside the signature. getSimpleSignature
 * interleaves the Base64 digest with the reversed timestamp. validateSimpleSignature pulls both
 * back out, rejects timestamps 30 seconds or more from the server clock, recomputes the digest and
 * compares it. hmacDigest is the shared step under the signing and encrypt methods. The class also
 * offers a seeded random key generator and a reversible numeric text encoding driven by a fixed
 * key string.
 */
package com.mivefen.api.util;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

public class HMAC {

   /** hmac SHA256에 쓸 키 */
   private static final String BASE_SECRET_KEY_STR = "PLACEHOLDER_SECRET_KEY";

   /** 메시지 다이제스트 */
   private static final String ALGORITHM = "HmacSHA256";

   /** 시그니처 분할 길이 배열 */
   private static final int[] SPLIT_LEN_ARR = new int[] { 2, 2, 2, 2, 2, 2, 2, 3 };

   /** 타임스탬프 유효 범위 (서버 타임과 차이 허용 밀리초) */
   private static final long TIMESTAMP_LIMIT = (1000 * 30);


   /**
    * 간편시그니처 검증
    *
    * @param message
    * @param clientSignature
    * @param clientKey
    * @return
    * @throws Exception
    */
   public static boolean validateSimpleSignature(String message, String clientSignature, String clientKey) throws Exception {

      // Null message or signature fails verification instead of throwing; a null clientKey is not
      // checked and is concatenated as the text "null".
      if (message == null || clientSignature == null) {
         return false;
      }

      String clientDigest = "";
      String clientDigestTimestamp = "";
      String originDigestTimestamp = "";
      String temp = "";
      int preLen = 0;

      try {

         /* 시그니처와 타임스탬프 추출 */
         for (int splitLen : SPLIT_LEN_ARR) {
            // Each pass reads 2*splitLen chars: the first splitLen belong to the digest and the
            // next splitLen to the reversed timestamp. SPLIT_LEN_ARR sums to 17, so 34 chars are
            // read and the whole yyyyMMddHHmmssSSS stamp is rebuilt; a shorter signature makes
            // substring throw, and that exception is rethrown.
            temp = clientSignature.substring(preLen, preLen + splitLen * 2);
            clientDigest += temp.substring(0, splitLen);
            clientDigestTimestamp += temp.substring(splitLen, splitLen * 2);
            preLen += splitLen * 2;
         }

         // The generator embeds the timestamp reversed, so reversing again restores its original
         // order.
         originDigestTimestamp = StringUtils.reverse(clientDigestTimestamp);

         // Everything after the interleaved block is the rest of the digest; for a 44-char Base64
         // SHA-256 digest that is 44 - 17 = 27 chars.
         clientDigest += clientSignature.substring(preLen, clientSignature.length());

         if (StringUtils.isBlank(clientDigest) || StringUtils.isBlank(originDigestTimestamp)) {
            return false;
         }

         /* 타임스탬프 검증 */
         SimpleDateFormat simpleDteFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
         // Formatting and parsing both use the JVM default time zone; a stamp that does not parse
         // throws ParseException out of this method.
         Date clientDigestDate = simpleDteFormat.parse(originDigestTimestamp);
         Date nowDate = new Date();
         long timediff = clientDigestDate.getTime() - nowDate.getTime();

         // The window is symmetric: a stamp 29,999 ms in the past or future passes, while 30,000
         // ms either way fails.
         if (Math.abs(timediff) >= TIMESTAMP_LIMIT) {
            return false;
         }

         /* 시그니처 검증 */
         String serverDigest = hmacDigest(message, clientKey + originDigestTimestamp, ALGORITHM);

         // MessageDigest.isEqual compares the byte arrays in time that does not depend on where
         // they first differ.
         if (MessageDigest.isEqual(serverDigest.getBytes(StandardCharsets.UTF_8), clientDigest.getBytes(StandardCharsets.UTF_8))) {
            return true;
         }

         return false;

      } catch (Exception e) {
         throw e;
      }
   }


   /**
    * 간편 시그니처 생성
    *
    * @param message
    * @param secretKey
    * @return
    */
   public static String getSimpleSignature(String message, String secretKey) {

      if (message == null) {
         return null;
      }

      Calendar cal = Calendar.getInstance();
      SimpleDateFormat simpleDteFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
      // One timestamp is taken and used both inside the HMAC key and as the value embedded in the
      // signature, so the two always match.
      String digestTimestamp = simpleDteFormat.format(cal.getTime());
      String signature = null;

      String digest = hmacDigest(message, secretKey + digestTimestamp, ALGORITHM);

      try {

         // hmacDigest returns null when the key or algorithm is rejected, and the null is passed
         // back to the caller.
         if (StringUtils.isBlank(digest)) {
            return signature;
         }

         signature = "";
         int preLen = 0;

         String reverse = StringUtils.reverse(digestTimestamp);
         // With digest chars d1 d2 d3… and reversed stamp r1 r2 r3…, the output starts d1d2 r1r2
         // d3d4 r3r4; the final group takes three of each.
         for (int splitLen : SPLIT_LEN_ARR) {
            signature += digest.substring(preLen, preLen + splitLen);
            signature += reverse.substring(preLen, preLen + splitLen);
            preLen += splitLen;
         }

         // The remaining 27 digest chars are appended, giving a 61-char signature.
         signature += digest.substring(preLen, digest.length());

      } catch (Exception e) {
         throw e;
      }

      return signature;
   }


   /**
    * 시그니처 생성
    *
    * @param message
    * @param secretKey
    * @param digestTimestamp
    * @return
    */
   public static String getSignature(String message, String secretKey, String digestTimestamp) {
      if (message == null || digestTimestamp == null) {
         return null;
      }

      // Returns the bare Base64 digest; the timestamp is only mixed into the key and is not
      // embedded.
      return hmacDigest(message, secretKey + digestTimestamp, ALGORITHM);
   }

   /**
    * 암호화할 랜덤 텍스트 값 생성
    *
    * @return
    * @throws Exception
    */
   public static String getEncryptRandom() throws Exception {

      String rawKey = null;

      try {
         Calendar cal = Calendar.getInstance();

         SimpleDateFormat simpleDteFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");

         String randomKey = UUID.randomUUID().toString() + simpleDteFormat.format(cal.getTime());

         // The UUID plus timestamp text is decoded as Base64 and the resulting bytes seed the key
         // generator below.
         byte[] seedByte = Base64.decodeBase64(randomKey);

         byte[] keyByte = getRawKey(seedByte);

         // The 256-bit key is Base64-encoded and then passed through encrypt with the class base
         // key, so the result is a 44-char Base64 HMAC, not the raw key.
         rawKey = encrypt(Base64.encodeBase64String(keyByte));

      } catch (Exception e) {
         throw e;
      }

      return rawKey;
   }


   /**
    * 문자를 HMAC SHA256 암호화
    *
    * @param text
    * @return String
    */
   public static String encrypt(String text) {
      return hmacDigest(text, BASE_SECRET_KEY_STR, ALGORITHM);
   }


   /**
    * 문자를 HMAC SHA256 암호화
    *
    * @param text
    * @return String
    */
   public static String encrypt(String text, String secretKey) {
      return hmacDigest(text, secretKey, ALGORITHM);
   }


   /**
    * 문자를 HMAC 암호화
    *
    * @param text
    * @param secretKey
    * @param algorithm
    * @return String
    */
   public static String hmacDigest(String text, String secretKey, String algorithm) {
      String digest = null;

      try {

         // A null key or text throws NullPointerException; only key and algorithm failures are
         // caught, and those leave digest null.
         byte[] secretKeyBytes = secretKey.getBytes(StandardCharsets.UTF_8);
         SecretKeySpec key = new SecretKeySpec(secretKeyBytes, algorithm);
         Mac mac = Mac.getInstance(algorithm);
         mac.init(key);

         byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
         bytes = mac.doFinal(bytes);
         // SHA-256 output is 32 bytes, so the Base64 digest is 44 chars ending in one '=' pad.
         digest = Base64.encodeBase64String(bytes);

      } catch (InvalidKeyException | NoSuchAlgorithmException e) {
         // nothing todo.
      }
      return digest;
   }

   /**
    * 시드로 암호화키 생성
    *
    * @param seed
    * @return
    * @throws Exception
    */
   private static byte[] getRawKey(byte[] seed) throws Exception {

      KeyGenerator kgen = KeyGenerator.getInstance(ALGORITHM); // HMAC SHA-256

      SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
      // The seeded SecureRandom supplies the randomness for a 256-bit HmacSHA256 key.
      sr.setSeed(seed);
      kgen.init(256, sr);
      SecretKey skey = kgen.generateKey();

      return skey.getEncoded(); // 256 비트
   }

   /**
    * string encoding
    * 
    * @param in
    *           encoding할 문자열
    * @return
    */
   public static String getEncoding(String in) {
      // 암호화 키값
      String key = "PLACEHOLDER_KEY_0000";
      int tmp = 0, tmpCheck = 0;
      String result = "";
      for (int i = 0; i < in.length(); i++) {

         // Each char becomes its code plus (key char mod key length) plus 25288 integer-divided by
         // the key char. The key is indexed with i % 20, so it needs at least 20 chars; null input
         // throws and empty input returns "".
         tmp = in.charAt(i) + key.charAt(i % 20) % key.length() + 25288 / key.charAt(i % 20);

         // The selector digit reflects magnitude: five or more digits use the key char's tens +2,
         // three or four digits use +1, and below 100 the previous selector (initially 0) is
         // reused.
         if (tmp / 10000 > 0) {
            tmpCheck = (key.charAt(i % 20) / 10 + 2) % 10;
         }

         else if (tmp / 100 > 0) {
            tmpCheck = (key.charAt(i % 20) / 10 + 1) % 10;
         }

         // Each group is one selector digit followed by tmp in decimal.
         result = result + tmpCheck + String.valueOf(tmp);
      }

      return result;
   }

   /**
    * string decoding
    * 
    * @param in
    *           decoding해야할 문자열
    * @return
    */
   public static String getDecoding(String in) {
      String key = "PLACEHOLDER_KEY_0000";
      int tmp = 0, tmpCheck = 0, j = 0, k = 0;
      String result = "";

      do {
         // The do-while runs at least once, so empty input throws at this substring.
         tmpCheck = Integer.parseInt(in.substring(j, j + 1));

         if (tmpCheck == 1) {
            tmpCheck = 2;
         }

         else if (tmpCheck < 2) {
            tmpCheck = (tmpCheck + 10) - (key.charAt(k % 20) / 10);
         }

         else {
            tmpCheck = tmpCheck - (key.charAt(k % 20) / 10);
         }

         // A derived value of 1 means three digits follow and 2 means five; j skips the selector
         // plus those digits.
         if (tmpCheck == 1) {
            tmp = Integer.parseInt(in.substring(j + 1, j + 4));
            j += 4;
         } else if (tmpCheck == 2) {
            tmp = Integer.parseInt(in.substring(j + 1, j + 6));
            j += 6;
         }

         // Subtracts the same two key-based offsets that getEncoding added, restoring the original
         // char.
         result += (char) (tmp - (key.charAt(k % 20) % key.length()) - (25288 / key.charAt(k % 20)));
         k++;

      } while ((in.length()) > j);

      return result;
   }

   public static String getTimestamp() {
      
      Calendar cal = Calendar.getInstance();
      SimpleDateFormat simpleDteFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
      // Same 17-digit format the signatures embed, in the default time zone.
      return simpleDteFormat.format(cal.getTime());
   }
}
