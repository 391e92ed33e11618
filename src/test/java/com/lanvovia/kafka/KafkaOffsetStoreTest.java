/*
 * Saves start offsets through the manager into the local HBase for a topic holding three and two
 * messages, and reads them back. Each manager gets a random group, so every case has its own row
 * and no saved offsets carry over between cases or runs.
 */
package com.lanvovia.kafka;

import static org.junit.Assert.assertEquals;

import com.lanvovia.LocalServers;
import com.lanvovia.hbaseutil.dao.KafkaOffsetDAO;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kafka.common.TopicAndPartition;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Start offsets stored in the local HBase, for a topic on the local broker whose earliest offsets are 0.
 */
public class KafkaOffsetStoreTest {

	private static String topic;

	private static KafkaOffsetDAO dao;

	@BeforeClass
	public static void setUp() throws Exception {
		topic = LocalServers.filledTopic("stored");
		dao = new KafkaOffsetDAO(LocalServers.hbaseConfiguration());
	}

	@AfterClass
	public static void tearDown() throws Exception {
		dao.close();
	}

	private static KafkaOffsetManager manager() {
		return new KafkaOffsetManager(dao, "group-" + UUID.randomUUID(), topic, LocalServers.BROKERS);
	}

	private static Map<Integer, Long> saved(long partition0, long partition1) {
		Map<Integer, Long> offsets = new HashMap<>();
		offsets.put(0, partition0);
		offsets.put(1, partition1);
		return offsets;
	}

	private static Map<TopicAndPartition, Long> offsets(long partition0, long partition1) {
		return LocalServers.offsets(topic, partition0, partition1);
	}

	@Test
	public void savedOffsetsComeBack() {
		KafkaOffsetManager manager = manager();
		manager.saveOffsets(saved(2, 1));
		assertEquals(offsets(2, 1), manager.findOffsets(null));
	}

	@Test
	public void earliestOffsetsWhenSavedOnesAreBelowMissingOrAbsent() {
		KafkaOffsetManager below = manager();
		// Partition 1 at -1 is below its earliest offset 0, and the result is the earliest offsets
		// of both partitions, 0 and 0, not only of the bad one.
		below.saveOffsets(saved(2, -1));
		assertEquals(offsets(0, 0), below.findOffsets(null));

		KafkaOffsetManager missing = manager();
		// With only partition 0 saved, the missing partition also gives the earliest offsets for
		// both, even when findOffsets is given "stored".
		missing.saveOffsets(Collections.singletonMap(0, 2L));
		assertEquals(offsets(0, 0), missing.findOffsets("stored"));

		// A new group with no row at all also starts from the earliest offsets.
		assertEquals(offsets(0, 0), manager().findOffsets(null));
	}
}
