/*
 * Runs as a thread that reads RawMessage values from one control topic through
 * CustomAvroDeserializer. It queues only messages whose first pipe-separated token is in the
 * filter list. The constructor only builds properties; run creates and subscribes the consumer.
 * shutdown, from any thread, sets a flag and wakes the poll, and run then closes the consumer
 * itself.
 */
package com.lanvovia.kafka;

import com.lanvovia.kafkaclient.RawMessage;
import com.lanvovia.snyper.config.beans.HadoopConfigBean;
import com.lanvovia.snyper.config.beans.KafkaConfigBean;
import com.lanvovia.snyper.config.beans.ZookeeperConfigBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Queue;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.errors.WakeupException;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KafkaControlConsumer extends Thread {

	private static final Logger LOGGER = LogManager.getLogger();
	private final String controlTopic;
	private final Queue<RawMessage> controlQueue;
	private final List<String> filterList;
	private final Properties props=new Properties();
	/**
	 * Volatile so shutdown on another thread sees the consumer run assigned; null until run
	 * starts.
	 */
	private volatile KafkaConsumer<String,RawMessage> consumer;
	private volatile boolean closed;

	public KafkaControlConsumer(String controlTopic, String consumerGroup, String zookeeper, Queue<RawMessage> controlQueue,
			List<String> filterList, HadoopConfigBean.KAFKA_SOURCE source, KafkaConfigBean kcb) {

		this.controlTopic = controlTopic;
		this.controlQueue = controlQueue;
		this.filterList = filterList;

		props.put("group.id", consumerGroup);
		props.put("zookeeper.connect", zookeeper);

		props.put("zookeeper.session.timeout.ms", "400");
		props.put("zookeeper.sync.time.ms", "200");
		props.put("auto.commit.interval.ms", "1000");
		props.put("fetch.message.max.bytes", "10485760");
		props.put("bootstrap.servers", kcb.getBrokers());

		// A group with no committed offset starts at the topic's end, so control messages sent
		// before the first start are not read.
		props.put("auto.offset.reset","latest");  

		props.put("key.deserializer",StringDeserializer.class.getName());
		props.put("value.deserializer",CustomAvroDeserializer.class.getName());
		
	    LOGGER.info("Control consumer created - " + zookeeper);
	}

	@Override
	public void run() {
		LOGGER.info("Initializing consumer for topic {} ..", controlTopic);
		consumer = new KafkaConsumer<String,RawMessage>(props);
    	consumer.subscribe(Arrays.asList(controlTopic));
		
		while (!closed) {
			ConsumerRecords<String, RawMessage> records;
			try {
				// The short 100 ms timeout keeps the loop checking closed often.
				records=consumer.poll(100);
			} catch (WakeupException e) {
				break;
			}
			for (ConsumerRecord<String,RawMessage> cr : records) 
			{

			RawMessage rm=cr.value();
			// CustomAvroDeserializer returns null when decoding fails, so such records are
			// skipped.
			if (rm == null) {
				continue;
			}
			String message = rm.getMessage();
			
			// the first pipe-separated token is the control flag
			String[] split = message.split("\\|");
			// The pipe is escaped because split takes a regex. For example "STOP|job1" gives first
			// token "STOP", queued only if filterList holds "STOP"; a message without a pipe uses
			// the whole message as its token.
			if (filterList.contains(split[0]))
			{
				controlQueue.add(rm);
				LOGGER.debug("Control flag added to queue .." + rm);
			}
			else{
			LOGGER.debug("Control flag not added to queue .." + rm);
			}
				}
		
		}
		// Reached once the loop stops, so the consumer is closed on the thread that owns it.
		consumer.close();
	}

	/**
	 * Ends run() from any thread; run() itself then closes the consumer.
	 */
	void shutdown() {
		// Set before wakeup so a loop that misses the wakeup still stops at its next check of
		// closed.
		closed = true;
		// If run has not created the consumer yet, closed alone makes run skip the loop and close
		// the consumer right after subscribing.
		if (consumer != null) {
			consumer.wakeup();
		}
	}

	/**
	 * Manual run with an empty filter list, so nothing is queued. run() is called directly, so it
	 * blocks the main thread forever. The system properties kafka.brokers and zookeeper.servers
	 * name the hosts.
	 */
	public static void main(String... args) throws Exception {
		KafkaConfigBean kcb = new KafkaConfigBean();
		ZookeeperConfigBean zcb = new ZookeeperConfigBean();

		kcb.setBrokers(System.getProperty("kafka.brokers", "172.16.8.168:9092,172.16.8.167:9092,172.16.8.166:9092"));

		String zookeeper = System.getProperty("zookeeper.servers", "172.16.8.166:2181");
		zcb.setServers(zookeeper);

		kcb.setZookeeperConfigBean(zcb);

		kcb.setRawTopic("snypr-delta-Raw");
		kcb.setCompressionType("bzip2");
		kcb.setCountsTopic("snypr-delta-Raw");

		 kcb.setEnrichedTopic("deltaSampleResource-Enriched1");
		
		kcb.setFailedEventsFolder("/Users/exampleuser/workspace/test/fail");
		kcb.setMaxFailedEventsSizeInBytes(10000L);
		KafkaControlConsumer kc = new KafkaControlConsumer("delta-control", "wee", zookeeper,
				new LinkedList<>(), new ArrayList<>(), HadoopConfigBean.KAFKA_SOURCE.CONSOLE, kcb);
		kc.run();
	}

}
