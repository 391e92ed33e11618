package com.lanvovia.kafkaclient;

/**
 * One raw text message as it travels through Kafka, written and read with Avro reflection.
 */
public class RawMessage {

	private String message;

	public RawMessage() {
	}

	public RawMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return message;
	}
}
