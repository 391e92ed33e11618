/*
 * Runs as a thread that reads string messages from one counts topic and appends each value to a
 * queue shared with the caller. The constructor builds the consumer properties; run creates a
 * KafkaConsumer from them, subscribes, and polls in an endless loop. Records are queued in the
 * order poll returns them.
 */
package com.lanvovia.kafka;

import com.lanvovia.kafkaclient.KafkaUtil;
import com.lanvovia.snyper.config.beans.HadoopConfigBean;
import com.lanvovia.snyper.config.beans.KafkaConfigBean;

import java.util.Arrays;
import java.util.Properties;
import java.util.Queue;

import kafka.javaapi.consumer.ConsumerConnector;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IndexerCountsConsumerForSparkJob extends Thread {

	private static final Logger LOGGER = LogManager.getLogger();
	private final String countsTopic;
	/**
	 * Supplied by the caller and filled from this thread, so a reader on another thread needs a
	 * queue type that allows concurrent access.
	 */
	private final Queue<String> countsQueue;
	private final ConsumerConnector consumerConnector;
	private final Properties props=new Properties();

	public IndexerCountsConsumerForSparkJob(String countsTopic, String consumerGroup, String zookeeper, Queue<String> countsQueue,
			KafkaConfigBean kcb) {

		this.countsTopic = countsTopic;
		this.countsQueue = countsQueue;

		props.put("group.id", consumerGroup);
		props.put("zookeeper.connect", zookeeper);

		props.put("zookeeper.session.timeout.ms", "400");
		props.put("zookeeper.sync.time.ms", "200");
		props.put("auto.commit.interval.ms", "1000");
        props.put("auto.offset.reset", "latest");
		
		// Hands the group, a String deserializer for keys and values and the CLUSTER source to
		// KafkaUtil, which adds further consumer settings to props.
		KafkaUtil.addSSLPropertiesToConsumer(props, consumerGroup, kcb, StringDeserializer.class.getName(), StringDeserializer.class.getName(), HadoopConfigBean.KAFKA_SOURCE.CLUSTER);
		
		consumerConnector = null;        
	    LOGGER.info("IndexerCountsConsumer created");
	}

	@Override
	public void run() {
		LOGGER.info("CountsConsumer initializing.. " + countsTopic);
		
		
		 @SuppressWarnings("resource")
		KafkaConsumer<String, String> consumer = new KafkaConsumer<String, String>(props);
			
		 consumer.subscribe(Arrays.asList(countsTopic));	
			
				LOGGER.info("CountsConsumer  initializing");				
				
			
				while (true) 
				{
					// Waits up to 10000 ms for records; an empty batch just leads to another poll.
					ConsumerRecords<String, String> records = consumer.poll(10000);
					for (ConsumerRecord<String, String> cr : records) 
					{

					countsQueue.add(cr.value());
					}
				
			}
		
	}
	
	public Queue<String> getCountsQueue() {
		return countsQueue;
	}

	
	

	void shutdown() {
		if (consumerConnector != null) {
			consumerConnector.shutdown();
			LOGGER.info("CountsConsumer shutdown!");
		}
	}

}
