package com.zoho.accounts;

import java.util.List;
import java.util.Map;

import com.adventnet.iam.AccountMember;
import com.adventnet.iam.AppAccount;
import com.adventnet.iam.VO;

/**
 * A user's app accounts as the IAM server reports them. Keys: APP_ACCOUNTS (a list of
 * {@link AppAccount} maps), DEFAULT_APP_ACCOUNT_ID (a ZAAID) and ACCOUNT_MEMBERS (a list of
 * {@link AccountMember} maps, each with ZAAID and ZUID).
 */
public class Credential extends VO {

    public Credential(Map<String, Object> map) {
        super(map);
    }

    /** Null when the map has none. */
    public AppAccount[] getAppAccounts() {
        List<Map<String, Object>> maps = getMapList("APP_ACCOUNTS");
        if (maps == null) {
            return null;
        }
        AppAccount[] accounts = new AppAccount[maps.size()];
        for (int i = 0; i < accounts.length; i++) {
            accounts[i] = new AppAccount(maps.get(i));
        }
        return accounts;
    }

    public String getDefaultAppAccountID() {
        Object id = data.get("DEFAULT_APP_ACCOUNT_ID");
        return id == null ? null : String.valueOf(getLongValue(id));
    }

    /** The app account with the given ZAAID, or null. */
    public AppAccount getAppAccountForZaaid(String zaaid) {
        AppAccount[] accounts = getAppAccounts();
        if (accounts == null || zaaid == null) {
            return null;
        }
        for (AppAccount account : accounts) {
            if (zaaid.equals(account.getZaaid())) {
                return account;
            }
        }
        return null;
    }

    /** The membership of the user in the app account, or null. */
    public AccountMember getAccountMember(AppAccount appAccount, long zuid) {
        List<Map<String, Object>> maps = getMapList("ACCOUNT_MEMBERS");
        if (maps == null || appAccount == null) {
            return null;
        }
        for (Map<String, Object> m : maps) {
            if (getLongValue(m.get("ZAAID")) == appAccount.getZAAID() && getLongValue(m.get("ZUID")) == zuid) {
                return new AccountMember(m);
            }
        }
        return null;
    }
}
