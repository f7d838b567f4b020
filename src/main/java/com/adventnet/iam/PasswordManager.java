/*
 * Caches the outcome of password checks for a few minutes, so repeated logins with the same
 * credentials skip the remote authentication call. verifyPassword picks one of two paths by the
 * enable.authenticateV1.api setting. The default path keys PWDHASHRESPONSE by email and a hash of
 * password, IP, service and user agent, stores success or an error code there, and keeps built
 * tickets in TICKET. The other path keys PWDHASH by zuid and a hash of the password alone, and
 * stores only successes. Misses and expired entries fall through to loadPasswordResponse or
 * loadPassword, which call the auth API and record the results.
 */
package com.adventnet.iam;

import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.security.LRUCacheMap;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.cache.AgentAuditUpdater;
import com.zoho.accounts.cache.MemCacheConstants;
import com.zoho.resource.CodecUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PasswordManager
{
	static final int MAX_ENTRIES = 5000;
	static final int MAX_PWD_ENTRIES = 15000;

	static final int EVICTION_BATCH_SIZE = 500;
	/**
	 * Five minutes, 300000 ms. isCacheExpired checks stored timestamps against this value, so
	 * older entries are treated as misses even while they are still in a cache.
	 */
	static final int PWD_CACHE_VALIDITY = (5* 60 * 1000);

	/**
	 * Fifteen minutes, 900000 ms: the minimum gap between two queued success audits for the same
	 * audit key.
	 */
	static final int AUDIT_CACHE_VALIDITY = (15* 60 * 1000); 

	/**
	 * Used only on the legacy path: maps a zuid to a map of password hashes and the time the
	 * server confirmed each one.
	 */
	static final LRUCacheMap<String, Map<String,Long>> PWDHASH = new LRUCacheMap<String, Map<String,Long>>(MAX_ENTRIES, EVICTION_BATCH_SIZE, PWD_CACHE_VALIDITY, TimeUnit.MILLISECONDS);
	/**
	 * Used on the default path: maps an email to a map from the hash of password, IP, service and
	 * user agent to "status_millis".
	 */
	static final LRUCacheMap<String, Map<String,String>> PWDHASHRESPONSE = new LRUCacheMap<String, Map<String,String>>(MAX_PWD_ENTRIES, EVICTION_BATCH_SIZE, PWD_CACHE_VALIDITY, TimeUnit.MILLISECONDS);

	/**
	 * Maps an email to the ticket built after a successful check; verifyPassword returns copies of
	 * it, and clearUserTicket removes entries.
	 */
	static final LRUCacheMap<String, Ticket> TICKET = new LRUCacheMap<String, Ticket>(MAX_PWD_ENTRIES, EVICTION_BATCH_SIZE, PWD_CACHE_VALIDITY, TimeUnit.MILLISECONDS);
	
	/**
	 * Maps an audit key to the time its last success audit was queued.
	 */
	static final LRUCacheMap<String, Long> AUDITHASH = new LRUCacheMap<String, Long>(MAX_ENTRIES, EVICTION_BATCH_SIZE, AUDIT_CACHE_VALIDITY, TimeUnit.MILLISECONDS);

	static final Logger LOGGER = Logger.getLogger(PasswordManager.class.getName());
	
	
	/**
	 * A null user returns null, so callers treat an unknown user as a failed check. Otherwise the
	 * SHA-512 hex of email and password goes under the TICKET key of the user's data map, and that
	 * map is wrapped; a hashing failure becomes IAMException Z101.
	 */
	private static Ticket convertToTicketObj(User user,String emailId,String password) throws IAMException
	{
		if(user==null)
		{
			return null;
		}
		String hash = null;
		try
		{
			hash = CodecUtil.sha512Hex(emailId, password);
		}
		catch (Exception exp)
		{
			LOGGER.log(Level.WARNING, "Exception occured in digesting the email and pwd ", exp);
			throw new IAMException(IAMErrorCode.Z101, exp);
		}
		Map<String,Object> ticketMap = user.getData();
		ticketMap.put("TICKET", hash);
		return new Ticket(ticketMap);
	}
	public static User verifyPassword(String emailId, String password, String serviceName, String ipAddress, String userAgent) throws IAMException
	{
		return verifyPassword(emailId, password, serviceName, ipAddress, userAgent, true);
	}
	public static User verifyPassword(String emailId, String password, String serviceName, String ipAddress, String userAgent,boolean isMailClient) throws IAMException
	{
		// Empty or invalid credentials return null without touching any cache or the server.
		if( !IAMUtil.isValid(emailId) || !IAMUtil.isValid(password))
		{
			LOGGER.log(Level.WARNING, "Invalid Email or Password");
			return null;
		}
	
		if(AccountsConfiguration.getConfigurationTyped("enable.authenticateV1.api", true))
		{
			Map<String, String> passwords = PWDHASHRESPONSE.get(emailId);
			if(passwords!=null)
			{
				String passwordHash = null;
				try
				{
					passwordHash = CodecUtil.sha512Hex(password, ipAddress, serviceName, userAgent);
				}
				catch (Exception exp)
				{
					LOGGER.log(Level.WARNING, "@@@@PasswordManager: Exception in getting password hash for email", exp);
					throw new IAMException(IAMErrorCode.Z101, exp);
				}
				String response = passwords.get(passwordHash);
				if(IAMUtil.isValid(response))
				{
					// Entries look like "true_1000", which splits into status true and time 1000;
					// any other shape skips to the removal below and a fresh load.
					String[] result = response.split("_");
					if(result.length == 2)
					{
						long validatedTime = IAMUtil.getLong(result[1]);
						if(!isCacheExpired(validatedTime))
						{
							String status = result[0];
							// Boolean.valueOf is true only for "true" in any letter case, so every
							// error code lands in the else branch.
							if(Boolean.valueOf(status))
							{
								Ticket ticket = TICKET.get(emailId);											
								if(ticket == null)
								{
									// A cached success whose ticket has been evicted or cleared
									// rebuilds the ticket from a user lookup; if the user is gone,
									// null is returned.
									ticket = convertToTicketObj(IAMProxy._getIAMInstance().getUserAPI().getUser(emailId), emailId, password);
									if(ticket == null)
									{
										return null;
									}
									TICKET.put(emailId, ticket);
								}
                                // Marks a copy as served from cache, so the cached ticket that a
                                // fresh check in loadPasswordResponse marks true stays as it is.
                                ticket = new Ticket(new HashMap<String, Object>(ticket.getData()));
                                ticket.setIsValidatedFromRemote(false);
								return ticket;
							}
							else
							{
								// A cached error code other than Z101 is rethrown without calling
								// the server until the entry expires. Z101, which
								// loadPasswordResponse stores for a null user, falls through to
								// the removal below, so the server is asked again.
								if(!IAMErrorCode.Z101.getErrorCode().equals(status))
								{
									LOGGER.log(Level.FINE, "@@@PasswordManager - API Response to the Email {0}, {1}, {2}, {3}", new Object[]{emailId, response, ipAddress, userAgent});
									throw new IAMException(IAMErrorCode.getErrorCode(status));
								}
							}
						}
						// This is reached for an expired, Z101 or malformed entry; removing it
						// frees room under the per-email limit of 10.
						passwords.remove(passwordHash);
					}						
				}
			}
			return loadPasswordResponse(emailId, password, serviceName, ipAddress, userAgent, isMailClient);
		}
		else 
		{
			// The legacy path needs the user first because its cache is keyed by zuid.
			User user = IAMProxy._getIAMInstance().getUserAPI().getUser(emailId);
			if(user==null)
			{
				return null;
			}
			Map<String, Long> passwords = PWDHASH.get(user.getZuid());
			if(passwords != null)
			{
				String passwordHash = null;
				try
				{
					passwordHash = CodecUtil.sha512Hex(password);
				}
				catch (Exception exp)
				{
					LOGGER.log(Level.WARNING, "@@@@PasswordManager: Exception in getting password hash for email", exp);
					// Unlike the default path, a hashing failure here counts as a failed check
					// instead of throwing.
					return null;
				}
				Long validatedTime = passwords.get(passwordHash);
				if(validatedTime != null)
				{
					if(!isCacheExpired(validatedTime))
					{
						// A fresh hit builds a new ticket each time and leaves it unmarked as
						// remotely validated.
						return convertToTicketObj(user,emailId, password);		
					}
					passwords.remove(passwordHash);
				}
			}
			return loadPassword(emailId, password, serviceName, ipAddress, userAgent);
		}
	}
	
	/**
	 * Asks the auth API. On success it records the password hash with the current time under the
	 * user's zuid and returns a ticket marked as validated remotely. A false result, or any
	 * exception including one from the user lookup, gives null, and failures are not cached.
	 */
	private static Ticket loadPassword(String emailId, String password, String serviceName, String ipAddress, String userAgent) throws IAMException
	{
		try
		{
			if(IAMProxy._getIAMInstance().getAuthAPI().authenticate(emailId, password, serviceName, ipAddress, userAgent))
			{
				User u = IAMProxy._getIAMInstance().getUserAPI().getUser(emailId);
				String passwordHash = CodecUtil.sha512Hex(password);
				// Reuses the user's existing hash map, so other passwords already confirmed for
				// the same zuid stay cached.
				Map<String, Long> passwords = PWDHASH.get(u.getZuid());
				if(passwords == null)
				{
					passwords = new ConcurrentHashMap<String, Long>();
				}
				passwords.put(passwordHash, System.currentTimeMillis());
				PWDHASH.put(u.getZuid(),passwords);
				Ticket ticket =  convertToTicketObj(u,emailId, password);
				if(ticket != null) 
				{
					ticket.setIsValidatedFromRemote(true);
				}
				return ticket;
			}
			return null;
		}
		catch(Exception exp)
		{
			LOGGER.log(Level.WARNING, "@@@@PasswordManager: Exception in loading password hash for email" + emailId + " " + exp);
			return null;
		}
	}
	
	/**
	 * The finally block records the outcome. It stores "true" on success, Z101 for a null user, and
	 * the error code when an IAMException is thrown; a runtime exception leaves nothing cached.
	 */
	private static Ticket loadPasswordResponse(String emailId, String password, String serviceName, String ipAddress, String userAgent, boolean isMailClient) throws IAMException
	{
		String status = null;
		try
		{
			User user = IAMProxy._getIAMInstance().getAuthAPI().authenticateV1(emailId, password, serviceName, ipAddress, userAgent, isMailClient);
			Ticket ticket = convertToTicketObj(user, emailId, password);
			if(ticket != null) 
			{
				TICKET.put(emailId, ticket); //Cache the ticket.
				ticket.setIsValidatedFromRemote(true);
				status = "true";
			}
			else
			{
				status = IAMErrorCode.Z101.getErrorCode();
			}
			return ticket;
		}
		catch(IAMException exp)
		{
			// Recording the code before rethrowing lets the finally block cache the rejection, so
			// repeats throw from the cache for five minutes.
			status = exp.getErrorCode();
			throw exp;
		}	
		finally
		{
			try
			{
				// Uses the same hash inputs, in the same order, as the lookup in verifyPassword;
				// changing only one side makes every lookup miss.
				String passwordHash = CodecUtil.sha512Hex(password, ipAddress, serviceName, userAgent);
				Map<String, String> passwords = PWDHASHRESPONSE.get(emailId);
				if(passwords == null)
				{
					passwords = new ConcurrentHashMap<String, String>();
				}
				// At most 10 distinct hash combinations are kept per email. Once an email has 10,
				// new outcomes are not cached, but existing entries still serve hits until they
				// are removed. An outcome that is no status (a runtime failure) is not cached.
				if(status != null && passwords.size() < 10)
				{
					passwords.put(passwordHash, status + "_" + System.currentTimeMillis());
					PWDHASHRESPONSE.put(emailId, passwords);
				}
			}
			catch(Exception exp)
			{
				LOGGER.log(Level.WARNING, "@@@@PasswordManager: Exception in loading password hash for email, {0}, {1}",new Object[]{emailId, exp});
			}
		}
	}
	
	/**
	 * True once more than PWD_CACHE_VALIDITY has passed: for an entry stored at 0, a check at
	 * 300000 is still valid and a check at 300001 is expired.
	 */
	public static boolean isCacheExpired(long startTime)
	{
		return System.currentTimeMillis()-startTime > PWD_CACHE_VALIDITY;
	}
	
	/**
	 * Clears only the legacy PWDHASH entries; the default path's caches are cleared by
	 * clearUserTicket and clearEmailCache.
	 */
	public static void clearCache(String zuid)
	{
		if(IAMUtil.isValid(zuid))
		{
			PWDHASH.remove(zuid);
		}
	}
	
	public static void clearUserTicket(String zuid) throws IAMException
	{
		// Skips the user lookup when no tickets are cached, and removes tickets only for emails
		// where isEmailId is true.
		if(TICKET.size() > 0)
		{
			User user = IAMProxy._getIAMInstance().getUserAPI().getUserFromZUID(zuid);
			if(user != null && user.getEmails()!=null)
			{
				for(UserEmail email:user.getEmails())
				{
					if(email != null && email.isEmailId())
					{
						TICKET.remove(email.getEmailId());
					}
				}
			}
		}
	}
	
	public static void clearEmailCache(String zuid) throws IAMException
	{
		// Skips the lookup when the cache is empty; otherwise it removes the response entries for
		// every non-null email of the user.
		if(PWDHASHRESPONSE.size() > 0)
		{
			User user = IAMProxy._getIAMInstance().getUserAPI().getUserFromZUID(zuid);
			if(user != null)
			{
				for(UserEmail email:user.getEmails())
				{
					if(email != null)
					{
						PWDHASHRESPONSE.remove(email.getEmailId());
					}
				}
			}
		}
	}
	
	/**
	 * Defaults fromAgent to true, which means the client audit setting must also be enabled.
	 */
	public static void passwordVerifySuccessAudit(User user,String emailID,String password, String serviceName, String ipAddress, String userAgent)
	{
		passwordVerifySuccessAudit(user, emailID, password, serviceName, ipAddress, userAgent, true);
	}
	
	public static void passwordVerifySuccessAudit(User user,String emailID,String password, String serviceName, String ipAddress, String userAgent, boolean fromAgent)
	{
		try {
			// The server setting must be true, and when fromAgent is true the client setting must
			// be true as well; both default to false.
			if (("true").equalsIgnoreCase(AccountsConfiguration.getConfiguration("enable.mail.client.server.success.audit", "false")) && (!fromAgent || (fromAgent & ("true").equalsIgnoreCase(AccountsConfiguration.getConfiguration("enable.mail.client.success.audit", "false"))))) {
				String pwdHash = CodecUtil.sha512Hex(password);
				String auditKey = MemCacheConstants.getTicketEntry(emailID, pwdHash, serviceName, ipAddress, userAgent);
			
				// An audit is queued when the key was never audited or its last audit is over 15
				// minutes old. The key includes the password hash, so a different password is
				// audited at once.
				boolean canAudit = (!AUDITHASH.containsKey(auditKey) || (System.currentTimeMillis() - AUDITHASH.get(auditKey))>AUDIT_CACHE_VALIDITY);
			
				if(canAudit) {
					long currentTime = System.currentTimeMillis(); 
					AgentAuditUpdater.enQPasswordVerifySuccessAudit(emailID, user, serviceName, ipAddress, userAgent, currentTime);
					AUDITHASH.put(auditKey, currentTime);
				}
			}
		}
		catch(Exception exp) {
			LOGGER.log(Level.WARNING, "@@@@PasswordManager: Exception while auditing success password verify for email ID"+emailID, exp);
		}
	}
}
