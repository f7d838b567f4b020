package example;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import standin.iam.IAMServerStandIn;

/**
 * For tests: the IAM server stand-in and the example service, started once per test run on free
 * loopback ports, and a client that keeps cookies and does not follow redirects.
 */
public class ExampleServer {

    public static IAMServerStandIn iam;
    public static Server service;
    public static String base;

    public static synchronized void start() throws Exception {
        if (iam == null) {
            iam = IAMServerStandIn.start(0);
            service = ExampleService.start(0, iam.getURL());
            base = "http://127.0.0.1:" + ((ServerConnector) service.getConnectors()[0]).getLocalPort();
        }
        // Other tests may point the agent at their own stand-in; this one is the example's.
        System.setProperty("com.adventnet.iam.internal.server", iam.getURL());
        com.zoho.accounts.cache.AgentCacheReloader.initAgentCacheConstants();
    }

    /** A browser or API client: cookies kept per name, redirects not followed. */
    public static class Client {

        private static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();
        public final Map<String, String> cookies = new LinkedHashMap<>();

        public HttpResponse<String> get(String pathOrUrl, String... headers) throws Exception {
            return send("GET", pathOrUrl, null, headers);
        }

        public HttpResponse<String> post(String pathOrUrl, String form, String... headers) throws Exception {
            return send("POST", pathOrUrl, form, headers);
        }

        public HttpResponse<String> send(String method, String pathOrUrl, String form, String... headers) throws Exception {
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(pathOrUrl.startsWith("http") ? pathOrUrl : base + pathOrUrl));
            b.method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form));
            if (form != null) {
                b.header("Content-Type", "application/x-www-form-urlencoded");
            }
            for (int i = 0; i + 1 < headers.length; i += 2) {
                b.header(headers[i], headers[i + 1]);
            }
            List<String> jar = new ArrayList<>();
            cookies.forEach((k, v) -> jar.add(k + "=" + v));
            if (!jar.isEmpty()) {
                b.header("Cookie", String.join("; ", jar));
            }
            HttpResponse<String> r = HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
            for (String c : r.headers().allValues("Set-Cookie")) {
                String pair = c.split(";", 2)[0];
                int eq = pair.indexOf('=');
                boolean expired = c.toLowerCase().contains("max-age=0") || pair.length() == eq + 1;
                if (expired) {
                    cookies.remove(pair.substring(0, eq));
                } else {
                    cookies.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
            return r;
        }

        /** Signs in through the stand-in's sign-in page, as a browser does; returns the final page. */
        public HttpResponse<String> signIn(String page, String email, String password) throws Exception {
            HttpResponse<String> r = get(page);
            String login = r.headers().firstValue("Location").orElseThrow();
            r = post(login, "email=" + enc(email) + "&password=" + enc(password));
            r = get(r.headers().firstValue("Location").orElseThrow());
            return get(r.headers().firstValue("Location").orElseThrow());
        }
    }

    public static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
