package com.adventnet.iam;

/**
 * App accounts and their members. Reached through {@link IAMProxy#getAppAccountVOAPI()}.
 */
public interface AppAccountVOAPI {

    boolean validateRunAsAppAccount(int groupType, long zgid, long zuid) throws IAMException;

    /** The user's app accounts of the org type with their members (only the one with zaaid when given), or null when none. */
    com.zoho.accounts.Credential getCredential(int orgType, long zuid, String zaaid) throws IAMException;
}
