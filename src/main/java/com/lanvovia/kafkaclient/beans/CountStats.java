package com.lanvovia.kafkaclient.beans;

/**
 * A count for one name, read with the nullable (AllowNull) reflect schema, so each field may be null.
 */
public class CountStats {

	private String name;
	private Long count;

	public CountStats() {
	}

	public CountStats(String name, Long count) {
		this.name = name;
		this.count = count;
	}
}
