/*
 * Keeps validated tickets in process-wide caches and decides when a cached ticket may be reused
 * for a request. loadTicket validates through the auth API, stamps the validation time, files the
 * ticket under its ZUID, records the IP, service and domain it was validated for, and links a
 * token-pair API ticket to its cookie ticket. The public getTicket returns a cached ticket only if
 * it belongs to the given client zaid, is within TICKET_CACHE_VALIDITY, and the request matches a
 * recorded IP/service/domain entry or the MDM header. clearCache, clearCurrentUserCache,
 * deleteTicket and deleteTickets remove entries from these maps and from the AuthHeaderManager org
 * caches.
 */
package com.adventnet.iam;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.LRUCacheMap;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AuthHeaderManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Manages the tickets arrived in the webapp.
 * <p>
 * Avoid creation of instance of this class. Simply call static functions.
 * </p>
 */
public class TicketManager {

  static final int MAX_ENTRIES = 5000;
  static final int EVICTION_BATCH_SIZE = 500;
  /**
   * Ten minutes in milliseconds (600000). The four maps get this value once at class load, so
   * setTicketCacheValidity changes only the isCacheExpired check.
   */
  static int TICKET_CACHE_VALIDITY = 10 * 60_000;
  static final Logger LOGGER = Logger.getLogger(TicketManager.class.getName());

  static final LRUCacheMap<String, Ticket> TICKETS = new LRUCacheMap<>(MAX_ENTRIES, EVICTION_BATCH_SIZE, TICKET_CACHE_VALIDITY ,TimeUnit.MILLISECONDS);

  /**
   * Maps a ticket to the "ip_service_domain" strings it was validated for.
   */
  static final LRUCacheMap<String, List<String>> IP_SERVICE_INFO = new LRUCacheMap<>(MAX_ENTRIES, EVICTION_BATCH_SIZE, TICKET_CACHE_VALIDITY ,TimeUnit.MILLISECONDS);
  
  /**
   * Maps a token-pair API service ticket to the cookie ticket it was loaded with.
   */
  static final LRUCacheMap<String, String> API_TICKETS = new LRUCacheMap<>(MAX_ENTRIES, EVICTION_BATCH_SIZE, TICKET_CACHE_VALIDITY, TimeUnit.MILLISECONDS);

  /**
   * Lists the tickets loaded per ZUID, so deleteTickets can drop all of a user's tickets.
   */
  static final LRUCacheMap<Long, ArrayList<String>> ZUID_TICKET = new LRUCacheMap<>(MAX_ENTRIES, EVICTION_BATCH_SIZE, TICKET_CACHE_VALIDITY, TimeUnit.MILLISECONDS);

  public static Ticket getTicket(String ticket, HttpServletRequest request, String clientZaid, String serviceName,String serviceDomain) {
    Ticket t = getTicket(ticket);
    boolean isClientUser = IAMUtil.isValid(clientZaid);
    // With a valid clientZaid the ticket's zaid must match it. Without one, any cached ticket
    // passes this check.
    if (t != null && ( (! isClientUser) || (isClientUser && t.getZaid().equals(clientZaid)) )) 
    {
      String ipAddress = IAMProxy._getIAMInstance().getRemoteIPAddr(request);
      if (IAMUtil.isValid(ipAddress)) 
      {
        List<String> allowedIP = IP_SERVICE_INFO.get(ticket);
        // Built the same way as in loadTicket, so a hit means this ticket was validated from this
        // IP for this service and domain.
        String ipServiceInfo = ipAddress + "_" + serviceName + "_" + serviceDomain;
        if(allowedIP != null && allowedIP.contains(ipServiceInfo))
        {
          return t;
        }

        // Used when no IP entry matches. The header must equal the ticket's valid MDM token,
        // ignoring case, or null is returned.
        String mdmToken = request.getHeader(AccountsConstants.MDMTOKENHEADER);

        if( mdmToken != null ) 
        {
          if( mdmToken.equalsIgnoreCase( t.getValidMDMToken() ) )
          {
                return t;
          }
        }
      }
    }

    return null;
  }

  /**
   * Returns null for an invalid ticket. A cached ticket validated longer ago than the validity
   * period is evicted from all caches and reported as absent.
   */
  private static Ticket getTicket(String ticket) {
    if (!IAMUtil.isValid(ticket)) {
      return null;
    }
    
    Ticket t = TICKETS.get(ticket);
    LOGGER.log(Level.FINE, "getTicket {0} result {1}", new Object[]{maskTicket(ticket), t});

    if (t != null && isCacheExpired(t.getValidatedTime())) {
      // Cache has been expired. So, validate again.
      LOGGER.log(Level.FINE, "Ticket cache expired validating from server {0}", t);
      clearCache(ticket);
      return null;
    }
    return t;
  }

  public static Ticket loadTicket(String ticket, String serviceName, HttpServletRequest request, String zaid,String serviceDomain) {
    String ipAddress = IAMProxy._getIAMInstance().getRemoteIPAddr(request);
    boolean isClientUser= IAMUtil.isValid(zaid);
    String userAgent = IAMUtil.getUserAgent(request);
    Ticket t = null;
    String mdmToken = request.getHeader(AccountsConstants.MDMTOKENHEADER);
    try 
    {
      t = IAMProxy._getIAMInstance().getAuthAPI(zaid).validate(ticket, serviceName, serviceDomain, ipAddress, userAgent,isClientUser,zaid,mdmToken);

      if (t != null) 
      {
        t.setValidatedTime(System.currentTimeMillis());
        changeZUIDMap(t.getZUID(), ticket, true);
        // A CopyOnWriteArrayList lets getTicket's contains run while another thread adds to the
        // list.
        List<String> allowedIP = IP_SERVICE_INFO.get(ticket) == null ? new CopyOnWriteArrayList<>() : IP_SERVICE_INFO.get(ticket);
        String ipInfo = ipAddress + "_" + serviceName + "_" + serviceDomain;
        // The entry is recorded only when the request IP equals the ticket's accessed IP. A
        // request from any other IP must then match the MDM token in getTicket.
        if (!allowedIP.contains(ipInfo) && ipAddress.equals(t.getAccessedIp())) {
          allowedIP.add(ipInfo);
          IP_SERVICE_INFO.put(ticket, allowedIP);
        }
        if(AccountsUtil.isTokenPairCookie(ticket) && AccountsUtil.isTokenPairAPI(t.getAPIServiceTicket())){
          API_TICKETS.put(t.getAPIServiceTicket(), ticket);
        }
      }

      TICKETS.put(ticket, t);
      return t;

    } 
    catch (IAMException ie) {
      LOGGER.log(Level.FINE, "Exception occured in loadTicket. ticket is {0}, serviceName is {1}", new Object[]{maskTicket(ticket), serviceName});
      LOGGER.log(Level.FINE, "Exception occured in loadTicket", ie);
      // Validation failures are logged only at FINE and rethrown with the request URI, IP and
      // Referer.
      throw new IAMSecurityException(ie.getErrorDescription(), request.getRequestURI(), ipAddress, request.getHeader("Referer"));
    }
  }

  /**
   * Adds the ticket to the ZUID's list when isLoad is true, creating the list if needed. Otherwise
   * it removes the ticket. Equal ZUIDs intern to the same string, so this lock also guards the
   * copy in deleteTickets. Errors are logged, not thrown.
   */
  private static void changeZUIDMap(Long ZUID, String ticket, boolean isLoad) {
    if(ZUID!=null)
    {
      synchronized (ZUID.toString().intern())
      {  try
        {
          if(isLoad)
          {
            if (ZUID_TICKET.containsKey(ZUID)){
              if (!ZUID_TICKET.get(ZUID).contains(ticket)) { ZUID_TICKET.get(ZUID).add(ticket); }
            }
            else if(!ZUID_TICKET.containsKey(ZUID)) {
              ArrayList<String> tmp = new ArrayList<>();
              tmp.add(ticket);
              ZUID_TICKET.put(ZUID, tmp);
            }
            else {
              ZUID_TICKET.get(ZUID).add(ticket);
            }
          }
          else 
          {
            if (ZUID_TICKET.get(ZUID) != null) { ZUID_TICKET.get(ZUID).remove(ticket); }
          }
        } 
        catch (Exception e) 
        {
         LOGGER.log(Level.WARNING, "cant load zuid map for zuid " + ZUID, e);
        }
      }
    }
  } 

  public static void clearCurrentUserCache() {
    String ticket = IAMUtil.getCurrentTicket();
    clearCache(ticket);
    String cookie = IAMUtil.getCurrentCookieValue();
    // The cookie is cleared only when it differs from the ticket, so one value is never cleared
    // twice.
    if (cookie != null && !cookie.equals(ticket))
    {
        clearCache(cookie);
    }
  }

  public static void clearCache(String ticket) {
    if (ticket != null) {
      // Read before removal so the ticket can still be taken out of its ZUID list.
      Ticket ticketObj = TICKETS.get(ticket);
      if (ticketObj != null) {
        changeZUIDMap(ticketObj.getZUID(), ticket, false);
      }
      TICKETS.remove(ticket);
      IP_SERVICE_INFO.remove(ticket);
      // For a token-pair API ticket, the linked cookie ticket's entries and the link are dropped
      // as well.
      if(AccountsUtil.isTokenPairAPI(ticket)){
        String cookieTicket = getTokenPairCookieTicket(ticket);
        if(cookieTicket !=null){
          TICKETS.remove(cookieTicket);
          IP_SERVICE_INFO.remove(cookieTicket);
          API_TICKETS.remove(ticket);
        }
      }
      AuthHeaderManager.clearOrgDataTicketCache(ticket, IAMUtil.TokenType.TICKET);
      AuthHeaderManager.clearServiceOrgTicketCache(ticket, IAMUtil.TokenType.TICKET);
      IAMUtil.setCurrentUserInTicketCache(false);
    }
  }

  public static void deleteTicket(String ticket) {
    if(!IAMUtil.isValid(ticket))
    {
      return;
    }
    // Local caches are cleared only for a cached ticket. Server-side deletion is always attempted,
    // and its failure is just logged.
    if (TICKETS.containsKey(ticket)) {
      clearCache(ticket);
    }
    try {
      IAMProxy._getIAMInstance().getAuthAPI().deleteTicket(ticket);
    } catch (IAMException ie) {
      LOGGER.log(Level.WARNING, "IAMAGENTTICKET deleted here. ticket is {0}", maskTicket(ticket));
      LOGGER.log(Level.WARNING, "", ie);
    }
  }

  public static boolean isCacheExpired(long startTime) {
    // Example with the default: validated at 1000000, now 1600001 gives 600001 > 600000, so it has
    // expired. At exactly 600000 it has not.
    return (System.currentTimeMillis() - startTime) > TICKET_CACHE_VALIDITY;
  }

  public static void setTicketCacheValidity(int timeInMillis) {
    TICKET_CACHE_VALIDITY =  timeInMillis;
  }

  public static int getTicketCacheValidity() {
    return TICKET_CACHE_VALIDITY;
  }

  /**
   * Clears only local and org caches. The server is not called, and the ZUID_TICKET and
   * API_TICKETS entries stay.
   */
  public static void deleteTickets(Long zuid)
  {
    if(ZUID_TICKET.containsKey(zuid))
    {
      ArrayList<String> list;
      // Iterates a copy taken under the lock that changeZUIDMap holds.
      synchronized (zuid.toString().intern()) { list = new ArrayList<>(ZUID_TICKET.get(zuid)); }
      for (int i = 0; i < list.size(); i++) {
        String ticket = list.get(i);
        TICKETS.remove(ticket);
        IP_SERVICE_INFO.remove(ticket);
        AuthHeaderManager.clearOrgDataTicketCache(ticket, IAMUtil.TokenType.TICKET);
        AuthHeaderManager.clearServiceOrgTicketCache(ticket, IAMUtil.TokenType.TICKET);
      }
    }
  }
  
  public static String getTokenPairCookieTicket(String apiTicket) {
	  return API_TICKETS.containsKey(apiTicket) ? API_TICKETS.get(apiTicket) : null;
  }

  public static String maskTicket(String ticket){
    // "abcdefgh" becomes "***defgh". Null or strings shorter than five characters give "***".
    if(ticket != null && ticket.length() >= 5){
          return "***" + ticket.substring(ticket.length()-5);
    }
    return "***";
  }
  

}
