/*
 * Passes Kafka message bytes through unchanged, returning the same array it was given.
 */
package com.lanvovia.kafka;

import kafka.serializer.Decoder;
import kafka.utils.VerifiableProperties;

public class CustomDefaultDecoder extends LanvoviaDecoder<byte[]> implements Decoder<byte[]> {
	
	@Override
	public byte[] fromBytes(byte[] bytes) {
		return bytes;
	}

	public CustomDefaultDecoder(VerifiableProperties v){
	}
}
