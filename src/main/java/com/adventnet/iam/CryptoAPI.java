package com.adventnet.iam;

/**
 * Keys held by the IAM server. Reached through {@link IAMProxy#getCryptoAPI()}.
 */
public interface CryptoAPI {

    /** The public half of the registered key pair, or null when none is registered. */
    IAMSecretKey getAgentKeyPair(String oauthAppGroupID, int keyType) throws IAMException;
}
