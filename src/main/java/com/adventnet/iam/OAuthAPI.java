/*
 * Declares the token operations behind OAuthAPIAgentCache, such as issuing refresh tokens, API
 * keys and internal, OEmbed and ACS tokens for users and organisations, enhancing scopes, removing
 * ACS tokens and validating audits. Most methods return the issued value as a String. The
 * ByOAuthToken and cross-user or cross-org ticket variants return a VOMap<String>, and the enhance
 * and remove methods return a boolean. Every method except auditValidate declares IAMException.
 * Because this is an interface, adding a method here forces every implementing class to provide
 * it.
 */
package com.adventnet.iam;

import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.IAMAPIAccessHandler;

public interface OAuthAPI extends OAuthAPIAgentCache { 

    /**
     * The only method here marked IAMAgentAPI, and the only one that returns void and declares no
     * checked exception.
     */
    @IAMAPIAccessHandler.IAMAgentAPI
    public void auditValidate(OAuthToken ot,String clientName,String scopeEx,String clientType);

    /**
     * This overload takes 10 parameters, with zoid and zaaid as longs. The 8-parameter overload
     * below takes zid as a long and zaaID as a String, so the different counts keep calls
     * unambiguous.
     */
    public String generateOrgOAuthRefreshToken(String username,long zoid,long zaaid,OAuthToken.ZIDType userType,int deviceType,String loginClientId,String[] scopes,String loginURL,String clientName,String deviceName) throws IAMException;

    public String generateOrgOAuthRefreshToken (String clientName,long zid,OAuthToken.ZIDType usertype,int entityType,String[] scopes,String zaaID,String clientIP,String appName) throws IAMException;
    
    public String generateUserOAuthRefreshToken (String clientName,long zuid,String zid,String[] scopes,String clientIP,String appName, String pushInfo) throws IAMException;

    public String generateUserOAuthRefreshTokenbyTicket(String ticket,long zuid,String[] scopes,String callbackID,String clientName,String clientIP) throws IAMException;

    public String generateInternalOAuthAccessToken(String serviceName,long zuid,String clientName,String clientIP, String serviceUserAgent, String internalAgent) throws IAMException;

    public String generateUserApiKey(String loginClientId,long zuid,String gid,String token,String[] scopes,String scopeLevel,String loginURL,String clientName) throws IAMException;

	public String generateUserApiKeybyTicket(String username,long zuid,String scopeName,String[] scopes,String loginDomain,String expiryTime,String callbackURL) throws IAMException;
    	
    /**
     * The two generateOrgApiKey overloads take 11 and 9 parameters and order token and scopes
     * differently: here token comes before scopes, and in the next overload scopes comes before
     * token.
     */
    public String generateOrgApiKey(String loginClientId, long zoid, long zaaid, OAuthToken.ZIDType usertype, int entityType,String token,String[] scopes, String loginURL, String clientName,String deviceName, String deviceInfo) throws IAMException;

    public String generateOrgApiKey(String clientName, long zid,OAuthToken.ZIDType usertype,int entityType,String[] scopes,String token,String scopeLevel,String  clientIP,String appName) throws IAMException;
    
    /**
     * This overload takes the device type as a PushDeviceType plus an appID. The next one takes
     * the device type as a String and has no appID.
     */
    public String generateACSToken(String username,String client,AccountsConstants.PushDeviceType dtype,String deviceID,String pushID,String appID) throws IAMException;
    
    public String generateACSToken(String username,String client,String dtype,String deviceID,String pushID) throws IAMException;
    
    public boolean removeACSToken(String username,String client,String deviceID,String pushID) throws IAMException;

	/**
	 * This overload has 10 parameters and takes zid as a long and zarid as a String. The earlier
	 * generateUserOAuthRefreshToken has 7 parameters and takes zuid as a long and zid as a String.
	 */
	public String generateUserOAuthRefreshToken(String username,long zid,String zarid, OAuthToken.ZIDType usertype, int deviceType,long zaaid,String[] scopes,String loginURL,String clientName,String deviceName) throws IAMException;
    
    public String generateUserOAuthRefreshTokenbyTicket(String username,long zid, OAuthToken.ZIDType usertype, int deviceType,long zaaid,String[] scopes,String loginURL,String clientName,String deviceName) throws IAMException;
    
    public VOMap<String>generateUserOAuthRefreshTokenByOAuthToken(String username,long zid, String[] scopes,String loginURL,String clientName,String deviceName, String aaid) throws IAMException;
    
    public VOMap<String>generateUserApiKeyByOAuthToken(String loginClientId,long zid,String gid,String[] scopes,String scopeLevel,String loginURL,String client,String dname)throws IAMException;
    
    public VOMap<String>generateOrgApiKeyByOAuthToken(String loginClientId, long zoid, OAuthToken.ZIDType usertype, int entityType,String zaaid,String[] scopes, String loginURL, String clientName,String deviceName, String deviceInfo)throws IAMException;
    
    public VOMap<String>generateOrgOAuthRefreshTokenByOAuthToken(String username,OAuthToken.ZIDType usertype, int deviceType,long zaaid,String[] scopes,String loginURL,String clientName,String deviceName, String deviceInfo) throws IAMException;

	/**
	 * This overload has 9 parameters, with one long (lsaaid). The final overload has 10 parameters
	 * and takes both zid and zaaid as longs.
	 */
	public VOMap<String> generateCrossOrgOAuthRefreshTokenbyTicket(String ticket,long lsaaid,OAuthToken.ZIDType usertype,int deviceType,String[] scopes,String loginURL,String clientName,String deviceName, String authtoken) throws IAMException;
    
    public boolean enhanceUserInternalRefreshTokenScopes(String clientname,String internalToken,String[] enchancedScopes,String clientIP,String serviceUserAgent,String internalAgent) throws IAMException;
    
    /**
     * The org variant adds deviceType and zaaid to the user variant's parameters.
     */
    public boolean enhanceOrgInternalRefreshTokenScopes(String clientname,String internalToken,int deviceType,long zaaid,String[] enchancedScopes,String clientIP,String serviceUserAgent,String internalAgent) throws IAMException;
    
    public VOMap<String> generateCrossUserOAuthRefreshTokenbyTicket(String ticket,long lsaaid,String[] scopes,String loginURL,String clientName,String deviceInfo, String authtoken) throws IAMException;

    
    public String generateOEmbedAccessToken(String authtoken,long lsaaid,String[] scopes,String loginURL,String clientName) throws IAMException;
    
    public String updateCrossOrgRequest(String username,String zid,String token,int deviceType,OAuthToken.ZIDType userType,String loginURL,String tokentype)throws IAMException;
    public VOMap<String> generateCrossOrgOAuthRefreshTokenbyTicket(String ticket, long zid, long zaaid, OAuthToken.ZIDType usertype,
		int deviceType, String[] scopes, String loginURL, String clientName, String deviceName, String authtoken)
		throws IAMException;

}
