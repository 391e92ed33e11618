package com.lanvovia.hbaseutil.beans;

import java.util.Map;

/**
 * The offsets a consumer group starts from next on each partition of a topic, stored in one HBase
 * row.
 */
public class KafkaOffset {

	private final String rowKey;
	private final Map<Integer, Long> fromOffsets;

	/**
	 * @param rowKey consumer group and topic, as "group_topic"
	 * @param fromOffsets partition number to offset
	 */
	public KafkaOffset(String rowKey, Map<Integer, Long> fromOffsets) {
		this.rowKey = rowKey;
		this.fromOffsets = fromOffsets;
	}

	public String getRowKey() {
		return rowKey;
	}

	public Map<Integer, Long> getFromOffsets() {
		return fromOffsets;
	}
}
