// Stand-in for the resource framework's transport registry: holds the HTTP transferer in use.
package com.zoho.resource;

public class TransfererImpl {

    private static volatile HTTPTransfererImpl httpTransferer;

    public static void setHTTPTransferer(HTTPTransfererImpl transferer) {
        httpTransferer = transferer;
    }

    public static HTTPTransfererImpl getHTTPTransferer() {
        HTTPTransfererImpl transferer = httpTransferer;
        if (transferer == null) {
            synchronized (TransfererImpl.class) {
                if (httpTransferer == null) {
                    httpTransferer = new HTTPTransfererImpl();
                }
                transferer = httpTransferer;
            }
        }
        return transferer;
    }
}
