package com.lanvovia.snyper.common;

import java.util.Map;

/**
 * A raw event with the attributes added to it, read with the nullable (AllowNull) reflect schema, so
 * each field may be null.
 */
public class EnrichedEventObject {

	private String rawEvent;
	private Map<String, String> attributes;

	public EnrichedEventObject() {
	}

	public EnrichedEventObject(String rawEvent, Map<String, String> attributes) {
		this.rawEvent = rawEvent;
		this.attributes = attributes;
	}
}
