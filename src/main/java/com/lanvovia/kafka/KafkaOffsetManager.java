/*
 * Works out the per-partition offsets a consumer group should start from on one topic. It combines
 * broker lookups through LanvoviaSimpleConsumerUtil with offsets kept through KafkaOffsetDAO under
 * the key group_topic. findOffsets picks largest, smallest or stored offsets, and stored ones are
 * kept only if they cover every broker partition at or above its smallest offset. saveOffsets
 * writes offsets back under the same key.
 */
package com.lanvovia.kafka;

import com.lanvovia.hbaseutil.HBaseException;
import com.lanvovia.hbaseutil.beans.KafkaOffset;
import com.lanvovia.hbaseutil.dao.KafkaOffsetDAO;
import com.lanvovia.snyper.config.beans.HadoopConfigBean;
import com.lanvovia.snyper.config.beans.KafkaConfigBean;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kafka.common.TopicAndPartition;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KafkaOffsetManager {

	private static final Logger LOGGER = LogManager.getLogger();
	private final KafkaOffsetDAO offsetDAO;
	private final String consumerGroupId;
	private final String topic;
	private KafkaConfigBean kcb;
	private final LanvoviaSimpleConsumerUtil lanvoviaSimpleConsumerUtil;

	/**
	 * Prints the latest and then the earliest offset of each partition. No DAO is passed, so only
	 * broker lookups run. The system property kafka.brokers names the brokers.
	 */
	public static void main(String[] args) 
	{

		KafkaOffsetManager manager = new KafkaOffsetManager(null,"qweqwe1",
				"Test-Sample-Enriched-5", System.getProperty("kafka.brokers", "10.0.3.142:9092,10.0.3.143:9092,kafka-node3.example:9092"));

		Map<TopicAndPartition, Long> largestOffsets = manager.getLargestOffsets();
		largestOffsets.entrySet().forEach(entry -> System.out.println(entry.getKey().toString() + ":" + entry.getValue()));

		Map<TopicAndPartition, Long> smallestOffsets = manager.getSmallestOffsets();
		smallestOffsets.entrySet().forEach(entry -> System.out.println(entry.getKey().toString() + ":" + entry.getValue()));


	}
       
	/**
	 * kcb must be non-null, since its broker list is read.
	 */
	public KafkaOffsetManager(KafkaConfigBean kcb, KafkaOffsetDAO offsetDAO, String consumerGroupId, String topic, HadoopConfigBean.KAFKA_SOURCE source) {
		this.offsetDAO = offsetDAO;
		this.kcb=kcb;
		// With a null DAO only the largest and smallest paths of findOffsets work, since
		// stored-offset reads and saveOffsets call the DAO directly.
		if (offsetDAO != null) {
			try {
				offsetDAO.createTable();
			} catch (IOException | HBaseException ex) {
				LOGGER.error(ex);
			}
		}
		this.consumerGroupId = consumerGroupId;
		this.topic = topic;
	lanvoviaSimpleConsumerUtil = new LanvoviaSimpleConsumerUtil(topic, kcb.getBrokers());
		lanvoviaSimpleConsumerUtil.initializePartitions();
	}

	/**
	 * Takes the broker list directly, with no config bean, as main does.
	 */
	public KafkaOffsetManager( KafkaOffsetDAO offsetDAO, String consumerGroupId, String topic, String brokerList) 
	{
		

		this.offsetDAO = offsetDAO;
		if (offsetDAO != null){
			try {
				offsetDAO.createTable();
			} catch (IOException | HBaseException ex) {
				LOGGER.error(ex);
			}
		}
		
		this.consumerGroupId = consumerGroupId;
		this.topic = topic;
		lanvoviaSimpleConsumerUtil = new LanvoviaSimpleConsumerUtil(topic, brokerList);
		lanvoviaSimpleConsumerUtil.initializePartitions();
	}

	private Map<TopicAndPartition, Long> getSmallestOffsets() {
		return lanvoviaSimpleConsumerUtil.getSmallestOffsets();
	}

	/**
	 * Returns null when the DAO throws, because the exception is only logged and offsetsMap is
	 * never assigned.
	 */
	private Map<TopicAndPartition, Long> getStoredOffsets() {
		Map<TopicAndPartition, Long> offsetsMap = null;
		try {
			offsetDAO.createTable();
			KafkaOffset storedOffset = offsetDAO.read(consumerGroupId + "_" + topic);
			LOGGER.info("Auto offset reset not provided. Retrieving stored offset info");
			if (storedOffset != null) {
				LOGGER.info("Saved offsets found for consumergroupid " + consumerGroupId + " topic " + topic);

				Map<Integer, Long> savedOffsets = storedOffset.getFromOffsets();
				Map<TopicAndPartition, Long> savedOffsetsMap = new HashMap<>();

				savedOffsets.entrySet().forEach(entry -> {
					savedOffsetsMap.put(new TopicAndPartition(topic, entry.getKey()), entry.getValue());
				});

				savedOffsetsMap.entrySet().forEach(entry -> LOGGER
						.info(entry.getKey().topic() + ":" + entry.getKey().partition() + ":" + entry.getValue()));

				offsetsMap = getSmallestOffsets();
				LOGGER.info("Comparing the stored offsets with smallest available offsets for validity");

				// stored offsets are invalid if a partition is missing or already below the smallest available offset
				boolean invalid = false;

				// Example: smallest {p0:100, p1:50} with stored {p0:120, p1:40} fails on p1 (50 >
				// 40) and returns smallest offsets; stored {p0:120, p1:50} passes. Stored
				// partitions the broker map lacks are not checked.
				for (Map.Entry<TopicAndPartition, Long> t : offsetsMap.entrySet()) {
					TopicAndPartition key = t.getKey();
					Long value = savedOffsetsMap.get(key);
					if (value == null) {
						invalid = true;
						break;
					}
					if (t.getValue() > value) {
						invalid = true;
						break;
					}
				}

				if (!invalid) {
					LOGGER.info("Stored offsets are still valid");
					offsetsMap = savedOffsetsMap;
				} else {
					LOGGER.info("Stored offsets are not valid. Defaulting to smallest available offsets");
				}
			} else {
				LOGGER.info("No saved offsets found for consumergroupid " + consumerGroupId + " topic " + topic);
				LOGGER.info("Getting smallest available offsets for topic " + topic);

				offsetsMap = getSmallestOffsets();
			}
		} catch (HBaseException | IOException ex) {
			LOGGER.error(ex);
		}
		return offsetsMap;
	}

	/**
	 * Keys are partition numbers; an IOException is only logged, so callers can't tell that the
	 * save failed.
	 */
	public void saveOffsets(Map<Integer, Long> offsetsMap) {
		LOGGER.debug("Saving offsets to hbase");
		try {
			offsetDAO.insert(new KafkaOffset(consumerGroupId + "_" + topic, offsetsMap));
		} catch (IOException ex) {
			LOGGER.error(ex);
		}
	}

	/**
	 * Example: "largest" and "smallest" go to broker lookups, while null or any other string reads
	 * stored offsets. Matching is case-sensitive, so "LARGEST" also reads stored offsets.
	 */
	public Map<TopicAndPartition, Long> findOffsets(String offsetReset) {
		Map<TopicAndPartition, Long> fromOffset = null;
		if (offsetReset != null) {
			switch (offsetReset) {
			case "largest":
				LOGGER.info("Starting from largest available offset");
				return getLargestOffsets();
			case "smallest":
				LOGGER.info("Starting from smallest available offset");
				return getSmallestOffsets();
			default:
				fromOffset = getStoredOffsets();
				break;
			}
		} else {
			fromOffset = getStoredOffsets();
		}
		return fromOffset;

	}

	public Map<TopicAndPartition, Long> getLargestOffsets() {
		return lanvoviaSimpleConsumerUtil.getLargestOffsets();
	}
	
	/**
	 * True when each off1 partition has an off2 value at least as large; empty off1 gives true.
	 * off2 must hold every off1 key, since a missing entry unboxes null.
	 */
	public boolean isValid(Map<TopicAndPartition, Long> off1, Map<TopicAndPartition, Long> off2) {
		return off1.entrySet().stream().allMatch(t -> off2.get(t.getKey()) >= t.getValue());
	}

	/**
	 * Example: off1 {p0:5, p1:7} and off2 {p0:5, p1:8} gives true; empty off1 gives false. off2
	 * needs every off1 key.
	 */
	public boolean isDataAvailable(Map<TopicAndPartition, Long> off1, Map<TopicAndPartition, Long> off2) {
		return off1.entrySet().stream().anyMatch(t -> off2.get(t.getKey()) > t.getValue());
	}


	public String getTopic() {
		return topic;
	}



}
