/*
 * Checks lookups on the AccountsConstants enums: numeric codes and flags to constants, a bit mask
 * to a list of sign-in types, and names to audit ids, including what each lookup gives for unknown
 * input.
 */
package com.zoho.accounts;

import static org.junit.jupiter.api.Assertions.*;

import com.zoho.accounts.AccountsConstants.IdentityProvider.SignInType;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class AccountsConstantsTest {

    @Test
    void lookups() {
        assertEquals(AccountsConstants.OrgType.CRM, AccountsConstants.OrgType.valueOf(5, true, false));
        // The OrgType lookups differ on a miss: this four-argument form returns null, the next
        // call throws.
        assertNull(AccountsConstants.OrgType.valueOf(5, true, true, false));
        assertThrows(IllegalArgumentException.class, () -> AccountsConstants.OrgType.valueOf(5, false, true));

        // Mask 0 is not an empty list: it gives the pair ZOHO and FEDERATED_SIGNIN.
        assertEquals(Arrays.asList(SignInType.ZOHO, SignInType.FEDERATED_SIGNIN), AccountsConstants.IdentityProvider.getAllowedSignInType(0));
        // Bits 2 and 3: SAML and JWT.
        assertEquals(Arrays.asList(SignInType.SAML, SignInType.JWT), AccountsConstants.IdentityProvider.getAllowedSignInType(12));
        assertEquals(AccountsConstants.SignInPrimaryModes.BAIDU, AccountsConstants.IdentityProvider.BAIDU.getSignInPrimaryMode());
        assertEquals(SignInType.FEDERATED_SIGNIN, AccountsConstants.IdentityProvider.SLACK.getSignInPrimaryMode().getSigninType());

        assertEquals(AccountsConstants.MFAPreference.TOTP, AccountsConstants.MFAPreference.valueOfInt(1));
        // Unknown input gives null for an MFA preference and 0 for an audit operation name.
        assertNull(AccountsConstants.MFAPreference.valueOfInt(99));

        assertEquals(1, AccountsConstants.AuditOperation.getOperationId("SIGN_UP"));
        assertEquals(0, AccountsConstants.AuditOperation.getOperationId("no such operation"));
    }
}
