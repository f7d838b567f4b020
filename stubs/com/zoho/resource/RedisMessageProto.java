// Stand-in for the REST resource framework's generated protocol-buffer classes for Redis notifications.
package com.zoho.resource;

import java.nio.charset.StandardCharsets;

import com.zoho.protobuf.ByteString;
import com.zoho.protobuf.Message;

public final class RedisMessageProto {

    private RedisMessageProto() {
    }

    /** A notification: its method name and payload, encoded as method + '\n' + payload in UTF-8. */
    public static final class IAMNotification implements Message {

        private final String method;
        private final String payload;

        public IAMNotification(String method, String payload) {
            this.method = method;
            this.payload = payload;
        }

        public String getMethod() {
            return method;
        }

        @Override
        public byte[] toByteArray() {
            return (method + "\n" + payload).getBytes(StandardCharsets.UTF_8);
        }

        public ByteString toByteString() {
            return ByteString.copyFrom(toByteArray());
        }
    }
}
