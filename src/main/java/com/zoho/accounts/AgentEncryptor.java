/*
 * Wraps one half of an asymmetric key pair from an IAMSecretKey in a Cipher, either an encryptor
 * built from X.509 public-key bytes or a decryptor built from PKCS#8 private-key bytes. It exposes
 * Base64 string encryption and decryption. Instances are cached in a process-wide synchronized
 * map. Public-key encryptors are fetched from IAM when missing or expired. Private-key decryptors
 * are only read from the cache, so a caller must first store one with setPrivateKeyPairEncryptor,
 * or the lookup returns null. The encrypt and decrypt methods are synchronized because each
 * instance shares one Cipher across threads.
 */
package com.zoho.accounts;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMSecretKey;
import com.adventnet.iam.IAMUtil;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public class AgentEncryptor {

    /**
     * Holds both public entries, keyed by key ID, and private entries, keyed by key label, in one
     * map, so an equal ID and label would replace each other.
     */
    private static final Map<String, AgentEncryptor> IN_MEMORY_ENCRYPTOR = Collections.synchronizedMap(new HashMap<>());
    private static final String ENCODING = "UTF-8";
    IAMSecretKey iamSecretKey;
    /**
     * Each constructor sets only ecipher or dcipher, so an instance supports just the one
     * operation matching how it was built.
     */
    Cipher ecipher, dcipher, oldEcipher, oldDcipher;
    SecretKey key;
    String cipherDelim, cipherIV;

    public AgentEncryptor(IAMSecretKey sk) throws Exception {
        String algorithm = sk.getKeyAlgorithm();
        byte[] pubByte = sk.getSecretKey();
        KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(pubByte);
        PublicKey pubKey = keyFactory.generatePublic(keySpec);
        ecipher = Cipher.getInstance(algorithm);
        ecipher.init(Cipher.ENCRYPT_MODE, pubKey);
        this.iamSecretKey = sk;
    }

    /**
     * The flag's value is never read; it only selects this private-key overload over the
     * public-key one.
     */
    public AgentEncryptor(IAMSecretKey sk, boolean isDecryptor) throws Exception {
        String algorithm = sk.getKeyAlgorithm();
        byte[] priByte = sk.getSecretKey();
        KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(priByte);
        PrivateKey priKey = keyFactory.generatePrivate(keySpec);
        dcipher = Cipher.getInstance(algorithm);
        dcipher.init(Cipher.DECRYPT_MODE, priKey);
        this.iamSecretKey = sk;
    }

    public boolean isCacheExpired() {
        return iamSecretKey.isExpired();
    }

    public String getKeyPairLabel() {
        return iamSecretKey.getKeyLabel();
    }

    // Encryptor for agent

    public static AgentEncryptor getPublicKeyPairEncryptor(String oauthAppGroupID, JWTConstants.OAuthKeyType keyPairType) throws Exception {
        // The cache key is the key type's ID alone, so oauthAppGroupID is used only when the key
        // pair must be fetched again.
        AgentEncryptor et = getEncryptorFromMemory(keyPairType.getKeyID());
        IAMSecretKey sk;
        if ((et == null) || et.isCacheExpired()) {
            sk = IAMProxy.getInstance().getCryptoAPI().getAgentKeyPair(oauthAppGroupID, keyPairType.getKeyType());
            if (sk == null) {
                throw new IAMException(IAMException.IAMErrorCode.Z101, keyPairType.getKeyID() + " is not registered in IAM");
            }
            et = new AgentEncryptor(sk);
            // Replaces an expired entry, so later calls reuse the fresh encryptor until its key
            // expires.
            setEncryptorIntoMemory(keyPairType.getKeyID(), et);
        }
        return et;
    }

    public static AgentEncryptor getPrivateKeyPairEncryptor(String keyLabel) throws Exception {
        AgentEncryptor et = getEncryptorFromMemory(keyLabel);
        // An expired entry is treated as absent, and the caller must build and store a new
        // decryptor.
        if ((et == null) || et.isCacheExpired()) {
            return null;
        }
        return et;
    }

    /*
    Stores the given key-pair encryptor in memory under the key label
     */
    public static void setPrivateKeyPairEncryptor(String keyLabel, AgentEncryptor en) throws Exception {
        setEncryptorIntoMemory(keyLabel, en);
    }

    private static AgentEncryptor getEncryptorFromMemory(String keyLabel) {
        return IN_MEMORY_ENCRYPTOR.get(keyLabel);
    }

    private static void setEncryptorIntoMemory(String keyLabel, AgentEncryptor agentEncryptor) {
        IN_MEMORY_ENCRYPTOR.put(keyLabel, agentEncryptor);
    }

    /**
     * Encrypt the given string using public key pair
     *
     * @param plainText the string to encrypt
     * @return The encrypted string
     * @throws Exception
     */
    public synchronized String encryptUsingPublicKeyPair(String plainText) throws Exception {
        // The whole UTF-8 text goes through a single doFinal call, so it must fit within what one
        // cipher operation accepts.
        byte[] encryptedBytes = ecipher.doFinal(plainText.getBytes(ENCODING));
        return IAMUtil.BASE64_ENCODE(encryptedBytes, false);
    }

    /**
     * Decrypt the given string using private key pair
     *
     * @param cipherText the string to decrypt
     * @return The decrypted string
     * @throws Exception
     */
    public synchronized String decryptUsingPrivateKeyPair(String cipherText) throws Exception {
        // Reverses encryptUsingPublicKeyPair: it decodes the Base64 text, decrypts it, then reads
        // the bytes back as UTF-8.
        byte[] decryptedBytes = dcipher.doFinal(IAMUtil.BASE64_DECODE(cipherText));
        return new String(decryptedBytes, ENCODING);
    }
}
