package com.allalin.ssorest.common.utils;

import org.apache.commons.codec.binary.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.SignatureException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Computes an HMAC-SHA1 of the data, keyed with the UTF-8 bytes of the key, and returns it
 * Base64-encoded.
 */
public class Signature {
  private static final String UTF8 = StandardCharsets.UTF_8.name();
  private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";

  public static String calculateRFC2104HMAC(String data, String key)
      throws java.security.SignatureException {
    byte[] result;

    try {
      // get an hmac_sha1 key from the raw key bytes
      byte[] keyBytes = key.getBytes(UTF8);
      SecretKeySpec signingKey = new SecretKeySpec(keyBytes,
          HMAC_SHA1_ALGORITHM);

      // get an hmac_sha1 Mac instance and initialize with the signing key
      Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
      mac.init(signingKey);

      // compute the hmac on input data bytes
      byte[] rawHmac = mac.doFinal(data.getBytes(UTF8));

      // base64-encode the hmac
      result = Base64.encodeBase64(rawHmac);
    } catch (Exception e) {
      // Every failure, from a null argument to an unavailable algorithm, becomes a
      // SignatureException that carries only the message of the cause.
      throw new SignatureException(
          "Failed to generate HMAC : " + e.getMessage());
    }
    try {
      // Base64 output is ASCII, so decoding it as UTF-8 loses nothing.
      return new String(result, UTF8);
    } catch (UnsupportedEncodingException ue) {
      throw new SignatureException(ue);
    }
  }
}
