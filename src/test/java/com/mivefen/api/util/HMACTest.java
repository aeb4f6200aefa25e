/*
 * Tests for the static helpers of HMAC: signing a message with a timestamp and validating it, the
 * raw keyed digest, Base64 HMAC-SHA256, random digests, and an encode/decode round trip. Each test
 * calls HMAC directly with the fixed MESSAGE and KEY, and the tests share no mutable state.
 */
package com.mivefen.api.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;

class HMACTest {

   private static final String MESSAGE = "{\"amount\":1000}";
   private static final String KEY = "client-key";

   @Test
   void simpleSignatureIsAcceptedForSameMessageAndKey() throws Exception {
      String signature = HMAC.getSimpleSignature(MESSAGE, KEY);

      assertTrue(HMAC.validateSimpleSignature(MESSAGE, signature, KEY));
   }

   @Test
   void simpleSignatureIsRefusedForOtherMessageKeyOrOldTimestamp() throws Exception {
      String signature = HMAC.getSimpleSignature(MESSAGE, KEY);
      assertFalse(HMAC.validateSimpleSignature("{\"amount\":9000}", signature, KEY));
      assertFalse(HMAC.validateSimpleSignature(MESSAGE, signature, "other-key"));

      /* getSimpleSignature의 배치로, 31초 전 타임스탬프의 시그니처 */
      String oldTimestamp = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(System.currentTimeMillis() - 31_000));
      String digest = HMAC.getSignature(MESSAGE, KEY, oldTimestamp);
      String reverse = StringUtils.reverse(oldTimestamp);
      String oldSignature = "";
      int preLen = 0;
      // The chunk lengths sum to 17 (seven 2s plus one 3), which is the full length of the
      // reversed timestamp, so every timestamp digit is placed between digest chunks.
      for (int splitLen : new int[] { 2, 2, 2, 2, 2, 2, 2, 3 }) {
         oldSignature += digest.substring(preLen, preLen + splitLen) + reverse.substring(preLen, preLen + splitLen);
         preLen += splitLen;
      }
      // After the loop preLen is 17, so the remaining digest characters are appended unchanged.
      oldSignature += digest.substring(preLen);
      // The test expects a signature whose timestamp is 31 seconds old to be refused even though
      // the message and key match.
      assertFalse(HMAC.validateSimpleSignature(MESSAGE, oldSignature, KEY));

      // A null message or a null signature must give false rather than throw.
      assertFalse(HMAC.validateSimpleSignature(null, signature, KEY));
      assertFalse(HMAC.validateSimpleSignature(MESSAGE, null, KEY));
   }

   @Test
   void signatureIsDigestOfMessageWithKeyAndTimestamp() throws Exception {
      String timestamp = HMAC.getTimestamp();
      assertTrue(timestamp.matches("\\d{17}"));
      // parse throws ParseException if the 17 digits are not a valid date in this pattern, and
      // that fails the test.
      new SimpleDateFormat("yyyyMMddHHmmssSSS").parse(timestamp);

      // The timestamp is appended to the key, not to the message.
      assertEquals(HMAC.hmacDigest(MESSAGE, KEY + timestamp, "HmacSHA256"), HMAC.getSignature(MESSAGE, KEY, timestamp));
      assertNull(HMAC.getSignature(null, KEY, timestamp));
      assertNull(HMAC.getSignature(MESSAGE, KEY, null));
   }

   @Test
   void encryptIsHmacSha256InBase64() {
      /* RFC 4231, test case 2 */
      assertEquals("W9zBRr9gdU5qBCQmCJV1x1oAPwidJzmDnexYuWTsOEM=", HMAC.encrypt("what do ya want for nothing?", "Jefe"));
      // An unknown algorithm name gives null instead of an exception.
      assertNull(HMAC.hmacDigest("text", "key", "HmacUnknown"));
   }

   @Test
   void encryptRandomIsNewBase64DigestEachCall() throws Exception {
      String first = HMAC.getEncryptRandom();

      // A 32-byte SHA-256 result in Base64 is 43 characters plus one '=' pad.
      assertTrue(first.matches("[A-Za-z0-9+/]{43}="));
      assertNotEquals(first, HMAC.getEncryptRandom());
   }

   @Test
   void decodingGivesBackEncodedText() {
      String text = "Hello, 세계 123";

      // Non-ASCII characters must survive the round trip.
      assertEquals(text, HMAC.getDecoding(HMAC.getEncoding(text)));
   }
}
