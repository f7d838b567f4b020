package com.zoho.accounts.notification;

import com.adventnet.iam.IAMProxy;

import java.util.Map;
import java.util.logging.Logger;

import redis.clients.jedis.JedisPooled;
import redis.clients.jedis.params.XAddParams;

/**
 * Writes notifications to one Redis stream with XADD, trimming it to a maximum length
 * (approximately when asked). Host and port come from the settings {@code redis.host} and
 * {@code redis.port} (localhost:6379 by default), read when the stream is started.
 */
public class IAMStreamProducer {

    private static final Logger LOGGER = Logger.getLogger(IAMStreamProducer.class.getName());

    private final String streamName;
    private final boolean isApprox;
    private volatile long maxLength;
    private volatile JedisPooled jedis;

    public IAMStreamProducer(String streamName) {
        this(streamName, 0L, true);
    }

    /**
     * @param maxLength the stream's maximum length; 0 or less means no trimming
     */
    public IAMStreamProducer(String streamName, long maxLength, boolean isApprox) {
        this.streamName = streamName;
        this.maxLength = maxLength;
        this.isApprox = isApprox;
    }

    /** Opens the connection pool to Redis. Connections are made on the first write. */
    public void startStream() {
        String host = IAMProxy.getProperty("redis.host", "localhost");
        int port = Integer.parseInt(IAMProxy.getProperty("redis.port", "6379"));
        jedis = new JedisPooled(host, port);
        LOGGER.fine(() -> "Stream " + streamName + " on " + host + ":" + port + ", max length " + maxLength);
    }

    public void produceNotification(Map<String, String> message) {
        XAddParams params = XAddParams.xAddParams();
        long max = maxLength;
        if (max > 0) {
            params.maxLen(max);
            if (isApprox) {
                params.approximateTrimming();
            }
        }
        jedis.xadd(streamName, params, message);
    }

    /** Takes effect on the next write. */
    public void updateMaxLength(long maxLength) {
        this.maxLength = maxLength;
    }
}
