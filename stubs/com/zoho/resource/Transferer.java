// Stand-in for the resource framework's transport interface.
package com.zoho.resource;

import com.zoho.protobuf.Message;

public interface Transferer {

    enum Method {
        GET, POST
    }

    RESTRepresentation transfer(URI uri, Method method, Message message) throws ResourceException;
}
