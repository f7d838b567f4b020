package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.PasswordManager;
import com.adventnet.iam.User;
import com.zoho.accounts.AccountsConfiguration;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Password, OAuth, API-key, ISC and authtoken credentials through the example service. */
class CredentialsTest {

    private final ExampleServer.Client client = new ExampleServer.Client();

    @BeforeAll
    static void start() throws Exception {
        ExampleServer.start();
    }

    private static int calls(String apiMethod) {
        return ExampleServer.iam.getCallCount(apiMethod);
    }

    private static String basic(String user, String password) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** A user agent of its own, so that no other test's cached password result is met. */
    private static String agent() {
        return "CredentialsTest-" + System.nanoTime();
    }

    private static void assertSignedIn(HttpResponse<String> r, String zuid, String tokenType) {
        assertEquals(200, r.statusCode(), r.body());
        assertTrue(r.body().contains("zuid=" + zuid + "\n") && r.body().contains("tokenType=" + tokenType + "\n"), r.body());
    }

    private static void assertRefused(HttpResponse<String> r, int status, String code) {
        assertEquals(status, r.statusCode(), r.body());
        assertEquals("code=" + code, r.body());
    }

    /** The encrypted form CryptoUtil decrypts, with the service's key. */
    private static String encrypt(String value) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(System.getProperty("com.adventnet.iam.apikey").getBytes(StandardCharsets.UTF_8));
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString(iv) + "." + b64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
    }

    private static void setConfiguration(String key, String value) throws Exception {
        ExampleServer.iam.setConfiguration(key, value);
        AccountsConfiguration.reloadConfigurations();
    }

    @Test
    void basicCredentialsRightThenFromTheCacheThenWrong() throws Exception {
        String ua = agent();
        int before = calls("AuthAPI.authenticateV1");
        assertSignedIn(client.get("/app/api/me", "Authorization", basic("bob@example.com", "bob-pass"), "User-Agent", ua), "1002", "PASSWORD");
        assertEquals(before + 1, calls("AuthAPI.authenticateV1"));
        assertSignedIn(client.get("/app/api/me", "Authorization", basic("bob@example.com", "bob-pass"), "User-Agent", ua), "1002", "PASSWORD");
        assertEquals(before + 1, calls("AuthAPI.authenticateV1"));

        assertRefused(client.get("/app/api/me", "Authorization", basic("bob@example.com", "wrong"), "User-Agent", ua), 401, "INVALID_TICKET");
        assertEquals(before + 2, calls("AuthAPI.authenticateV1"));
        // The server's refusal is cached too.
        assertRefused(client.get("/app/api/me", "Authorization", basic("bob@example.com", "wrong"), "User-Agent", ua), 401, "INVALID_TICKET");
        assertEquals(before + 2, calls("AuthAPI.authenticateV1"));
        // Another client (user agent) is checked afresh; Z-Authorization is read as well.
        assertSignedIn(client.get("/app/api/me", "Z-Authorization", basic("bob@example.com", "bob-pass"), "User-Agent", agent()), "1002", "PASSWORD");
        assertEquals(before + 3, calls("AuthAPI.authenticateV1"));
    }

    @Test
    void withoutAuthenticateV1OnlyRightPasswordsAreCachedPerUser() throws Exception {
        setConfiguration("enable.authenticateV1.api", "false");
        try {
            int v1 = calls("AuthAPI.authenticateV1");
            int before = calls("AuthAPI.authenticate");
            assertSignedIn(client.get("/app/api/me", "Authorization", basic("dave@example.net", "dave-pass"), "User-Agent", agent()), "1004", "PASSWORD");
            // The cache holds the user's password whatever the client.
            assertSignedIn(client.get("/app/api/me", "Authorization", basic("dave@example.net", "dave-pass"), "User-Agent", agent()), "1004", "PASSWORD");
            assertEquals(before + 1, calls("AuthAPI.authenticate"));
            String ua = agent();
            assertRefused(client.get("/app/api/me", "Authorization", basic("dave@example.net", "wrong"), "User-Agent", ua), 401, "INVALID_TICKET");
            assertRefused(client.get("/app/api/me", "Authorization", basic("dave@example.net", "wrong"), "User-Agent", ua), 401, "INVALID_TICKET");
            assertEquals(before + 3, calls("AuthAPI.authenticate"));
            assertEquals(v1, calls("AuthAPI.authenticateV1"));
        } finally {
            setConfiguration("enable.authenticateV1.api", "true");
        }
    }

    @Test
    void passwordVerifySuccessAuditReachesTheServerOncePerKeyWhenBothConfigurationsAreOn() throws Exception {
        User bob = IAMProxy._getIAMInstance().getUserAPI().getUser("bob@example.com");
        String ua = agent();
        int before = calls("AuthAPI.auditPasswordVerifySuccess");
        setConfiguration("enable.mail.client.server.success.audit", "true");
        try {
            PasswordManager.passwordVerifySuccessAudit(bob, "bob@example.com", "bob-pass", "ExampleService", "127.0.0.1", ua);
            Thread.sleep(300);
            assertEquals(before, calls("AuthAPI.auditPasswordVerifySuccess"), "the mail client audit is off");
            setConfiguration("enable.mail.client.success.audit", "true");
            PasswordManager.passwordVerifySuccessAudit(bob, "bob@example.com", "bob-pass", "ExampleService", "127.0.0.1", ua);
            PasswordManager.passwordVerifySuccessAudit(bob, "bob@example.com", "bob-pass", "ExampleService", "127.0.0.1", ua);
            for (int i = 0; i < 50 && calls("AuthAPI.auditPasswordVerifySuccess") == before; i++) {
                Thread.sleep(100);
            }
            Thread.sleep(300);
            assertEquals(before + 1, calls("AuthAPI.auditPasswordVerifySuccess"));
        } finally {
            setConfiguration("enable.mail.client.server.success.audit", "false");
            setConfiguration("enable.mail.client.success.audit", "false");
        }
    }

    @Test
    void oauthTokenWithTheScopeThenOneWithoutIt() throws Exception {
        assertSignedIn(client.get("/app/api/me", "Authorization", "Bearer 1000.alicetoken"), "1001", "OAUTHTOKEN");
        int validated = calls("OAuthAPI.validate");
        assertSignedIn(client.get("/app/api/me", "Authorization", "oauthtoken 1000.alicetoken"), "1001", "OAUTHTOKEN");
        assertEquals(validated, calls("OAuthAPI.validate"), "served from the cache");

        assertRefused(client.get("/app/api/me", "Authorization", "Bearer 1000.bobtoken"), 403, "INVALID_OAUTHSCOPE");
        assertRefused(client.get("/app/api/me", "Authorization", "Bearer 1000.unknown"), 401, "INVALID_OAUTHTOKEN");
    }

    @Test
    void subScopeRuleAlsoNeedsTheHandlersSubScopeWithTheRulesOperation() throws Exception {
        assertEquals(200, client.get("/app/sub/x", "Authorization", "Bearer 1000.alicetoken").statusCode());
        assertRefused(client.get("/app/sub/x", "Authorization", "Bearer 1000.bobtoken"), 403, "INVALID_OAUTHSCOPE");
    }

    @Test
    void orgOAuthTokenOnAnOrgScopedRule() throws Exception {
        HttpResponse<String> r = client.get("/app/api/org", "Authorization", "Bearer 1000.orgtoken");
        assertEquals(200, r.statusCode(), r.body());
        assertTrue(r.body().contains("remoteUser=5001\n") && r.body().contains("tokenType=OAUTHTOKEN\n"), r.body());

        assertRefused(client.get("/app/hook/org", "Authorization", "Bearer 1000.orgtoken"), 403, "INVALID_OAUTHSCOPE");
        assertRefused(client.get("/app/api/org", "Authorization", "Bearer 1000.disabledorgtoken"), 403, "SORG111");
        assertRefused(client.get("/app/api/org", "Authorization", "Bearer 1000.inactiveaccounttoken"), 403, "AA111");
    }

    @Test
    void sourceScopeHeaderIsHonouredOnlyWhenInheritanceIsAllowed() throws Exception {
        String oldKey = System.getProperty("security.signature.key");
        System.setProperty("security.signature.key", "credentials-test-key");
        try {
            String data = Base64.getUrlEncoder().withoutPadding().encodeToString(("OtherService:" + System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec("credentials-test-key".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            String signed = data + "." + hex;
            int custom = calls("OAuthAPI.validateOAuthTokenForCustomService");
            assertSignedIn(client.get("/app/api/me", "Authorization", "Bearer 1000.alicetoken", "X-SOURCE-SCOPE", signed), "1001", "OAUTHTOKEN");
            assertEquals(custom, calls("OAuthAPI.validateOAuthTokenForCustomService"));

            System.setProperty("oauth.scope.inherit.allowed", "true");
            assertSignedIn(client.get("/app/api/me", "Authorization", "Bearer 1000.alicetoken", "X-SOURCE-SCOPE", signed), "1001", "OAUTHTOKEN");
            assertEquals(custom + 1, calls("OAuthAPI.validateOAuthTokenForCustomService"));
        } finally {
            System.clearProperty("oauth.scope.inherit.allowed");
            if (oldKey == null) {
                System.clearProperty("security.signature.key");
            } else {
                System.setProperty("security.signature.key", oldKey);
            }
        }
    }

    @Test
    void apiKeyByParameterAndByEncryptedKey() throws Exception {
        assertSignedIn(client.get("/app/api/key/me?zapikey=1001.bobapikey"), "1002", "ZAPIKEY");
        String encrypted = encrypt("1001.bobapikey");
        assertSignedIn(client.get("/app/api/key/me?encapiKey=" + ExampleServer.enc(encrypted)), "1002", "ZAPIKEY");
        assertSignedIn(client.get("/app/api/key/me", "Authorization", "enczapikey " + encrypted), "1002", "ZAPIKEY");
        assertSignedIn(client.get("/app/api/key/me", "Authorization", "zapikey 1001.bobapikey"), "1002", "ZAPIKEY");

        assertRefused(client.get("/app/api/key/me?encapiKey=" + ExampleServer.enc(encrypted.substring(0, encrypted.length() - 2))), 401, "INVALID_OAUTHTOKEN");
        assertRefused(client.get("/app/api/key/me?zapikey=1001.unknown"), 401, "INVALID_OAUTHTOKEN");
    }

    @Test
    void webhookRuleTakesAnApiKeyOtherRulesDoNot() throws Exception {
        assertSignedIn(client.get("/app/hook/event?apiKey=1001.bobapikey"), "1002", "ZAPIKEY");
        assertSignedIn(client.get("/app/hook/event", "Authorization", "zapikey 1001.bobapikey"), "1002", "ZAPIKEY");
        assertRefused(client.get("/app/hook/event"), 401, "INVALID_TICKET");
        assertEquals(302, client.get("/app/home?zapikey=1001.bobapikey").statusCode());
    }

    @Test
    void iscTicketFromLoopbackThenWithoutIsczuid() throws Exception {
        String iscScope = "iscticket=isc-ticket-1&iscscope=ExampleService.internal";
        assertSignedIn(client.get("/app/isc/me?" + iscScope + "&isczuid=1001"), "1001", "ISCTICKET");
        int validated = calls("AuthAPI.validateISCTicket");
        assertSignedIn(client.get("/app/isc/me?iscticket=isc-ticket-1&iscservicename=ExampleService.internal&isczuid=1001"), "1001", "ISCTICKET");
        assertEquals(validated, calls("AuthAPI.validateISCTicket"), "served from the cache");

        assertRefused(client.get("/app/isc/me?" + iscScope), 401, "INVALID_ISCZUID");
        assertRefused(client.get("/app/isc/me?iscticket=isc-ticket-1&isczuid=1001"), 403, "INVALID_SCOPE");
        assertRefused(client.get("/app/isc/me?" + iscScope + "&isczuid=1002"), 401, "INVALID_ISCTICKET");
        assertRefused(client.get("/app/isc/me?iscticket=unknown&iscscope=ExampleService.internal&isczuid=1001"), 401, "INVALID_ISCTICKET");
    }

    @Test
    void apiAuthtokenWithTheRulesScope() throws Exception {
        assertSignedIn(client.get("/app/api/me", "Authorization", "authtoken api-authtoken-bob"), "1002", "AUTHOKEN");
        assertSignedIn(client.get("/app/api/me?authtoken=api-authtoken-bob"), "1002", "AUTHOKEN");
        // An ISC ticket is no API authtoken.
        assertRefused(client.get("/app/api/me?authtoken=isc-ticket-1"), 401, "INVALID_ISCTICKET");
    }
}
