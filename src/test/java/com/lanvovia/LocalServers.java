package com.lanvovia;

import com.lanvovia.kafka.DecodersTest;
import com.lanvovia.kafkaclient.RawMessage;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import kafka.common.TopicAndPartition;

import org.apache.avro.reflect.ReflectData;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.ByteArraySerializer;

/**
 * The servers that scripts/servers.sh starts on this machine, and a producer to fill their topics.
 */
public class LocalServers {

	public static final String BROKERS = "127.0.0.1:9092";
	public static final String ZOOKEEPER = "127.0.0.1:2181";

	/** A topic name that no other test has used; the broker creates it with two partitions. */
	public static String newTopic(String name) {
		return name + "-" + UUID.randomUUID();
	}

	/** A new topic with three messages on partition 0 and two on partition 1, so earliest 0 and latest 3 and 2. */
	public static String filledTopic(String name) throws Exception {
		String topic = newTopic(name);
		byte[] m = "m".getBytes(StandardCharsets.UTF_8);
		send(topic, 0, m, m, m);
		send(topic, 1, m, m);
		return topic;
	}

	public static Map<TopicAndPartition, Long> offsets(String topic, long partition0, long partition1) {
		Map<TopicAndPartition, Long> offsets = new HashMap<>();
		offsets.put(new TopicAndPartition(topic, 0), partition0);
		offsets.put(new TopicAndPartition(topic, 1), partition1);
		return offsets;
	}

	public static Configuration hbaseConfiguration() {
		Configuration conf = HBaseConfiguration.create();
		conf.set("hbase.zookeeper.quorum", "127.0.0.1");
		conf.set("hbase.zookeeper.property.clientPort", "2182");
		return conf;
	}

	/** A RawMessage as Avro reflection writes it. */
	public static byte[] raw(String message) throws Exception {
		return DecodersTest.write(ReflectData.get().getSchema(RawMessage.class), new RawMessage(message));
	}

	/** Sends each value to the partition given, and waits until the broker has them all. */
	public static void send(String topic, int partition, byte[]... values) throws Exception {
		Properties props = new Properties();
		props.put("bootstrap.servers", BROKERS);
		props.put("key.serializer", ByteArraySerializer.class.getName());
		props.put("value.serializer", ByteArraySerializer.class.getName());
		try (KafkaProducer<byte[], byte[]> producer = new KafkaProducer<>(props)) {
			for (byte[] value : values) {
				producer.send(new ProducerRecord<byte[], byte[]>(topic, partition, null, value)).get();
			}
		}
	}
}
