package com.dralavia.waterpipespuzzle.billing;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class SignatureVerifier {
    /**
     * Generates a PublicKey instance from a string containing the
     * Base64-encoded public key.
     *
     * @param encodedPublicKey Base64-encoded public key
     * @throws IOException
     */
    public static PublicKey decodePublicKey(String encodedPublicKey) throws IOException {
        try {
            // Malformed Base64 throws IllegalArgumentException from Base64.decode, which is not
            // caught here and reaches the caller.
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            // A missing RSA provider is treated as unrecoverable and rethrown unchecked. A bad key
            // encoding becomes an IOException.
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            System.out.println("VERIFIER__ runtime exception");
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            String msg = "Invalid key specification: " + e;
            throw new IOException(msg);
        }
    }

    /**
     * Returns false for undecodable signatures, unusable keys and signature errors. Only a missing
     * algorithm throws.
     */
    public static boolean verifySignature(PublicKey key, String signedData,
                                          String signature) {
        byte[] signatureBytes;
        try {
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return false;
        }
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signed string is turned into bytes with the platform default charset.
            // Verification succeeds only if those bytes match the ones that were signed.
            sig.update(signedData.getBytes());
            if (!sig.verify(signatureBytes)) {
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            return false;
        } catch (SignatureException e) {
            return false;
        }
    }

    /**
     * Verifies that the data was signed with the given signature.
     *
     * @param base64PublicKey  the base64-encoded public key to use for verifying.
     * @param signedData       the signed string
     * @param signature        the signature for the data, signed with the private key
     * @throws IOException
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData,
                                         String signature) throws IOException {
        // Null or empty input returns false before any decoding. A malformed key, by contrast,
        // throws instead of returning false.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) ||
                TextUtils.isEmpty(signature)) {
            return false;
        }
        PublicKey key = decodePublicKey(base64PublicKey);
        return verifySignature(key, signedData, signature);
    }
}
