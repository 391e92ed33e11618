package com.lanvovia.kafka;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kafka.api.PartitionOffsetRequestInfo;
import kafka.common.TopicAndPartition;
import kafka.javaapi.OffsetRequest;
import kafka.javaapi.OffsetResponse;
import kafka.javaapi.PartitionMetadata;
import kafka.javaapi.TopicMetadata;
import kafka.javaapi.TopicMetadataRequest;
import kafka.javaapi.TopicMetadataResponse;
import kafka.javaapi.consumer.SimpleConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This utility provides the methods for fetching the Topic Information for a
 * given Topic and a List-Of-Brokers. This utility uses Kafka's SimpleConsumer
 * API. You can not start a already running Kafka Consumer using this utility.
 * It's used for fetching Meta-Data and the Offsets/Partitions information of a
 * Topic.
 */
public class LanvoviaSimpleConsumerUtil {

	private final static Logger LOGGER = LogManager.getLogger();

	private final static String COLON = ":";
	private final static String COMMA = ",";

	private final String topic;
	private final List<String> seedBrokers;
	private final int port;

	/**
	 * Stays null until initializePartitions succeeds. getLargestOffsets and getSmallestOffsets
	 * read it, so calling them first throws NullPointerException.
	 */
	private List<Integer> partitionList;

	/**
	 * 
	 * @param topic
	 *            Topic Name
	 * @param brokerList
	 *            String representation of Comma separated
	 *            '<BROKER NAME>:<PORT NO>'
	 */
	public LanvoviaSimpleConsumerUtil(String topic, String brokerList) {
		this.topic = topic;
		// Only the host part of each entry is kept. Every seed is later contacted on the single
		// port below.
		this.seedBrokers = Stream.of(brokerList.split(COMMA)).map(s -> s.split(COLON)[0])
				.collect(Collectors.toCollection(ArrayList::new));
		// The port comes from the first entry alone, e.g. "b1:9092,b2:9093" gives hosts [b1, b2],
		// both on port 9092. A first entry without ":" throws ArrayIndexOutOfBoundsException, and
		// a non-numeric port throws NumberFormatException.
		this.port = Integer.parseInt(Stream.of(brokerList.split(COMMA)).findFirst().get().split(COLON)[1]);
	}

	/**
	 * This method fetches the Latest/Earliest offset for a Topic/Parition
	 * depending on the whichTime Value
	 * 
	 * @param consumer
	 *            SimpleConsumer to use for fetching the Offset
	 * @param topic
	 *            Topic Name
	 * @param partition
	 *            The Partition Number
	 * @param whichTime
	 *            Latest/Earliest
	 * @param clientName
	 *            Kafka Client Name
	 * @return Key---Topic And Partition, Value--- Latest/Earliest Offset
	 */
	private SimpleEntry<TopicAndPartition, Long> getLastOffset(SimpleConsumer consumer, String topic, int partition,
			long whichTime, String clientName) {
		TopicAndPartition topicAndPartition = new TopicAndPartition(topic, partition);
		// One-entry request asking for at most one offset before whichTime for this partition.
		Map<TopicAndPartition, PartitionOffsetRequestInfo> requestInfo = Stream
				.of(new SimpleEntry<TopicAndPartition, PartitionOffsetRequestInfo>(topicAndPartition,
						new PartitionOffsetRequestInfo(whichTime, 1)))
				.collect(Collectors.toMap(SimpleEntry::getKey, SimpleEntry::getValue));
		OffsetRequest request = new OffsetRequest(requestInfo, kafka.api.OffsetRequest.CurrentVersion(), clientName);
		OffsetResponse response = consumer.getOffsetsBefore(request);

		if (response.hasError()) {
			LOGGER.error(
					"Error fetching data Offset Data the Broker. Reason: " + response.errorCode(topic, partition));
			// A broker error yields offset 0 rather than null, so the partition still appears in
			// the result maps with 0.
			return new SimpleEntry<TopicAndPartition, Long>(topicAndPartition, 0L);
		}
		long[] offsets = response.offsets(topic, partition);
		// With maxNumOffsets of 1, the first element is the only offset requested.
		return new SimpleEntry<TopicAndPartition, Long>(topicAndPartition, offsets[0]);
	}

	/**
	 * Find the leader for particular Partition of a Topic
	 * 
	 * @param partition
	 *            Partition Number for which the Topic Meta-Data needs to be
	 *            fetched
	 * @return PartitionMetadata
	 * @see PartitionMetadata
	 */
	private PartitionMetadata findLeaderForPartition(int partition) {

		// Seeds are tried in list order. A failing broker is logged and skipped, and the first
		// response listing the partition ends the search. Returns null if no seed lists it.
		for (String seed : seedBrokers) {
			SimpleConsumer consumer = null;
			try {
				// 100000 ms socket timeout and 64 KB buffer for the lookup connection.
				consumer = new SimpleConsumer(seed, port, 100000, 64 * 1024, "leaderLookup");
				List<String> topics = Collections.singletonList(this.topic);
				TopicMetadataRequest req = new TopicMetadataRequest(topics);
				TopicMetadataResponse resp = consumer.send(req);

				List<TopicMetadata> metaData = resp.topicsMetadata();
				for (TopicMetadata item : metaData) {
					for (PartitionMetadata part : item.partitionsMetadata()) {
						if (part.partitionId() == partition) {
							return part;
						}
					}
				}
			} catch (Exception e) {
				LOGGER.error("Error communicating with Broker [" + seed + "] to find Leader for [" + topic + ", "
						+ partition + "] Reason: " + e);
			} finally {
				// Also runs on the early return above, so every lookup connection is closed.
				if (consumer != null)
					consumer.close();
			}
		}
		return null;

	}

	/**
	 * Fetches the Topic and Partition Information for a given Partition. Fetches
	 * Respective Latest/Earliest offsets depending on the 'time' argument.
	 * 
	 * @param partition
	 *            Number of Partition you want Meta-Data about.
	 * @param time
	 *            Latest/Earliest
	 * @return Key---Topic And Partition, Value--- Latest/Earliest Offset
	 */
	private SimpleEntry<TopicAndPartition, Long> getLastOffsetForPartition(int partition, long time) {
		PartitionMetadata metadata = findLeaderForPartition(partition);

		// Callers filter out this null, so such a partition is simply absent from the offset maps.
		if (metadata == null) {
			LOGGER.error("Can't find metadata for Topic and Partition. Exiting");
			return null;
		}
		if (metadata.leader() == null) {
			LOGGER.error("Can't find Leader for Topic and Partition. Exiting");
			return null;
		}
		// Only the leader's host is used. It is contacted on the constructor port, not on the
		// leader's own port.
		String leadBroker = metadata.leader().host();
		// E.g. topic "t" and partition 3 give "Client_t_3".
		String clientName = "Client_" + topic + "_" + partition;

		SimpleConsumer consumer = new SimpleConsumer(leadBroker, port, 100000, 64 * 1024, clientName);
		try {
			return getLastOffset(consumer, topic, partition, time, clientName);
		} finally {
			consumer.close();
		}
	}

	/**
	 * Gives the Largest offset for all the Partitions for a given Topic
	 * 
	 * @return Key---Topic And Partition, Value--- Latest Offset for each Partition
	 *         for a Topic
	 */
	public Map<TopicAndPartition, Long> getLargestOffsets() {
		long time = kafka.api.OffsetRequest.LatestTime();

		// Partitions are handled one after another, each with a fresh metadata lookup and a fresh
		// leader connection.
		return partitionList.stream().map(partition -> {
			return getLastOffsetForPartition(partition, time);
		}).filter(p -> p != null).collect(Collectors.toMap(SimpleEntry::getKey, SimpleEntry::getValue));
	}

	/**
	 * Gives the Smallest offset for all the Partitions for a given Topic
	 * 
	 * @return Key---Topic And Partition, Value--- Earliest Offset for each
	 *         Partition a Topic
	 */
	public Map<TopicAndPartition, Long> getSmallestOffsets() {
		long time = kafka.api.OffsetRequest.EarliestTime();

		return partitionList.stream().map(partition -> {
			return getLastOffsetForPartition(partition, time);
		}).filter(p -> p != null).collect(Collectors.toMap(SimpleEntry::getKey, SimpleEntry::getValue));
	}
	
	/**
	 * This method should be called at the beginning so that partition list can be
	 * updated for each respective class level method
	 */
	public void initializePartitions() {
		// The first seed that answers sets the list, and later seeds are not contacted. If every
		// seed fails, the list keeps its previous value, which is null on the first call.
		for (String seed : seedBrokers) {
			SimpleConsumer consumer = null;
			try {
				consumer = new SimpleConsumer(seed, this.port, 20000, 128 * 1024, "partitionLookup");
				TopicMetadataRequest req = new TopicMetadataRequest(Collections.singletonList(topic));

				TopicMetadataResponse resp = consumer.send(req);
				// An unknown topic, or one with no partitions, leaves an empty list, so both
				// offset maps come back empty.
				this.partitionList = resp.topicsMetadata().stream().flatMap(e -> e.partitionsMetadata().stream())
						.map(e -> e.partitionId()).collect(Collectors.toCollection(ArrayList::new));
				return;
			} catch (Exception e) {
				LOGGER.error(e);
			} finally {
				if (consumer != null)
					consumer.close();
			}
		}

	}

	public static void main(String[] args) {
		// The system property kafka.brokers names the brokers.
		String brokerList = System.getProperty("kafka.brokers", "broker1.example:9092,broker2.example:9092,broker3.example:9092");
		String topic = "SU-Raw-Aug10";

		LanvoviaSimpleConsumerUtil lanvoviaSimpleConsumerUtil = new LanvoviaSimpleConsumerUtil(topic, brokerList);
		// Must run before the offset getters, which read the partition list it fills.
		lanvoviaSimpleConsumerUtil.initializePartitions();
		Map<TopicAndPartition, Long> largestOffsets = lanvoviaSimpleConsumerUtil.getLargestOffsets();
		largestOffsets.entrySet().forEach(s -> System.out.println(s.getKey().toString() + ":" + s.getValue()));

		Map<TopicAndPartition, Long> smallestOffsets = lanvoviaSimpleConsumerUtil.getSmallestOffsets();
		smallestOffsets.entrySet().forEach(s -> System.out.println(s.getKey().toString() + ":" + s.getValue()));

	}

}
