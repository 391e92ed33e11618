package com.lanvovia.kafkaclient.messages;

/**
 * A message of the AEE topic, written and read with Avro reflection.
 */
public class AEEMessage {

	private String message;

	public AEEMessage() {
	}

	public AEEMessage(String message) {
		this.message = message;
	}
}
