/*
 * Pairs an AgentEncryptor on a public key with one on the matching private key, checks they
 * round-trip text, also from many threads at once, and checks the static cache of private-key
 * encryptors by label, which drops expired entries.
 */
package com.zoho.accounts;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.iam.IAMSecretKey;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class AgentEncryptorTest {

    /**
     * Builds an IAMSecretKey from the map fields its constructor reads; an EXPIRY_TIME of -1 keeps
     * the key from counting as expired below.
     */
    static IAMSecretKey key(byte[] bytes, String label, long expiry) {
        Map<String, Object> map = new HashMap<>();
        map.put("KEY_ALGORITHM", "RSA");
        // The key bytes go in as standard Base64 of the encoded form: X.509 for the public key,
        // PKCS#8 for the private one.
        map.put("SECRET_KEY", Base64.getEncoder().encodeToString(bytes));
        map.put("KEY_LABEL", label);
        map.put("EXPIRY_TIME", expiry);
        return new IAMSecretKey(map);
    }

    @Test
    void publicKeyEncryptsWhatPrivateKeyDecrypts() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair pair = kpg.generateKeyPair();
        AgentEncryptor enc = new AgentEncryptor(key(pair.getPublic().getEncoded(), "L1", -1));
        // The extra true flag marks the key as the private half.
        AgentEncryptor dec = new AgentEncryptor(key(pair.getPrivate().getEncoded(), "L1", -1), true);
        assertEquals("L1", enc.getKeyPairLabel());
        assertEquals("plain text", dec.decryptUsingPrivateKeyPair(enc.encryptUsingPublicKeyPair("plain text")));
        // The same pair serves several request threads at once.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<String>> roundTrips = new ArrayList<>();
        // 400 tasks on 8 threads; each result is checked against its own input, so calls mixing
        // each other's state would show as a mismatch.
        for (int i = 0; i < 400; i++) {
            String text = "text " + i;
            roundTrips.add(pool.submit(() -> dec.decryptUsingPrivateKeyPair(enc.encryptUsingPublicKeyPair(text))));
        }
        for (int i = 0; i < 400; i++) {
            assertEquals("text " + i, roundTrips.get(i).get());
        }
        pool.shutdown();

        AgentEncryptor.setPrivateKeyPairEncryptor("L1", dec);
        assertSame(dec, AgentEncryptor.getPrivateKeyPairEncryptor("L1"));
        // An expiry one second in the past makes the lookup return null for L2 even though it was
        // just stored; an unknown label is null too.
        AgentEncryptor expired = new AgentEncryptor(key(pair.getPrivate().getEncoded(), "L2", System.currentTimeMillis() - 1000), true);
        AgentEncryptor.setPrivateKeyPairEncryptor("L2", expired);
        assertNull(AgentEncryptor.getPrivateKeyPairEncryptor("L2"));
        assertNull(AgentEncryptor.getPrivateKeyPairEncryptor("unknown"));
    }
}
