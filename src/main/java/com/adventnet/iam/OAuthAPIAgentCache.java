/*
 * Declares token checks that each take a raw token string and a service name, plus request context
 * such as remote IP, user agent or URL, and return an OAuthToken, an OAuthTokenForService, a
 * String or a JWPublicKey, or throw IAMException. The scope-taking methods share one pattern:
 * required scopes, optional scopes and an OAuthScopeOperation. Five methods carry the IAMAgentAPI
 * marker and getClientZid carries ProxyThreadLocalStore.
 */
package com.adventnet.iam;

import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.IAMAPIAccessHandler;

import java.util.List;

public interface OAuthAPIAgentCache
{
    /**
     * Unlike the scope-based checks, this one takes a push device type and device id instead of
     * scope lists.
     */
    OAuthToken validateAcsToken(String token, String serviceName, AccountsConstants.PushDeviceType deviceType, String deviceId, String remoteIp) throws IAMException;

    @IAMAPIAccessHandler.IAMAgentAPI
    OAuthToken validate(String token, String serviceName, List<String> scopes, List<String> optionalScopes, OAuthTokenManager.OAuthScopeOperation scopeOperation, String remoteIp, String userAgent, String requestUrl) throws IAMException;

    /**
     * The ForService variants add a childServiceName and return OAuthTokenForService instead of
     * OAuthToken.
     */
    @IAMAPIAccessHandler.IAMAgentAPI
    OAuthTokenForService validateOAuthTokenForService(String token, String serviceName, String childServiceName, List<String> scopes, List<String> optionalScopes, OAuthTokenManager.OAuthScopeOperation scopeOperation, String remoteIp, String userAgent) throws IAMException;

    @IAMAPIAccessHandler.IAMAgentAPI
    OAuthTokenForService validateApiTokenForService(String token, String serviceName, String childServiceName, List<String> scopes, List<String> optionalScopes, OAuthTokenManager.OAuthScopeOperation scopeOperation, String remoteIp, String userAgent) throws IAMException;

    @IAMAPIAccessHandler.IAMAgentAPI
    OAuthToken validateApiToken(String token, String serviceName, List<String> scopes, List<String> optionalScopes, OAuthTokenManager.OAuthScopeOperation scopeOperation, String remoteIp, String userAgent) throws IAMException;

    @IAMProxy.ProxyThreadLocalStore
    String getClientZid(String clientId) throws IAMException;

    /**
     * Returns a plain String rather than a token object, and takes no scopes.
     */
    @IAMAPIAccessHandler.IAMAgentAPI
    String validateRequestForAccess(String token, String serviceName, String remoteIp, String requestUrl) throws IAMException;

    /**
     * Same inputs as validate, plus a trailing customServiceName.
     */
    OAuthToken validateOAuthTokenForCustomService(String token, String serviceName, List<String> scopes, List<String> optionalScopes, OAuthTokenManager.OAuthScopeOperation scopeOperation, String remoteIp, String userAgent, String requestUrl, String customServiceName) throws IAMException;

    String validateTokenForOrgInfo(String token, String serviceName) throws IAMException;

    /**
     * Looks up a key by service name and key id; takes no token.
     */
    JWPublicKey getPublicKey(String serviceName, String keyId) throws IAMException;

    OAuthTokenForService getChildServiceScopes(String token, String serviceName, String childServiceName, String remoteIp) throws IAMException;
}
