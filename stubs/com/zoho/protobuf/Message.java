// Stand-in for the protocol-buffer runtime's message type: only its encoded bytes are used.
package com.zoho.protobuf;

public interface Message {

    byte[] toByteArray();
}
