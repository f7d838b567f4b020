/*
 * Sends IAM notifications through DefaultStreamProducer to Redis and reads the stream back with
 * Jedis to check what was written, how the stream is trimmed to the size the IAM server gives, and
 * that a down Redis neither throws nor loses the count. The producer cache is static, so it is
 * cleared around the whole class and by the tests that change where a producer connects or how its
 * stream is sized; changed system properties are put back.
 */
package com.zoho.accounts.stream.impl;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zoho.resource.RedisMessageProto.IAMNotification;
import com.zoho.resource.redis.RedisStats;

import redis.clients.jedis.JedisPooled;
import standin.iam.IAMServerStandIn;
import redis.clients.jedis.resps.StreamEntry;

/**
 * Needs a Redis server on localhost:6379. The "global" stream is the one sized by configuration;
 * the test reads only the entries it adds and deletes the stream at the end if it created it.
 */
class DefaultStreamProducerTest {

    private static final String STREAM = "global";
    private static JedisPooled redis;
    private static boolean existed;

    @BeforeAll
    static void connect() {
        redis = new JedisPooled("localhost", 6379);
        // Remembers whether the stream was already there, so clean-up deletes only a stream this
        // class created.
        existed = redis.exists(STREAM);
        DefaultStreamProducer.clearProducers();
    }

    @AfterAll
    static void cleanUp() {
        DefaultStreamProducer.clearProducers();
        if (!existed) {
            redis.del(STREAM);
        }
        redis.close();
    }

    private static IAMNotification notification(String method) {
        // A nanoTime zuid makes each payload distinct; the name holds a non-ASCII character, so
        // the encoded bytes include values above 127.
        return new IAMNotification(method, "{\"zuid\":" + System.nanoTime() + ",\"name\":\"Zoë\"}");
    }

    private static String lastId() {
        // Reads only the newest entry; an empty stream gives "0-0", below any real id, so a range
        // after it covers every new entry.
        List<StreamEntry> last = redis.xrevrange(STREAM, "+", "-", 1);
        return last.isEmpty() ? "0-0" : last.get(0).getID().toString();
    }

    @Test
    void writesTheNotificationBytesUnderProto() {
        String before = lastId();
        IAMNotification n = notification("updateUser");
        DefaultStreamProducer.constructAndSend("global", n);
        DefaultStreamProducer.constructAndSend("global", n);

        // "(" makes the start exclusive, so only the two entries added after the last one seen
        // come back.
        List<StreamEntry> entries = redis.xrange(STREAM, "(" + before, "+");
        assertEquals(2, entries.size());
        // The test expects the field to hold the raw protobuf bytes; ISO-8859-1 maps each byte to
        // one char, so the comparison is byte for byte.
        String expected = new String(n.toByteArray(), StandardCharsets.ISO_8859_1);
        for (StreamEntry entry : entries) {
            assertEquals(expected, entry.getFields().get("proto"));
            // Each entry carries the proto field and nothing else.
            assertEquals(1, entry.getFields().size());
        }
    }

    @Test
    void theStreamSizeFromTheIAMServerTrimsTheStreamUntilUpdated() throws Exception {
        // A separate server gives this test's stream its size; the old server property is put back
        // in finally.
        IAMServerStandIn standIn = IAMServerStandIn.start(0);
        String server = System.getProperty("com.adventnet.iam.internal.server");
        System.setProperty("com.adventnet.iam.internal.server", standIn.getURL());
        String small = "agent_small_stream";
        // Deletes any leftover stream so the length counts only this run's entries.
        redis.del(small);
        try {
            for (int i = 0; i < 250; i++) {
                DefaultStreamProducer.constructAndSend(small, notification("trim"));
            }
            long length = redis.xlen(small);
            // The stand-in sizes it to 50; Redis trims approximately, by whole nodes (100 entries each by default).
            assertTrue(length >= 50 && length < 200, "length " + length);
            // With the limit raised to 1000, all 250 further sends must stay, so the length grows
            // by at least 250.
            DefaultStreamProducer.updateMaxStreamSize(small, 1000);
            for (int i = 0; i < 250; i++) {
                DefaultStreamProducer.constructAndSend(small, notification("trim"));
            }
            assertTrue(redis.xlen(small) >= length + 250, "length " + redis.xlen(small));
        } finally {
            redis.del(small);
            // Removes the cached producer for this stream so no later test reuses it.
            DefaultStreamProducer.removeProducer(small);
            standIn.stop();
            if (server != null) {
                System.setProperty("com.adventnet.iam.internal.server", server);
            }
        }
    }

    @Test
    void unreachableRedisDoesNotThrowAndStillCounts() throws Exception {
        int closedPort;
        // Binding and then closing a socket gives a port with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String port = System.getProperty("redis.port");
        // Producers are cleared before and after the port change, so none made for one port is
        // used with the other.
        DefaultStreamProducer.clearProducers();
        System.setProperty("redis.port", String.valueOf(closedPort));
        try {
            long before = RedisStats.getNotificationCount("global", "redisDown");
            assertDoesNotThrow(() -> DefaultStreamProducer.constructAndSend("global", notification("redisDown")));
            // The failed send still adds exactly one to the count for this stream and method.
            assertEquals(before + 1, RedisStats.getNotificationCount("global", "redisDown"));
        } finally {
            DefaultStreamProducer.clearProducers();
            // Puts redis.port back as it was, clearing it if it was unset before.
            if (port == null) {
                System.clearProperty("redis.port");
            } else {
                System.setProperty("redis.port", port);
            }
        }
    }
}
