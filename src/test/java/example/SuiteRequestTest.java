/*
 * Checks how the example service answers suite calls posted as the form fields action, operation,
 * an optional zid and JSON data to /app/suite/handler, and how it forwards directory requests to
 * the suite server. Three clients are shared by all tests: ALICE and BOB sign in once in start,
 * and ANONYMOUS never does. Each test creates its own account under a domain built from
 * System.nanoTime, so no test depends on what another left behind. Answers are JSON with a boolean
 * result and either data or error_code; call requires HTTP 200, so refused operations also arrive
 * as 200 with an error body.
 */
package example;

import static example.ExampleServer.enc;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.accounts.AccountsConfiguration;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The suite's calls to the example service ({@code POST /app/suite/handler}, see ZohoOneUtil) and the
 * directory requests it forwards to the suite server ({@code /app/suite/zdlibrary}).
 */
class SuiteRequestTest {

    /**
     * Shared by every test; their cookie maps hold the sign-in made in start, so no test here
     * signs them out.
     */
    private static final ExampleServer.Client ALICE = new ExampleServer.Client();
    private static final ExampleServer.Client BOB = new ExampleServer.Client();
    private static final ExampleServer.Client ANONYMOUS = new ExampleServer.Client();

    @BeforeAll
    static void start() throws Exception {
        ExampleServer.start();
        // The suite server URL is the IAM server's and is kept once read: take none kept by another
        // test, and leave none behind.
        AccountsConfiguration.clearConstantValues();
        // Alice is zuid 1001 and Bob 1002, the ids the tests below expect among an account's
        // members.
        ALICE.signIn("/app/home", "alice@example.com", "alice-pass");
        BOB.signIn("/app/home", "bob@example.com", "bob-pass");
    }

    @AfterAll
    static void forgetSuiteServerURL() {
        AccountsConfiguration.clearConstantValues();
    }

    /**
     * Builds the form body, leaving zid out when it is -1 and data out when it is null; for
     * example ALICE, account_info, read, 5, null posts action=account_info&operation=read&zid=5.
     */
    private static JSONObject call(ExampleServer.Client client, String action, String operation, long zid, String data) throws Exception {
        HttpResponse<String> r = client.post("/app/suite/handler", "action=" + action + "&operation=" + operation
                + (zid != -1 ? "&zid=" + zid : "") + (data != null ? "&data=" + enc(data) : ""));
        assertEquals(200, r.statusCode(), r.body());
        return new JSONObject(r.body());
    }

    private static void assertError(String code, JSONObject answer) {
        // The error body is printed on failure so a wrong result shows what the handler answered.
        assertFalse(answer.getBoolean("result"), answer.toString());
        assertEquals(code, answer.getString("error_code"));
    }

    /** Alice creates an account with Bob and Carol as plain members; she becomes its admin. */
    private static long newAccount(String domain) throws Exception {
        // The creator is not listed; 1002 and 1003 join with user_role 2, and 1001 ends up with
        // role 1, as the sorted member list in the first test shows.
        JSONObject created = call(ALICE, "account", "create", -1, "{\"account\": {\"name\": \"Acme\", \"domain_name\": \"" + domain + "\"},"
                + " \"additional_zuids\": [{\"zuid\": 1002, \"user_role\": 2}], \"additional_members\": [{\"zuid\": 1003, \"user_role\": 2}]}");
        assertTrue(created.getBoolean("result"), created.toString());
        // A successful create answers the new zid in data.
        return created.getLong("data");
    }

    private static long newDomainAccount() throws Exception {
        // System.nanoTime gives each call a domain no earlier call in the run used.
        return newAccount("d" + System.nanoTime() + ".test");
    }

    @Test
    void accountWithTwoMembersIsCreatedUpdatedAndRead() throws Exception {
        long zid = newDomainAccount();
        // Action and operation are in upper case here while the other tests use lower case, so the
        // handler must accept either.
        JSONObject updated = call(ALICE, "MEMBERS", "UPDATE", zid, "{\"members\": [{\"zuid\": 1003, \"user_role\": 1}]}");
        assertEquals(true, updated.get("data"));

        JSONObject info = call(ALICE, "account_info", "read", zid, null).getJSONObject("data");
        assertEquals(zid, info.getJSONObject("account").getLong("zid"));
        assertEquals("Acme", info.getJSONObject("account").getString("name"));
        List<String> members = new ArrayList<>();
        for (Object m : info.getJSONArray("members")) {
            members.add(((JSONObject) m).getLong("zuid") + ":" + ((JSONObject) m).getInt("user_role"));
        }
        // sort(null) uses natural String order, so the check does not depend on the order in which
        // the handler lists members.
        members.sort(null);
        assertEquals(List.of("1001:1", "1002:2", "1003:1"), members);
    }

    @Test
    void nonAdminIsForbiddenButMayMakeAnAccountlessCall() throws Exception {
        long zid = newDomainAccount();
        assertError("FORBIDDEN", call(BOB, "account_info", "read", zid, null));
        assertError("FORBIDDEN", call(BOB, "members", "update", zid, "{\"members\": [{\"zuid\": 1002, \"user_role\": 1}]}"));
        // The refused update is checked against the handler's MEMBERS map directly: Bob's role
        // there is still 2.
        assertEquals(2, ExampleSuiteHandler.MEMBERS.get(zid).get(1002L).getInt("user_role"));
        // An admin of one account is no admin of another.
        long bobs = call(BOB, "account", "create", -1, "{\"account\": {\"name\": \"Bob's\"}}").getLong("data");
        assertError("FORBIDDEN", call(ALICE, "account_info", "read", bobs, null));
        assertTrue(call(BOB, "account_info", "read", bobs, null).getBoolean("result"));
    }

    @Test
    void anonymousCallPassesOnlyWhereTheHandlerAllowsIt() throws Exception {
        String domain = "d" + System.nanoTime() + ".test";
        long zid = newAccount(domain);
        // A domain check needs no sign-in and answers true or false in data.
        JSONObject exists = call(ANONYMOUS, "domain", "read", -1, "{\"domain_name\": \"" + domain + "\"}");
        assertEquals(true, exists.get("data"));
        assertEquals(false, call(ANONYMOUS, "domain", "read", -1, "{\"domain_name\": \"none." + domain + "\"}").get("data"));
        assertError("FORBIDDEN", call(ANONYMOUS, "account_info", "read", zid, null));
        assertError("FORBIDDEN", call(ANONYMOUS, "account", "create", -1, "{\"account\": {\"name\": \"Anon\"}}"));
        assertError("FORBIDDEN", call(ANONYMOUS, "widget", "read", zid, "{\"widgets\": {\"widget_action\": \"a\", \"widget_type\": \"summary\"}}"));
    }

    @Test
    void integrationIsEnabledAndReadByItsId() throws Exception {
        long zid = newDomainAccount();
        JSONObject enabled = call(ALICE, "integration", "create", zid, "{\"integration_data\": {\"app\": \"crm\"}}").getJSONObject("data");
        String id = enabled.getString("integrated_id");

        JSONObject info = call(ALICE, "integration_info", "read", zid, "{\"integrated_id\": \"" + id + "\", \"action\": \"details\", \"params\": {\"integrated_id\": \"" + id + "\"}}");
        assertEquals("crm", info.getJSONObject("data").getJSONObject("integration_data").getString("app"));
        assertEquals(zid, info.getJSONObject("data").getLong("zid"));

        // An id with an extra x in front is unknown; the error code is spelled exactly as the
        // handler sends it.
        assertError("INVALID_REQUST_DATA", call(ALICE, "integration_info", "read", zid, "{\"integrated_id\": \"x" + id + "\", \"action\": \"details\"}"));
        // The id belongs to its own account only, and integrations need an admin.
        assertError("INVALID_REQUST_DATA", call(ALICE, "integration_info", "read", newDomainAccount(), "{\"integrated_id\": \"" + id + "\", \"action\": \"details\"}"));
        assertError("FORBIDDEN", call(BOB, "integration", "create", zid, "{\"integration_data\": {}}"));
    }

    @Test
    void widgetsRequestAnswersTheWidgetsTheHandlerGives() throws Exception {
        long zid = newDomainAccount();
        call(ALICE, "integration", "create", zid, "{}");
        // Two widgets are asked for but only overview comes back; its content has count 1 and the
        // zuid of the caller, Bob.
        JSONObject answer = call(BOB, "widget", "read", zid, "{\"widgets\": [{\"widget_action\": \"overview\", \"widget_type\": \"summary\"},"
                + " {\"widget_action\": \"chart\", \"widget_type\": \"chart\"}], \"params\": {}}");
        JSONArray widgets = answer.getJSONArray("data");
        assertEquals(1, widgets.length(), answer.toString());
        JSONObject overview = widgets.getJSONObject(0).getJSONObject("overview");
        assertTrue(overview.getBoolean("result"));
        assertEquals("summary", overview.getString("widget_type"));
        assertEquals(1, overview.getJSONObject("content").getInt("count"));
        assertEquals(1002, overview.getJSONObject("content").getLong("zuid"));
        // Only declined widgets, or none asked for: no data at all.
        assertFalse(call(BOB, "widget", "read", zid, "{\"widgets\": {\"widget_action\": \"chart\", \"widget_type\": \"chart\"}}").has("data"));
        // An empty array, an array holding a non-object and a plain string all count as no widget
        // asked for: result is true and there is no data key.
        for (String none : new String[]{"[]", "[1]", "\"overview\""}) {
            answer = call(BOB, "widget", "read", zid, "{\"widgets\": " + none + "}");
            assertTrue(answer.getBoolean("result") && !answer.has("data"), answer.toString());
        }
    }

    @Test
    void operationsTheHandlersDoNotServeAreRefused() throws Exception {
        long zid = newDomainAccount();
        // Logo update is not served, nor creating integration_info, reading an account, or an
        // unknown action.
        assertError("UNSUPPORTED_OPERATION", call(ALICE, "logo", "update", zid, "{\"logo_url\": \"http://127.0.0.1/logo.png\"}"));
        String id = call(ALICE, "integration", "create", zid, "{}").getJSONObject("data").getString("integrated_id");
        assertError("UNSUPPORTED_OPERATION", call(ALICE, "integration_info", "create", zid, "{\"integrated_id\": \"" + id + "\", \"integration_info\": {}}"));
        assertError("UNSUPPORTED_OPERATION", call(ALICE, "account", "read", zid, null));
        assertError("UNSUPPORTED_OPERATION", call(ALICE, "no_such_action", "read", zid, null));
        // Data that is no JSON, or lacks what the operation needs.
        assertError("INVALID_REQUST_DATA", call(ALICE, "account_info", "read", zid, "{not json"));
        assertError("INVALID_REQUST_DATA", call(ALICE, "members", "update", zid, "{}"));
    }

    @Test
    void directoryRequestIsForwardedWithTheUsersTicket() throws Exception {
        // The request is forwarded with Alice's ticket; the directory names organisation 3001 and
        // users 1001 to 1003 in that order.
        HttpResponse<String> r = ALICE.get("/app/suite/zdlibrary?action=users");
        assertEquals(200, r.statusCode());
        JSONObject directory = new JSONObject(r.body());
        assertEquals(3001, directory.getJSONObject("org").getLong("ZOID"));
        List<Long> zuids = new ArrayList<>();
        for (Object u : directory.getJSONArray("users")) {
            zuids.add(((JSONObject) u).getLong("ZUID"));
        }
        assertEquals(List.of(1001L, 1002L, 1003L), zuids);
        // Bob's POST gets the same directory, so GET and POST both work and the answer is the same
        // for either user.
        assertEquals(directory.toString(), new JSONObject(BOB.post("/app/suite/zdlibrary", "action=users").body()).toString());

        // Without a sign-in nothing is forwarded; the body carries FORBIDDEN, and the status is
        // not checked.
        assertError("FORBIDDEN", new JSONObject(ANONYMOUS.get("/app/suite/zdlibrary?action=users").body()));
        // An error answer of the suite server is not passed on, but told as a bad gateway.
        r = ALICE.get("/app/suite/zdlibrary?action=groups");
        // The bad gateway answer has an empty body, so nothing of the suite server's reply reaches
        // the client.
        assertEquals(502, r.statusCode());
        assertEquals("", r.body());
    }
}
