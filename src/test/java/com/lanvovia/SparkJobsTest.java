/*
 * Runs the RDD, pair-RDD and DataFrame helpers on one local Spark context shared by all tests,
 * then streams a fresh topic through the direct stream with offsets kept in HBase. The streaming
 * test wraps the shared context and stops only the streaming part, so stopSpark can still stop the
 * context. Batches hand their messages and end offsets to static collections on the driver, which
 * the test compares with what was sent.
 */
package com.lanvovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanvovia.hbaseutil.dao.KafkaOffsetDAO;
import com.lanvovia.kafka.CustomDefaultDecoder;
import com.lanvovia.kafka.KafkaOffsetManager;
import com.lanvovia.kafka.RawMessageDecoder;
import com.lanvovia.kafkaclient.RawMessage;
import com.lanvovia.rdd.LanvoviaPairRDD;
import com.lanvovia.rdd.LanvoviaRDD;
import com.lanvovia.spark.dstream.LanvoviaJavaInputDStream;
import com.lanvovia.spark.sql.LanvoviaDataFrame;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.streaming.Durations;
import org.apache.spark.streaming.api.java.JavaDStream;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import scala.Tuple2;

/**
 * The Spark helpers in local mode, and the direct stream against the local broker and HBase.
 */
public class SparkJobsTest {

	private static JavaSparkContext jsc;

	/** What the stream's batches hand to foreachRDD, kept on the driver. */
	private static final Queue<String> READ = new ConcurrentLinkedQueue<>();
	/**
	 * Partition number to the offset a batch ended at, as getOffSetMap gives it. With two messages
	 * on partition 0 and one on partition 1 it must end as 0 to 2 and 1 to 1.
	 */
	private static final Map<Integer, Long> BATCH_END = new HashMap<>();

	@BeforeClass
	public static void startSpark() {
		jsc = new JavaSparkContext(new SparkConf().setMaster("local[2]").setAppName("test").set("spark.ui.enabled", "false"));
	}

	@AfterClass
	public static void stopSpark() {
		jsc.stop();
	}

	private static <T> List<T> sorted(JavaRDD<T> rdd) {
		List<T> list = new ArrayList<>(rdd.collect());
		// A null comparator sorts by natural order, so the elements must be Comparable, and the
		// checks no longer depend on partition order.
		list.sort(null);
		return list;
	}

	private static <T> List<T> list(Iterator<T> items) {
		List<T> list = new ArrayList<>();
		items.forEachRemaining(list::add);
		return list;
	}

	@Test
	public void rdd() {
		JavaRDD<String> words = jsc.parallelize(Arrays.asList("a b", "c"), 2);
		// Two elements over two partitions put one line in each, so counting each partition's
		// items gives 1 and 1.
		assertEquals(Arrays.asList(1, 1), sorted(LanvoviaRDD.mapPartitions(words, items -> Collections.singletonList(list(items).size()))));
		assertEquals(Arrays.asList("a", "b", "c"), sorted(LanvoviaRDD.flatMap(words, line -> Arrays.asList(line.split(" ")))));
		JavaPairRDD<String, Integer> lengths = LanvoviaRDD.flatMapToPair(words, line -> Collections.singletonList(new Tuple2<>(line, line.length())));
		assertEquals(Arrays.asList(new Tuple2<>("a b", 3), new Tuple2<>("c", 1)), lengths.collect());
		assertEquals(Arrays.asList("a b", "c"), sorted(LanvoviaRDD.mapPartitions(lengths, items -> Collections.singletonList(list(items).get(0)._1()))));
		JavaPairRDD<Integer, String> partitions = LanvoviaRDD.mapPartitionsToPair(words, items -> {
			List<String> lines = list(items);
			return Collections.singletonList(new Tuple2<>(lines.size(), lines.get(0)));
		});
		assertEquals(Arrays.asList(new Tuple2<>(1, "a b"), new Tuple2<>(1, "c")), partitions.collect());
	}

	@Test
	public void pairRdd() {
		JavaPairRDD<String, Integer> pairs = jsc.parallelizePairs(Arrays.asList(new Tuple2<>("a", 1), new Tuple2<>("b", 2)), 1);
		JavaPairRDD<Integer, String> swapped = LanvoviaPairRDD.mapPartitionsToPair(pairs, items -> {
			List<Tuple2<Integer, String>> out = new ArrayList<>();
			items.forEachRemaining(t -> out.add(t.swap()));
			return out;
		});
		assertEquals(Arrays.asList(new Tuple2<>(1, "a"), new Tuple2<>(2, "b")), swapped.collect());
		// One partition holds both pairs, so a single count of 2.
		assertEquals(Arrays.asList(2), LanvoviaPairRDD.mapPartitions(pairs, items -> Collections.singletonList(list(items).size())).collect());
		// nCopies repeats each pair as many times as its value: a once, b twice.
		JavaPairRDD<String, Integer> repeated = LanvoviaPairRDD.flatMapToPair(pairs, pair -> Collections.nCopies(pair._2(), pair));
		assertEquals(Arrays.asList(new Tuple2<>("a", 1), new Tuple2<>("b", 2), new Tuple2<>("b", 2)), repeated.collect());
	}

	@Test
	public void dataFrame() throws Exception {
		SQLContext sql = new SQLContext(jsc);
		LanvoviaDataFrame people = new LanvoviaDataFrame(sql.read().json(jsc.parallelize(Arrays.asList(
				"{\"name\":\"ann\",\"age\":30}", "{\"name\":\"bob\",\"age\":20}"))));
		assertEquals(2, people.count());
		// Spark infers a JSON schema with its fields sorted by name, so age comes before name.
		assertEquals(Arrays.asList("{\"age\":30,\"name\":\"ann\"}"), people.filter("age > 25").toJSON().collect());
		assertEquals(Arrays.asList("{\"name\":\"ann\"}", "{\"name\":\"bob\"}"), people.drop("age").toJSON().collect());
		// Column 0 is age because of that sorted schema, and JSON integers come back as long.
		assertEquals(Arrays.asList(30L, 20L), people.toJavaRDD().map(row -> row.getLong(0)).collect());

		people.registerTempTable("people");
		assertEquals("bob", sql.sql("SELECT name FROM people WHERE age < 25").first().getString(0));

		String dir = Files.createTempDirectory("frame").resolve("json").toString();
		people.writeFormat("json").save(dir);
		// Both sides are sorted, so only the rows, not their order, must match.
		assertEquals(sorted(people.toJSON()), sorted(new LanvoviaDataFrame(sql.read().json(dir)).toJSON()));

		// select returns the same wrapper, and from here people holds only the name column, as the
		// next check shows.
		assertSame(people, people.select("name", new String[0]));
		assertEquals(Arrays.asList("{\"name\":\"ann\"}", "{\"name\":\"bob\"}"), people.toJSON().collect());
	}

	@Test
	public void directStreamFromStoredOffsets() throws Exception {
		// A fresh topic, so no other run's messages or stored offsets mix in, since the stored row
		// is keyed by group and topic.
		String topic = LocalServers.newTopic("stream");
		LocalServers.send(topic, 0, LocalServers.raw("p0-a"), LocalServers.raw("p0-b"));
		LocalServers.send(topic, 1, LocalServers.raw("p1-a"));
		String group = "stream-group";
		try (KafkaOffsetDAO dao = new KafkaOffsetDAO(LocalServers.hbaseConfiguration())) {
			KafkaOffsetManager manager = new KafkaOffsetManager(dao, group, topic, LocalServers.BROKERS);
			JavaStreamingContext ssc = new JavaStreamingContext(jsc, Durations.milliseconds(500));
			LanvoviaJavaInputDStream stream = new LanvoviaJavaInputDStream();
			JavaDStream<String> messages = stream.createDirectStream(ssc, topic, byte[].class, RawMessage.class,
					CustomDefaultDecoder.class, RawMessageDecoder.class, String.class,
					Collections.singletonMap("metadata.broker.list", LocalServers.BROKERS), manager, null,
					message -> message.message().getMessage());
			stream.foreachRDD(messages, rdd -> {
				READ.addAll(rdd.collect());
				// Only non-empty batches record their end offsets.
				if (!rdd.isEmpty()) {
					BATCH_END.putAll(LanvoviaRDD.getOffSetMap(rdd));
				}
				stream.saveOffsets(manager);
			});
			ssc.start();
			// Polls up to 60 times, 500 ms apart, about 30 seconds, until all three messages are
			// read.
			for (int i = 0; i < 60 && READ.size() < 3; i++) {
				Thread.sleep(500);
			}
			// Stops streaming without stopping jsc, which stopSpark still needs, and without
			// waiting for queued batches.
			ssc.stop(false, false);

			List<String> read = new ArrayList<>(READ);
			read.sort(null);
			assertEquals(Arrays.asList("p0-a", "p0-b", "p1-a"), read);
			Map<Integer, Long> ends = new HashMap<>();
			ends.put(0, 2L);
			ends.put(1, 1L);
			assertEquals(ends, BATCH_END);
			// A new manager with a null setting reads back what was saved in HBase: 2 and 1, one
			// past the last message of each partition.
			assertEquals(LocalServers.offsets(topic, 2, 1), new KafkaOffsetManager(dao, group, topic, LocalServers.BROKERS).findOffsets(null));
		}
	}
}
