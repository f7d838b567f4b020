/*
 * Drives the example server over HTTP to check how the agent signs users in and out. A page
 * without a cookie redirects to the IAM server's sign-in URL. A POST there answers with a redirect
 * to /oauthorize carrying zacode and state, and following that sets the _iamadt cookie that later
 * requests present. All tests share one server started in start, and each builds its own Client
 * with its own cookie map, so call counts read from ExampleServer.iam are compared against a value
 * taken first. Tests that change a system property or the agent's key cache put it back in a
 * finally block.
 */
package example;

import static example.ExampleServer.enc;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.accounts.AgentEncryptor;
import com.zoho.accounts.JWTConstants;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Sign-in through the IAM stand-in's page, the token-pair cookie, and the agent's own sign-in and logout URLs. */
class SignInTest {

    /**
     * Runs once before any test in the class; every test below needs the server up and
     * ExampleServer.base and ExampleServer.iam set.
     */
    @BeforeAll
    static void start() throws Exception {
        ExampleServer.start();
    }

    /**
     * The service URL the sign-in flow returns to; Location headers are compared with it exactly,
     * so it must equal the serviceurl the agent puts in its own redirect.
     */
    private static String home() {
        return ExampleServer.base + "/app/home";
    }

    /** Signs in at the stand-in's page for the home page; returns the {@code /oauthorize?zacode=..&state=..} URL it redirects to. */
    private static String oauthorizeUrl(ExampleServer.Client c, String email, String password, boolean remember) throws Exception {
        // The serviceurl is encoded with enc so that it stays one query parameter; this is the
        // same URL the agent's redirect in the first test must point to.
        String login = ExampleServer.iam.getURL() + "/signin?servicename=ExampleService&serviceurl=" + enc(home());
        // remember=on is sent only when asked for; with it the cookie gets a Max-Age, as the ajax
        // test checks, while the full-match regex in the first test shows none without it.
        HttpResponse<String> r = c.post(login, "email=" + enc(email) + "&password=" + enc(password) + (remember ? "&remember=on" : ""));
        assertEquals(302, r.statusCode());
        return r.headers().firstValue("Location").orElseThrow();
    }

    /**
     * Takes the first Set-Cookie header that begins with name=; with no match it returns an empty
     * string, so the assertion fails on its message instead of throwing.
     */
    private static String cookieHeader(HttpResponse<String> r, String name) {
        return r.headers().allValues("Set-Cookie").stream().filter(c -> c.startsWith(name + "=")).findFirst().orElse("");
    }

    @Test
    void signInAtTheSignInPageSetsTheTokenPairCookieAndShowsTheUser() throws Exception {
        // A new client has no cookies, so the first request for the home page must be sent to sign
        // in.
        ExampleServer.Client c = new ExampleServer.Client();
        HttpResponse<String> r = c.get("/app/home");
        assertEquals(302, r.statusCode());
        assertEquals(ExampleServer.iam.getURL() + "/signin?servicename=ExampleService&serviceurl=" + enc(home()), r.headers().firstValue("Location").orElseThrow());

        // Following the zacode and state URL makes the agent exchange the temporary ticket, set
        // the cookie and redirect to the state, here the home page.
        r = c.get(oauthorizeUrl(c, "alice@example.com", "alice-pass", false));
        assertEquals(home(), r.headers().firstValue("Location").orElseThrow());
        String cookie = cookieHeader(r, "_iamadt");
        assertTrue(cookie.matches("_iamadt=2001-[A-Za-z0-9]+; Domain=127\\.0\\.0\\.1; Path=/; HttpOnly; SameSite=Lax"), cookie);

        // The client now sends the stored cookie, so the same page answers 200 with the user's
        // details; alice is zuid 1001 with role Admin.
        r = c.get("/app/home");
        assertEquals(200, r.statusCode());
        assertTrue(r.body().contains("zuid=1001\nemail=alice@example.com\nroles=Admin\ntokenType=TICKET"), r.body());

        // What a browser gets for a cookie that asks for Secure, SameSite=None and a priority (the WMS cookies).
        r = c.get("/app/pconnect.sas");
        // Compared in full: no HttpOnly and no priority for this cookie, while _iamwms is only
        // checked at its end because its value varies.
        assertEquals("wms.agent=true; Domain=127.0.0.1; Path=/; Secure; SameSite=None", cookieHeader(r, "wms.agent"));
        assertTrue(cookieHeader(r, "_iamwms").endsWith("; Secure; HttpOnly; SameSite=None; Priority=High"), cookieHeader(r, "_iamwms"));
    }

    @Test
    void theSecondRequestWithTheCookieDoesNotReachTheServer() throws Exception {
        ExampleServer.Client c = new ExampleServer.Client();
        // Exactly one validate call is made during sign-in; the later GET must leave the count
        // unchanged, so the agent answered it without asking the IAM server.
        int before = ExampleServer.iam.getCallCount("AuthAPI.validate");
        c.signIn("/app/home", "bob@example.com", "bob-pass");
        assertEquals(before + 1, ExampleServer.iam.getCallCount("AuthAPI.validate"));
        HttpResponse<String> r = c.get("/app/home");
        assertTrue(r.body().contains("zuid=1002"), r.body());
        assertEquals(before + 1, ExampleServer.iam.getCallCount("AuthAPI.validate"));
    }

    @Test
    void aStateOnAnotherHostIsRefusedAndTheTempTicketKept() throws Exception {
        ExampleServer.Client c = new ExampleServer.Client();
        String url = oauthorizeUrl(c, "carol@example.com", "carol-pass", false);
        // Keeps only the zacode value, everything after zacode= up to the next &.
        String zacode = url.replaceAll(".*zacode=([^&]*).*", "$1");
        // A genuine zacode with a state on another host: the agent must answer an empty 200 with
        // no cookie and no redirect.
        HttpResponse<String> r = c.get("/app/oauthorize?zacode=" + zacode + "&state=" + enc("http://evil.example.net/app/home"));
        assertEquals(200, r.statusCode());
        assertEquals("", r.body());
        assertTrue(r.headers().allValues("Set-Cookie").isEmpty());
        assertFalse(r.headers().firstValue("Location").isPresent());

        // The original URL still works afterwards, so the refused request did not use up the
        // temporary ticket.
        r = c.get(url);
        assertEquals(home(), r.headers().firstValue("Location").orElseThrow());
        assertTrue(c.cookies.containsKey("_iamadt"));
    }

    @Test
    void ajaxAnswersTrueOrFalse() throws Exception {
        ExampleServer.Client c = new ExampleServer.Client();
        // With is_ajax the body is a plain TRUE or FALSE; an unknown zacode and a request with
        // neither a zacode nor a cookie both give FALSE.
        assertEquals("FALSE", c.get("/app/oauthorize?zacode=nosuchticket&is_ajax=true").body());
        assertEquals("FALSE", c.get("/app/oauthorize?is_ajax=true").body());

        HttpResponse<String> r = c.get(oauthorizeUrl(c, "dave@example.net", "dave-pass", true) + "&is_ajax=true");
        assertEquals("TRUE", r.body());
        // With remember the cookie lasts 2592000 seconds, that is 30 days of 86400 seconds.
        assertTrue(cookieHeader(r, "_iamadt").contains("; Max-Age=2592000;"), cookieHeader(r, "_iamadt"));
        // The temp ticket is spent; the cookie now answers for the browser.
        assertEquals("TRUE", c.get("/app/oauthorize?is_ajax=true").body());
    }

    @Test
    void verifyAnswersTheTicketEncryptedForTheAgentKey() throws Exception {
        // The agent caches the key of the first IAM server it asks; this test asks the example's and forgets it after.
        String keyId = JWTConstants.OAuthKeyType.AgentKeyPair.getKeyID();
        // Clearing the cached encryptor first makes the agent fetch the key from this example's
        // IAM server; clearing it again in finally keeps that key out of later tests.
        AgentEncryptor.setPrivateKeyPairEncryptor(keyId, null);
        String answer;
        try {
            answer = new ExampleServer.Client().get("/app/oauthorize/verify?ticket=custom-domain-ticket").body();
        } finally {
            AgentEncryptor.setPrivateKeyPairEncryptor(keyId, null);
        }
        // The answer is the key id, a colon, then the Base64 ciphertext; the split stops at the
        // first colon.
        String[] parts = answer.split(":", 2);
        assertEquals("agentkey1", parts[0]);
        // Decrypting with the IAM server's agent private key and the default RSA transformation
        // must give back the ticket that was sent, so it was encrypted with the matching public
        // key.
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.DECRYPT_MODE, ExampleServer.iam.getAgentPrivateKey());
        assertEquals("custom-domain-ticket", new String(cipher.doFinal(Base64.getDecoder().decode(parts[1])), StandardCharsets.UTF_8));
    }

    @Test
    void theApiTicketIsTakenFromPrivateAddressesOnly() throws Exception {
        ExampleServer.Client browser = new ExampleServer.Client();
        browser.signIn("/app/home", "alice@example.com", "alice-pass");
        // The API ticket is the cookie value with TPA- in front; a second client with no cookies
        // sends it in an Authorization header of the form ticket <value>.
        String apiTicket = "TPA-" + browser.cookies.get("_iamadt");
        ExampleServer.Client api = new ExampleServer.Client();
        HttpResponse<String> r = api.get("/app/home", "Authorization", "ticket " + apiTicket);
        assertTrue(r.body().contains("zuid=1001"), r.body());
        // A cookie ticket is never taken from the request.
        r = api.get("/app/home?ticket=TPC-" + browser.cookies.get("_iamadt"));
        // The TPC- form in the query is ignored, so the request counts as unauthenticated and is
        // sent to sign in.
        assertEquals(302, r.statusCode());

        // Behind a listed load balancer the client's address is the one it reports.
        System.setProperty("lb.ssl.ips", "127.0.0.1");
        try {
            // The agent keeps its configuration, so clearconfig makes it read lb.ssl.ips again;
            // the finally block does the same after removing the property so later tests see the
            // default.
            assertEquals("Cleared", api.get("/app/iamclearcache?clearconfig=true").body());
            r = api.get("/app/home", "Authorization", "ticket " + apiTicket, "LB_SSL_REMOTE_IP", "203.0.113.9");
            assertEquals(403, r.statusCode());
            assertEquals("code=INTERNAL_IP_ACCESS_ONLY", r.body());
            r = api.get("/app/api/data?ticket=" + apiTicket, "LB_SSL_REMOTE_IP", "10.1.2.3");
            assertTrue(r.body().contains("zuid=1001"), r.body());
        } finally {
            System.clearProperty("lb.ssl.ips");
            api.get("/app/iamclearcache?clearconfig=true");
        }
    }

    @Test
    void anApiRuleTakesTheCookieOnlyWithItsCsrfToken() throws Exception {
        ExampleServer.Client c = new ExampleServer.Client();
        c.signIn("/app/home", "bob@example.com", "bob-pass");
        // On the API rule the cookie alone is not enough: without a CSRF token the answer is 401
        // with INVALID_TICKET.
        HttpResponse<String> r = c.get("/app/api/data");
        assertEquals(401, r.statusCode());
        assertEquals("code=INVALID_TICKET", r.body());
        c.cookies.put("csrftoken", "t0k3n");
        // The csrftoken cookie and the csrftoken request header must carry the same value; a
        // header that differs still fails with 401.
        assertEquals(401, c.get("/app/api/data", "csrftoken", "other").statusCode());
        r = c.get("/app/api/data", "csrftoken", "t0k3n");
        assertTrue(r.body().contains("zuid=1002"), r.body());
    }

    @Test
    void anOptionalPageWithoutACookieRunsAnonymous() throws Exception {
        ExampleServer.Client c = new ExampleServer.Client();
        // Without a cookie the optional page runs with no user instead of redirecting, and after
        // sign-in it shows the user.
        HttpResponse<String> r = c.get("/app/optional");
        assertEquals(200, r.statusCode());
        assertEquals("anonymous\n", r.body());
        c.signIn("/app/home", "carol@example.com", "carol-pass");
        assertTrue(c.get("/app/optional").body().contains("zuid=1003"));
    }

    @Test
    void aBadCookieIsRemovedAndTheRuleSaysWhatFollows() throws Exception {
        ExampleServer.Client c = new ExampleServer.Client();
        // An unknown token in the cookie: on the home rule the agent redirects to sign-in and
        // expires the cookie, which the client then drops from its map.
        c.cookies.put("_iamadt", "2001-nosuchtoken");
        HttpResponse<String> r = c.get("/app/home");
        assertEquals(302, r.statusCode());
        assertTrue(r.headers().firstValue("Location").orElseThrow().startsWith(ExampleServer.iam.getURL() + "/signin?"));
        assertFalse(c.cookies.containsKey("_iamadt"));

        c.cookies.put("_iamadt", "2001-nosuchtoken");
        // The strict rule answers with an error body instead of a redirect, yet it removes the
        // cookie too.
        r = c.get("/app/strict/page");
        assertEquals("code=AUTHENTICATION_FAILED", r.body());
        assertFalse(c.cookies.containsKey("_iamadt"));

        c.cookies.put("_iamadt", "2001-nosuchtoken");
        c.cookies.put("csrftoken", "t0k3n");
        // Even with matching CSRF tokens the unknown cookie fails as INVALID_TICKET on the API
        // rule and is removed.
        r = c.get("/app/api/data", "csrftoken", "t0k3n");
        assertEquals(401, r.statusCode());
        assertEquals("code=INVALID_TICKET", r.body());
        assertFalse(c.cookies.containsKey("_iamadt"));
    }

    @Test
    void myAccountAndCompleteLogoutGoToTheIAMServer() throws Exception {
        ExampleServer.Client c = new ExampleServer.Client();
        c.signIn("/app/home", "alice@example.com", "alice-pass");
        String apiTicket = "TPA-" + c.cookies.get("_iamadt");
        // IAMMyAccount redirects straight to the IAM server's base URL.
        assertEquals(ExampleServer.iam.getURL(), c.get("/app/IAMMyAccount").headers().firstValue("Location").orElseThrow());

        // IAMCompleteLogout hands the serviceurl on to the IAM server's logout page; following
        // that redirect removes the cookie and returns to the home page.
        String logout = c.get("/app/IAMCompleteLogout?serviceurl=" + enc(home())).headers().firstValue("Location").orElseThrow();
        assertEquals(ExampleServer.iam.getURL() + "/logout?servicename=ExampleService&serviceurl=" + enc(home()), logout);
        HttpResponse<String> r = c.get(logout);
        assertEquals(home(), r.headers().firstValue("Location").orElseThrow());
        assertFalse(c.cookies.containsKey("_iamadt"));
        assertEquals(302, c.get("/app/home").statusCode());
        // The sign-in is over at the IAM server too.
        assertEquals(302, new ExampleServer.Client().get("/app/home", "Authorization", "ticket " + apiTicket).statusCode());
    }

    @Test
    void remoteServiceLogoutAndClearTicketCacheEndTheSignIn() throws Exception {
        // Each URL gets a new client and a new sign-in, so the logout done in one round cannot
        // affect the ticket checked in the other.
        for (String url : List.of("/app/IAMRemoteServiceLogout", "/app/IAMClearTicketCache")) {
            ExampleServer.Client c = new ExampleServer.Client();
            c.signIn("/app/home", "bob@example.com", "bob-pass");
            String cookie = c.cookies.get("_iamadt");
            int deletes = ExampleServer.iam.getCallCount("AuthAPI.deleteTicket");
            HttpResponse<String> r = c.get(url);
            // The two URLs answer differently: remote logout answers 200 and expires the cookie,
            // clearing the ticket cache redirects to the site root.
            if (url.endsWith("RemoteServiceLogout")) {
                assertEquals(200, r.statusCode());
                assertFalse(c.cookies.containsKey("_iamadt"));
            } else {
                assertEquals(ExampleServer.base + "/", r.headers().firstValue("Location").orElseThrow());
            }
            // Either URL deletes the ticket at the IAM server exactly once.
            assertEquals(deletes + 1, ExampleServer.iam.getCallCount("AuthAPI.deleteTicket"));
            // Neither the agent's cache nor the IAM server knows the ticket any more.
            c.cookies.put("_iamadt", cookie);
            // Putting the old cookie back must lead to sign-in again; url is passed as the failure
            // message to tell the two rounds apart.
            assertEquals(302, c.get("/app/home").statusCode(), url);
        }
    }

    @Test
    void theLogoutPageRemovesTheCookieOnly() throws Exception {
        ExampleServer.Client c = new ExampleServer.Client();
        c.signIn("/app/home", "bob@example.com", "bob-pass");
        String cookie = c.cookies.get("_iamadt");
        int deletes = ExampleServer.iam.getCallCount("AuthAPI.deleteTicket");
        // The logout page still shows the user for this request and expires the cookie, but makes
        // no deleteTicket call, so restoring the cookie signs the client in again.
        HttpResponse<String> r = c.get("/app/logout");
        assertTrue(r.body().contains("zuid=1002"), r.body());
        assertFalse(c.cookies.containsKey("_iamadt"));
        assertEquals(deletes, ExampleServer.iam.getCallCount("AuthAPI.deleteTicket"));
        c.cookies.put("_iamadt", cookie);
        assertEquals(200, c.get("/app/home").statusCode());
    }
}
