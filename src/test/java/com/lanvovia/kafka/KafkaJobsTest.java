/*
 * Runs the Kafka consumers, the broker-offset utility, the offset manager and the SSL property
 * helper against the local broker. fillTopic makes one shared topic with three messages on
 * partition 0 and two on partition 1, so the largest offsets are 3 and 2 and the smallest 0 and 0;
 * the consumer tests each use a fresh topic instead. Consumer threads are started through
 * sendUntil, which keeps sending until the consumer's queue shows the values.
 */
package com.lanvovia.kafka;

import static com.lanvovia.LocalServers.BROKERS;
import static com.lanvovia.LocalServers.ZOOKEEPER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvovia.LocalServers;
import com.lanvovia.kafkaclient.KafkaUtil;
import com.lanvovia.kafkaclient.RawMessage;
import com.lanvovia.snyper.config.beans.HadoopConfigBean;
import com.lanvovia.snyper.config.beans.KafkaConfigBean;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kafka.common.TopicAndPartition;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Kafka jobs against the broker on 127.0.0.1:9092.
 */
public class KafkaJobsTest {

	/** Three messages on partition 0 and two on partition 1. */
	private static String filled;

	private static KafkaConfigBean kcb;

	@BeforeClass
	public static void fillTopic() throws Exception {
		filled = LocalServers.filledTopic("offsets");
		kcb = new KafkaConfigBean();
		kcb.setBrokers(BROKERS);
	}

	/**
	 * Starts the consumer on a topic that already exists. It starts reading at the end of the topic once it
	 * has joined it, so each round of values is sent until the queue shows that it read them.
	 */
	private static void sendUntil(Thread consumer, String topic, BooleanSupplier done, byte[]... round) throws Exception {
		// Sending one message first makes the topic exist before the consumer starts.
		LocalServers.send(topic, 0, LocalServers.raw("SKIPPED"));
		// Daemon, so a consumer that never ends cannot keep the JVM alive after the tests.
		consumer.setDaemon(true);
		consumer.start();
		// Up to 60 rounds, a second apart; the caller asserts afterwards, so a timeout fails there
		// rather than here.
		for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
			LocalServers.send(topic, 0, round);
			Thread.sleep(1000);
		}
	}

	@Test
	public void controlConsumerQueuesOnlyFilteredFlags() throws Exception {
		String topic = LocalServers.newTopic("control");
		Queue<RawMessage> queue = new ConcurrentLinkedQueue<>();
		KafkaControlConsumer consumer = new KafkaControlConsumer(topic, "control-group", ZOOKEEPER, queue,
				Arrays.asList("STOP"), HadoopConfigBean.KAFKA_SOURCE.CLUSTER, kcb);
		Supplier<List<String>> messages = () -> queue.stream().map(RawMessage::getMessage).collect(Collectors.toList());
		List<String> stops = Arrays.asList("STOP|job1", "STOP");
		sendUntil(consumer, topic, () -> messages.get().containsAll(stops),
				new byte[0], LocalServers.raw("STOP|job1"), LocalServers.raw("START|job2"), LocalServers.raw("STOP"));
		assertTrue(messages.get().containsAll(stops));
		assertFalse(messages.get().contains("START|job2"));
		consumer.shutdown();
		// join waits at most 10 seconds, after which shutdown must have ended the thread.
		consumer.join(10000);
		assertFalse(consumer.isAlive());
	}

	@Test(timeout = 60000)
	public void controlConsumerShutDownBeforeItRunsEnds() {
		KafkaControlConsumer consumer = new KafkaControlConsumer(LocalServers.newTopic("control"), "control-group", ZOOKEEPER,
				new ConcurrentLinkedQueue<>(), Arrays.asList("STOP"), HadoopConfigBean.KAFKA_SOURCE.CLUSTER, kcb);
		// shutdown comes before run, so run on this thread must return, and the 60-second timeout
		// fails the test if it does not.
		consumer.shutdown();
		consumer.run();
	}

	@Test
	public void countsConsumerCopiesValues() throws Exception {
		String topic = LocalServers.newTopic("counts");
		Queue<String> queue = new ConcurrentLinkedQueue<>();
		IndexerCountsConsumerForSparkJob consumer = new IndexerCountsConsumerForSparkJob(topic, "counts-group", ZOOKEEPER,
				queue, kcb);
		// Plain UTF-8 bytes, not Avro, and the queue must hold them as the strings 7 and 9, in
		// that order.
		sendUntil(consumer, topic, () -> queue.size() >= 2, "7".getBytes(StandardCharsets.UTF_8), "9".getBytes(StandardCharsets.UTF_8));
		assertEquals(Arrays.asList("7", "9"), queue.stream().limit(2).collect(Collectors.toList()));
	}

	@Test
	public void brokerOffsetsOfEachPartition() {
		LanvoviaSimpleConsumerUtil util = new LanvoviaSimpleConsumerUtil(filled, BROKERS);
		util.initializePartitions();
		// The largest offsets are one past the last message, 3 and 2, and the smallest are 0 and
		// 0.
		assertEquals(offsets(3, 2), util.getLargestOffsets());
		assertEquals(offsets(0, 0), util.getSmallestOffsets());
	}

	@Test
	public void managerFindsBrokerOffsets() {
		// Built from the config bean with no DAO; largest and smallest pick which end of each
		// partition is returned.
		KafkaOffsetManager manager = new KafkaOffsetManager(kcb, null, "group", filled, HadoopConfigBean.KAFKA_SOURCE.CLUSTER);
		assertEquals(offsets(3, 2), manager.findOffsets("largest"));
		assertEquals(offsets(0, 0), manager.findOffsets("smallest"));
	}

	@Test
	public void validityAndAvailabilityOfOffsets() {
		KafkaOffsetManager manager = new KafkaOffsetManager(null, "group", filled, BROKERS);
		// Against 3 and 2, the maps 3 and 4 are valid but 2 and 4 are not, since partition 0 would
		// fall below 3.
		assertTrue(manager.isValid(offsets(3, 2), offsets(3, 4)));
		assertFalse(manager.isValid(offsets(3, 2), offsets(2, 4)));
		// Data is available when a partition of the second map lies past the first, here 4 against
		// 2; equal maps give none.
		assertTrue(manager.isDataAvailable(offsets(3, 2), offsets(3, 4)));
		assertFalse(manager.isDataAvailable(offsets(3, 2), offsets(3, 2)));
	}

	@Test
	public void sslOnlyWhenTheBeanNamesATruststore() {
		Properties plain = new Properties();
		KafkaUtil.addSSLPropertiesToConsumer(plain, "g", kcb, "k", "v", HadoopConfigBean.KAFKA_SOURCE.CLUSTER);
		assertEquals(BROKERS, plain.get("bootstrap.servers"));
		assertFalse(plain.containsKey("security.protocol"));
		KafkaConfigBean ssl = new KafkaConfigBean();
		ssl.setBrokers(BROKERS);
		ssl.setSslTruststoreLocation("/etc/truststore.jks");
		// Any non-null location switches on SSL; the path and password are only passed through as
		// properties.
		ssl.setSslTruststorePassword("secret");
		Properties props = new Properties();
		KafkaUtil.addSSLPropertiesToConsumer(props, "g", ssl, "k", "v", HadoopConfigBean.KAFKA_SOURCE.CLUSTER);
		assertEquals("SSL", props.get("security.protocol"));
		assertEquals("/etc/truststore.jks", props.get("ssl.truststore.location"));
	}

	/**
	 * Offsets for partitions 0 and 1 of the shared filled topic.
	 */
	private static Map<TopicAndPartition, Long> offsets(long partition0, long partition1) {
		return LocalServers.offsets(filled, partition0, partition1);
	}
}
