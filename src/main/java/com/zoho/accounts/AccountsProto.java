/*
 * Nests map-backed message wrappers under holder classes (AccountsProto, Account, User,
 * AppAccount) whose private constructors keep them from being instantiated from outside, so only
 * the inner message types get built. Every message type hands the map it receives straight to the
 * VO constructor and adds no fields of its own. AuthToken is the only one with typed readers over
 * its keys. AuthDomain is a message in its own right and also groups the domain settings nested
 * inside it. JWTConfiguration likewise groups JWTParams.
 */
package com.zoho.accounts;

import java.util.Map;

import com.adventnet.iam.VO;

/**
 * Account messages exchanged with the IAM server. Each message is a {@link VO} over a map of
 * UPPER_SNAKE keys, so it travels as JSON; the outer classes only group them.
 */
public final class AccountsProto {

    private AccountsProto() {
    }

    public static final class Account {

        private Account() {
        }

        public static final class User {

            private User() {
            }

            /**
             * A reauthentication token. Keys: TOKEN_ID, CREATED_TIME (epoch millis) and
             * AUTH_TOKEN_DETAILS (present when the token carries its sign-in details).
             */
            public static class AuthToken extends VO {

                public AuthToken(Map<String, Object> map) {
                    super(map);
                }

                public String getTokenId() {
                    return getString("TOKEN_ID");
                }

                public long getCreatedTime() {
                    // Passes -1 as the fallback value, so a token without a usable CREATED_TIME
                    // reports -1 instead of an epoch time, and callers comparing times must treat
                    // -1 as unknown.
                    return getLong(data, "CREATED_TIME", -1);
                }

                public boolean hasAuthTokenDetails() {
                    // Checks only for a non-null entry, so a key that is present but maps to null
                    // counts as absent; the details themselves are not parsed here.
                    return data.get("AUTH_TOKEN_DETAILS") != null;
                }
            }
        }

        public static final class AppAccount {

            private AppAccount() {
            }

            public static class Template extends VO {

                public Template(Map<String, Object> map) {
                    super(map);
                }
            }
        }

        public static class AuthDomain extends VO {

            public AuthDomain(Map<String, Object> map) {
                super(map);
            }

            public static class AuthorizedIp extends VO {

                public AuthorizedIp(Map<String, Object> map) {
                    super(map);
                }
            }

            public static class JWTConfiguration extends VO {

                public JWTConfiguration(Map<String, Object> map) {
                    super(map);
                }

                /**
                 * JWTParams is nested inside JWTConfiguration only for grouping, and each is built
                 * on its own from its own map.
                 */
                public static class JWTParams extends VO {

                    public JWTParams(Map<String, Object> map) {
                        super(map);
                    }
                }
            }

            public static class MFAPolicy extends VO {

                public MFAPolicy(Map<String, Object> map) {
                    super(map);
                }
            }

            public static class PasswordPolicy extends VO {

                public PasswordPolicy(Map<String, Object> map) {
                    super(map);
                }
            }

            public static class Saml extends VO {

                public Saml(Map<String, Object> map) {
                    super(map);
                }
            }

            public static class UserDomain extends VO {

                public UserDomain(Map<String, Object> map) {
                    super(map);
                }
            }
        }

        public static class Designations extends VO {

            public Designations(Map<String, Object> map) {
                super(map);
            }
        }

        public static class Invitation extends VO {

            public Invitation(Map<String, Object> map) {
                super(map);
            }
        }

        public static class Logo extends VO {

            public Logo(Map<String, Object> map) {
                super(map);
            }
        }
    }
}
