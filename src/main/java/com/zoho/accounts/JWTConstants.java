package com.zoho.accounts;

/**
 * Constants for the keys the agent obtains from the IAM server.
 */
public final class JWTConstants {

    private JWTConstants() {
    }

    /**
     * Key pairs registered in the IAM server. The key ID names the pair in the agent's cache and in
     * messages; the key type is what the IAM server's crypto API receives.
     */
    public enum OAuthKeyType {
        AgentKeyPair("agentkeypair", 1);

        private final String keyID;
        private final int keyType;

        OAuthKeyType(String keyID, int keyType) {
            this.keyID = keyID;
            this.keyType = keyType;
        }

        public String getKeyID() {
            return keyID;
        }

        public int getKeyType() {
            return keyType;
        }
    }
}
