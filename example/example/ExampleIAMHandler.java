/*
 * Records each signed-in user and every service org offered to it in static concurrent maps.
 * ExampleOAuthServiceHandler reads these maps later, so its answers depend on what has passed
 * through here in this process.
 */
package example;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMHandler;
import com.adventnet.iam.ServiceOrg;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Remembers the users signed in ({@link #USERS}: ZUID to email) and the service orgs seen
 * ({@link #ORGS}: ZSOID to org). The request parameter {@code zsoid} picks one of the user's orgs,
 * else the first.
 */
public class ExampleIAMHandler extends IAMHandler {

    private static final Logger LOGGER = Logger.getLogger(ExampleIAMHandler.class.getName());
    static final Map<String, String> USERS = new ConcurrentHashMap<String, String>();
    static final Map<String, ServiceOrg> ORGS = new ConcurrentHashMap<String, ServiceOrg>();

    @Override
    public void handleUser(User user, HttpServletRequest request, HttpServletResponse response) throws IAMException {
        List<UserEmail> emails = user.getEmails();
        // An empty string stands for "no email", since ConcurrentHashMap rejects null values; such
        // a user still counts as known.
        USERS.put(user.getZuid(), emails != null && !emails.isEmpty() ? emails.get(0).getEmailId() : "");
        LOGGER.log(Level.INFO, "User {0} signed in", user.getZuid());
    }

    @Override
    public String getCurrentServiceOrg(HttpServletRequest request, ServiceOrg[] serviceOrgs) throws IAMException {
        // With no orgs it answers null without reading the parameter or recording anything.
        if (serviceOrgs == null || serviceOrgs.length == 0) {
            return null;
        }
        String wanted = request.getParameter("zsoid");
        // Every offered org is recorded before choosing, even when the parameter matches none of
        // them.
        for (ServiceOrg org : serviceOrgs) {
            ORGS.put(org.getZsoid(), org);
        }
        for (ServiceOrg org : serviceOrgs) {
            // String.equals(null) is false, so a missing parameter never matches and falls through
            // to the first org.
            if (org.getZsoid().equals(wanted)) {
                return wanted;
            }
        }
        return serviceOrgs[0].getZsoid();
    }
}
