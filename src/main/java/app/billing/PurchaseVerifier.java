/*
 * Checks store purchase data against a Base64 RSA public key and a Base64 signature.
 * verifyPurchase rejects empty input, decodes the key with decodePublicKey and passes it to
 * verifySignature; unscramble rebuilds a string from chunks reordered by chunkOrder.
 */
package app.billing;

import android.text.TextUtils;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

public class PurchaseVerifier {
    /**
     * Entry i is the final position of the i-th chunk of a scrambled string.
     */
    static int[] chunkOrder = {

    };

    /**
     * Expects an X.509 encoded RSA key; a missing RSA factory is rethrown unchecked and a
     * malformed key becomes IllegalArgumentException, which propagates out of verifyPurchase.
     */
    public static PublicKey decodePublicKey(String base64PublicKey) {
        PublicKey key;
        try {
            byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            key = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            throw new IllegalArgumentException(e);
        }
        return key;
    }

    // Reassembles a string whose equal-sized chunks were shuffled according to chunkOrder
    public static String unscramble(String scrambledString) {
        int chunks = chunkOrder.length;
        // Integer division drops trailing characters: length 10 with 3 chunks gives size 3, and
        // the last character is lost.
        int chunkSize = scrambledString.length() / chunks;
        Map<Integer, String> parts = new HashMap<>();
        for (int i = 0; i < chunks; i++) {
            int chunkOrderIndex = chunkOrder[i];
            // Chunk i is stored under its final index chunkOrder[i].
            parts.put(chunkOrderIndex, scrambledString.substring(i * chunkSize, (i + 1) * chunkSize));
        }
        String result = "";
        // Reads indices 0 to n-1, so chunkOrder must be a permutation of them; a missing index
        // appends "null".
        for (int i = 0; i < chunks; i++) {
            result += parts.get(i);
        }
        return result;
    }

    /**
     * Returns false instead of throwing when the signature is not valid Base64 or verification
     * raises an exception.
     */
    public static boolean verifySignature(PublicKey key, String signedData, String base64Signature) {
        String SIGNATURE_ALGORITHM = "";
        byte[] signature;
        try {
            signature = Base64.decode(base64Signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return false;
        }

        Signature sig;
        try {
            sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(key);
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            sig.update(signedData.getBytes());
            if (!sig.verify(signature)) {
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
        } catch (InvalidKeyException e) {
        } catch (SignatureException e) {
        }

        return false;
    }

    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // TextUtils.isEmpty treats null as empty, so null arguments also return false.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            return false;
        }

        PublicKey key = decodePublicKey(base64PublicKey);
        return verifySignature(key, signedData, signature);
    }
}
