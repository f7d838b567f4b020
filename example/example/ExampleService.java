/*
 * Builds and starts an embedded Jetty server, then blocks until it stops. start wires two filters
 * and one servlet, all mapped to every path. writeSecurityProperties copies the bundled security
 * properties with the IAM server URL overridden into a temporary file. It passes that file's path
 * to the security filter as an init parameter. WhoAmIServlet reports the user and token type that
 * the filters leave behind for the request.
 */
package example;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.filter.AccountsAgentFilter;
import com.adventnet.iam.security.SecurityFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * A service that signs its users in against the IAM server: Jetty on 127.0.0.1 with the context path
 * {@code /app}, the security filter (rules in {@code example/rules.txt}), the reauthentication filter and
 * one servlet that prints who is signed in.
 * <p>
 * Arguments: port (0 = a free one), IAM server URL (default {@code http://127.0.0.1:8090}).
 */
public class ExampleService {

    private static final Logger LOGGER = Logger.getLogger(ExampleService.class.getName());
    static final String CONTEXT_PATH = "/app";
    /**
     * The only roles the servlet probes with isUserInRole, so no other role is ever reported.
     */
    private static final String[] RULE_ROLES = {"Admin"};

    public static void main(String[] args) throws Exception {
        // A non-numeric first argument makes parseInt throw before anything starts.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        String iamUrl = args.length > 1 ? args[1] : "http://127.0.0.1:8090";
        Server server = start(port, iamUrl);
        // With port 0 the real port is known only after start, so it is read back from the first
        // connector.
        LOGGER.info("Example service at http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + CONTEXT_PATH + "/");
        // Blocks the main thread until the server stops.
        server.join();
    }

    /** Starts the service; the caller stops the returned server. */
    public static Server start(int port, String iamUrl) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // Binds to loopback only, so the service is reachable just from this machine.
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath(CONTEXT_PATH);
        FilterHolder security = new FilterHolder(SecurityFilter.class);
        security.setInitParameter("security-properties", writeSecurityProperties(iamUrl));
        // Filters with the same mapping run in the order they are added, so the security filter
        // runs before AccountsAgentFilter; REQUEST only means forwards, includes and error
        // dispatches skip both.
        context.addFilter(security, "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addFilter(new FilterHolder(AccountsAgentFilter.class), "/*", EnumSet.of(DispatcherType.REQUEST));
        // One servlet instance answers every path under /app.
        context.addServlet(new ServletHolder(new WhoAmIServlet()), "/*");
        server.setHandler(context);
        // Binds the port and initialises the filters; failures there surface as exceptions from
        // this call.
        server.start();
        return server;
    }

    /** The bundled properties with the IAM server URL set, written to a temp file; returns its path. */
    private static String writeSecurityProperties(String iamUrl) throws IOException {
        Properties props = new Properties();
        try (InputStream in = ExampleService.class.getClassLoader().getResourceAsStream("example/security.properties")) {
            // getResourceAsStream gives null for a missing resource, so an explicit error names
            // the file instead of a later NullPointerException.
            if (in == null) {
                throw new IOException("example/security.properties is not on the classpath");
            }
            props.load(in);
        }
        // Overrides whatever server URL the bundled file has.
        props.setProperty("com.adventnet.iam.internal.server", iamUrl);
        File file = File.createTempFile("example-security", ".properties");
        // The temp file is removed when the JVM exits normally.
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, "example service");
        }
        return file.getAbsolutePath();
    }

    /** Prints the signed-in user as text lines, or {@code anonymous}. */
    static class WhoAmIServlet extends HttpServlet {

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            response.setContentType("text/plain;charset=UTF-8");
            PrintWriter out = response.getWriter();
            User user = IAMUtil.getCurrentUser();
            // Anonymous only when neither the container nor IAM knows a user; either one alone
            // prints the details, with null for the missing parts.
            if (request.getRemoteUser() == null && user == null) {
                out.println("anonymous");
                return;
            }
            // Emails come only from the IAM user; a container-only user prints email=null.
            List<UserEmail> emails = user != null ? user.getEmails() : null;
            List<String> roles = new ArrayList<String>();
            for (String role : RULE_ROLES) {
                if (request.isUserInRole(role)) {
                    roles.add(role);
                }
            }
            out.println("remoteUser=" + request.getRemoteUser());
            out.println("zuid=" + (user != null ? user.getZuid() : null));
            out.println("email=" + (emails != null && !emails.isEmpty() ? emails.get(0).getEmailId() : null));
            // No matching role prints an empty roles= line.
            out.println("roles=" + String.join(",", roles));
            out.println("tokenType=" + IAMUtil.getCurrentTokenType());
        }
    }
}
