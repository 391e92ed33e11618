package com.lanvovia.example;

import com.lanvovia.hbaseutil.dao.KafkaOffsetDAO;
import com.lanvovia.kafka.CustomDefaultDecoder;
import com.lanvovia.kafka.KafkaOffsetManager;
import com.lanvovia.rdd.LanvoviaRDD;
import com.lanvovia.spark.dstream.LanvoviaJavaInputDStream;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.spark.SparkConf;
import org.apache.spark.streaming.Durations;
import org.apache.spark.streaming.api.java.JavaDStream;
import org.apache.spark.streaming.api.java.JavaStreamingContext;

/**
 * Reads a topic of text messages from where the group stopped last time (from its start the first
 * time), prints each message, and stores the offsets of each batch in HBase. Runs for ten seconds.
 * Arguments: topic and consumer group. The system property kafka.brokers names the brokers, and
 * hbase.zookeeper.quorum with hbase.zookeeper.property.clientPort the HBase ZooKeeper.
 */
public class StreamExample {

	@SuppressWarnings("UseOfSystemOutOrSystemErr")
	public static void main(String[] args) throws Exception {
		String topic = args[0];
		String brokers = System.getProperty("kafka.brokers", "127.0.0.1:9092");
		Configuration conf = HBaseConfiguration.create();
		conf.set("hbase.zookeeper.quorum", System.getProperty("hbase.zookeeper.quorum", "127.0.0.1"));
		conf.set("hbase.zookeeper.property.clientPort", System.getProperty("hbase.zookeeper.property.clientPort", "2182"));

		try (KafkaOffsetDAO dao = new KafkaOffsetDAO(conf)) {
			KafkaOffsetManager manager = new KafkaOffsetManager(dao, args[1], topic, brokers);
			JavaStreamingContext ssc = new JavaStreamingContext(
					new SparkConf().setMaster("local[2]").setAppName("StreamExample").set("spark.ui.enabled", "false"),
					Durations.seconds(1));
			LanvoviaJavaInputDStream stream = new LanvoviaJavaInputDStream();
			JavaDStream<byte[]> messages = stream.createDirectStream(ssc, topic, byte[].class, byte[].class,
					CustomDefaultDecoder.class, CustomDefaultDecoder.class, byte[].class,
					Collections.singletonMap("metadata.broker.list", brokers), manager, null, message -> message.message());
			stream.foreachRDD(messages, rdd -> {
				LanvoviaRDD.flatMap(rdd, bytes -> Arrays.asList(new String(bytes, StandardCharsets.UTF_8)))
						.collect().forEach(message -> System.out.println("read: " + message));
				stream.saveOffsets(manager);
			});
			ssc.start();
			ssc.awaitTerminationOrTimeout(10000);
			ssc.stop(true, false);
		}
	}
}
