/*
 * Sends REST calls to the accounts service through the inherited HTTP transfer, adding setup and
 * headers before each call. If the accounts module's resource metadata is not loaded yet, it
 * builds the accounts REST server address from the internal-server system property and a context
 * path, then registers it with RESTProperties. When a servlet request is bound to the current
 * thread, the client's IP is forwarded in two headers. Any failure comes back as a
 * ResourceException.
 */
package com.zoho.accounts;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.zoho.protobuf.Message;
import com.zoho.resource.HTTPTransfererImpl;
import com.zoho.resource.RESTProperties;
import com.zoho.resource.RESTRepresentation;
import com.zoho.resource.ResourceException;
import com.zoho.resource.ResourceMetaDataUtil;
import com.zoho.resource.Transferer;
import com.zoho.resource.URI;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AccountsTransferer extends HTTPTransfererImpl {

    private static final Logger LOGGER = Logger.getLogger(AccountsTransferer.class.getName());

    public AccountsTransferer() {
    }

    @Override
    public RESTRepresentation transfer(URI uri, Transferer.Method httpMethod, Message representation) throws ResourceException {
        try {
            // This setup runs on every call until the module metadata is loaded; without the
            // internal-server property nothing is configured and the call still goes ahead.
            if (!ResourceMetaDataUtil.isLoaded(AccountsConstants.ACCOUNTS_MODULE_NAME)) {
                String internalServer = System.getProperty("com.adventnet.iam.internal.server");
                if (internalServer != null) {
                    String restContext = IAMProxy.getProperty("accounts.resource.context", AccountsConstants.ACCOUNTS_SLASH_RESOURCE_CONTEXT);
                    String restServer = internalServer + (internalServer.endsWith("/") ? "" : "/") + restContext;
                    System.setProperty("com.zoho.resource.accounts.server", restServer);
                    RESTProperties.init("accounts", restServer);
                    LOGGER.log(Level.INFO, "@@@Accounts Resource context initialized properly :: {0}", restServer);
                }

            }
            HttpServletRequest request = IAMUtil.getCurrentRequest();
            // Calls made with no current request get no forwarding headers.
            if (request != null) {
                String remoteIP = IAMProxy._getIAMInstance().getRemoteIPAddr(request);
                uri.addHeader("X-Forwarded-For", remoteIP);
                uri.addHeader("REMOTE_USER_IP", remoteIP);
            }
            return super.transfer(uri, httpMethod, representation);
        } catch (Exception ex) {
            LOGGER.log(Level.FINE, null, ex);
            // A ResourceException is rethrown as is so its own error code survives; any other
            // exception is wrapped with code Z101.
            if (ex instanceof ResourceException) {
                throw (ResourceException) ex;
            }
            throw new ResourceException(ResourceException.ResourceErrorCode.Z101, ex);
        }
    }

}
