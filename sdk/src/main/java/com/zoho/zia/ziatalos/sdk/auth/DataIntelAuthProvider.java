/*
 * Produces the signature string sent to the data intelligence service. getSignature first makes
 * sure the key material is loaded into DataIntelligenceConstants, then signs the current time in
 * milliseconds with SHA256withRSA. It returns the Base64 signature joined to that time by a dash.
 * The private key is rebuilt from the stored encrypted PKCS#8 text and pass key on every signing
 * call, so both static values must be set before signing.
 */
package com.zoho.zia.ziatalos.sdk.auth;

import com.zoho.zia.ziatalos.sdk.Exceptions;
import com.zoho.zia.ziatalos.sdk.constants.DataIntelligenceConstants;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Responsible for generating the signature for dataintelligence
 */
public class DataIntelAuthProvider {

    private DataIntelAuthProvider() {
    }

    /**
     * Method is responsible for generating Private Key
     *
     * @return Returns PrivateKey
     */
    private static PrivateKey getPemPrivateKey() throws Exceptions.DataIntelSignatureException {

        try {

            // Line breaks are stripped because the Java Base64 basic decoder rejects them. A null
            // key here, as in the DEV environment where nothing is fetched, raises
            // NullPointerException, which this catch does not cover but getSignature does.
            String privateKey = DataIntelligenceConstants.getPrivateKey().replace("\n", "");
            byte[] decodedValue = Base64.getDecoder().decode(privateKey);
            EncryptedPrivateKeyInfo encryptedPKInfo = new EncryptedPrivateKeyInfo(decodedValue);
            // The cipher and the secret key factory both use the algorithm name recorded inside
            // the encrypted key. The pass key becomes a password-based key, and the parameters
            // stored with the encrypted key are reused to decrypt it.
            Cipher cipher = Cipher.getInstance(encryptedPKInfo.getAlgName());
            PBEKeySpec pbeKeySpec = new PBEKeySpec(DataIntelligenceConstants.getPassKey().toCharArray());
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(encryptedPKInfo.getAlgName());
            SecretKey pbeKey = secretKeyFactory.generateSecret(pbeKeySpec);
            cipher.init(Cipher.DECRYPT_MODE, pbeKey, encryptedPKInfo.getAlgParameters());
            PKCS8EncodedKeySpec pkcs8KeySpec = encryptedPKInfo.getKeySpec(cipher);
            KeyFactory keyFactory = KeyFactory.getInstance(DataIntelligenceConstants.DATAINTEL_ALGORITHM);
            return keyFactory.generatePrivate(pkcs8KeySpec);

        } catch (IOException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeySpecException | InvalidKeyException | InvalidAlgorithmParameterException e) {

            throw new Exceptions.DataIntelSignatureException(e.getMessage(), e);
        }
    }

    /**
     * Responsible for signing the message
     *
     * @return encoded the signature
     */
    private static String generateSignature(String message) throws Exceptions.DataIntelSignatureException {

        try {

            Signature signature = Signature.getInstance("SHA256withRSA");

            PrivateKey privateKey = getPemPrivateKey();

            signature.initSign(privateKey);
            signature.update(message.getBytes());
            return Base64.getEncoder().encodeToString(signature.sign());

        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {

            throw new Exceptions.DataIntelSignatureException(e.getMessage(), e);
        }
    }

    /**
     * Responsible for generating signature
     *
     * @return signed timestamp followed by "-" and the timestamp
     */
    public static String getSignature() throws Exceptions.DataIntelSignatureException {

        try {

            DataIntelligenceConstants.setDataIntelCredentials();

            long timeStamp = System.currentTimeMillis();
            String message = String.valueOf(timeStamp);

            // The standard Base64 alphabet has no dash, so the text after the last dash is always
            // the timestamp; for example, a time of 12345 gives "<signature>-12345".
            return generateSignature(message) + "-" + timeStamp;

        } catch (Exception e) {

            // Every failure is rewrapped as a DataIntelSignatureException, including errors from
            // fetching the keys and runtime exceptions such as a null key.
            throw new Exceptions.DataIntelSignatureException(e.getMessage(), e);
        }
    }
}
