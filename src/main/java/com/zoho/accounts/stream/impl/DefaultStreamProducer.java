/*
 * Keeps one producer per lowercase stream name in a shared static map, and sends protobuf
 * notifications through those producers. Every access to the map goes through synchronized static
 * methods, so creating, resizing and removing producers do not interleave. constructAndSend
 * reaches a producer through getInstance, which builds and starts one on first use with the size
 * limit looked up by getMaxSize.
 */
package com.zoho.accounts.stream.impl;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.notification.IAMStreamProducer;
import com.zoho.resource.RedisMessageProto;
import com.zoho.resource.redis.RedisStats;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultStreamProducer extends IAMStreamProducer {
	
	/**
	 * Keyed by the lowercased name, so "Global" and "global" share one producer; it is guarded by
	 * the class lock that the synchronized methods hold.
	 */
	private static Map<String , DefaultStreamProducer> producerMap = new HashMap<String , DefaultStreamProducer>();

	private static final Logger LOGGER = Logger.getLogger(DefaultStreamProducer.class.getName());

	private DefaultStreamProducer(String streamName)
	{
		super(streamName);
	}
	
	private DefaultStreamProducer(String streamName , long maxLength, boolean isApprox)
	{
		super(streamName, maxLength, isApprox);
	}
	
	private static synchronized DefaultStreamProducer getInstance(String streamName)
	{
		streamName = streamName.toLowerCase();
		DefaultStreamProducer producer = producerMap.get(streamName);
		if(producer == null)
		{
			producer = new DefaultStreamProducer(streamName, getMaxSize(streamName),true);
			// The producer is started before it is cached; if startStream throws, nothing is
			// stored and the next call tries again.
			producer.startStream();
			producerMap.put(streamName, producer);
		}
		return producer;
	}
	
	public static synchronized void updateMaxStreamSize(String streamName , long maxSize)
	{
		streamName = streamName.toLowerCase();
		if(producerMap.containsKey(streamName))
		{
			// Only resizes a producer that already exists; unlike updateStreamProps, it never
			// creates one.
			producerMap.get(streamName).updateMaxLength(maxSize);
		}
	}
	
	public static synchronized void clearProducers()
	{
		producerMap.clear();
	}

	public static synchronized void removeProducer(String producerName)
	{
		producerMap.remove(producerName.toLowerCase());
	}
	

	private static long getMaxSize(String streamName)
	{
		long maxSize = 2000L; // default maxsize is 2000
		// The global stream's size comes from local configuration (10000 if unset). Other streams
		// ask the service API, and an IAMException there leaves the 2000 default.
		if("GLOBAL".equalsIgnoreCase(streamName))
		{
			maxSize = AccountsConfiguration.getConfigurationTyped("redis.streams.global.size", 10000L);
		}
		else
		{
			try
			{
				maxSize  = IAMUtil.getLong(IAMProxy._getIAMInstance().getServiceAPI().getRedisStreamConfiguration(streamName, "redis.streams.size", "2000") );
			}
			catch(IAMException e)
			{
				LOGGER.log(Level.WARNING,"Exception when gettting stream size of streamName {0}, {1}", new Object[]{streamName, e});
			}
		}
		return maxSize;
	}
		
	/**
	 * Construct and produce this message to stream
	 * @param destination - destination stream name
	 * @param proto - the notification to be produced
	 */
	public static void constructAndSend(String destination , RedisMessageProto.IAMNotification proto)
	{
		Map<String,String> msg = new HashMap<String,String>(1);
		try
		{
			// ISO-8859-1 maps each byte value 0–255 to exactly one char, so the proto bytes
			// survive being carried as a String map value.
			msg.put("proto", proto.toByteString().toString("ISO-8859-1")); 
			getInstance(destination).produceNotification(msg);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.WARNING,"Exception while producing notification", e);
		}
		// Stats are recorded even when producing failed, because the catch above swallows the
		// error.
		RedisStats.notificationStats(destination, proto.getMethod());
	}
        
        public static void updateStreamProps (String streamname,int streamsize){
		// Creates and starts the producer if it does not exist yet, then resizes it.
		getInstance(streamname).updateMaxLength(streamsize);
	}
}
