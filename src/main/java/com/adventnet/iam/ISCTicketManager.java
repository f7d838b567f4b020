package com.adventnet.iam;

import com.adventnet.iam.security.LRUCacheMap;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Cache of validated ISC tickets (internal service calls) and API authtokens, keyed by ticket, ZUID,
 * service, scope and the internal flag. Static only.
 */
public class ISCTicketManager {

    static final int MAX_ENTRIES = 5000;
    static final int EVICTION_BATCH_SIZE = 500;
    static int TICKET_CACHE_VALIDITY = 10 * 60_000;
    static final Logger LOGGER = Logger.getLogger(ISCTicketManager.class.getName());

    static final LRUCacheMap<String, Ticket> TICKETS = new LRUCacheMap<>(MAX_ENTRIES, EVICTION_BATCH_SIZE, TICKET_CACHE_VALIDITY, TimeUnit.MILLISECONDS);

    private static String key(String iscTicket, long zuid, String serviceName, String iscScope, boolean isInternalAccessOnly) {
        return iscTicket + "-ZISC-" + zuid + "-ZISC-" + serviceName + "-ZISC-" + iscScope + "-ZISC-" + isInternalAccessOnly;
    }

    /** The cached ticket, or null when absent or older than the cache validity. */
    public static Ticket getTicket(String iscTicket, long zuid, String serviceName, String iscScope, boolean isInternalAccessOnly, String ipAddress) {
        String key = key(iscTicket, zuid, serviceName, iscScope, isInternalAccessOnly);
        Ticket t = TICKETS.get(key);
        if (t != null && System.currentTimeMillis() - t.getValidatedTime() > TICKET_CACHE_VALIDITY) {
            TICKETS.remove(key);
            return null;
        }
        return t;
    }

    /** Validates with the IAM server and caches the ticket; null when the server refuses it. */
    public static Ticket loadISCTicket(String iscTicket, long zuid, String serviceName, String iscScope, boolean isInternalAccessOnly, HttpServletRequest request) {
        String ipAddress = IAMProxy._getIAMInstance().getRemoteIPAddr(request);
        try {
            Ticket t = IAMProxy._getIAMInstance().getAuthAPI().validateISCTicket(iscTicket, zuid, serviceName, iscScope, isInternalAccessOnly, ipAddress);
            if (t != null) {
                t.setValidatedTime(System.currentTimeMillis());
                TICKETS.put(key(iscTicket, zuid, serviceName, iscScope, isInternalAccessOnly), t);
            }
            return t;
        } catch (IAMException e) {
            LOGGER.log(Level.INFO, "ISC ticket {0} refused: {1}", new Object[]{TicketManager.maskTicket(iscTicket), e.getErrorDescription()});
            return null;
        }
    }

    public static void setTicketCacheValidity(int timeInMillis) {
        TICKET_CACHE_VALIDITY = timeInMillis;
    }
}
