/*
 * Turns Avro binary bytes into RawMessage objects for the old Kafka Decoder interface. It uses a
 * reader built by reflection from the RawMessage class. An IOException is logged and the method
 * returns null.
 */
package com.lanvovia.kafka;

import com.lanvovia.kafkaclient.RawMessage;

import java.io.IOException;

import kafka.serializer.Decoder;
import kafka.utils.VerifiableProperties;

import org.apache.avro.io.DecoderFactory;
import org.apache.avro.reflect.ReflectDatumReader;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CustomAvroDecoder extends LanvoviaDecoder<RawMessage> implements Decoder<RawMessage> {

	private static final Logger LOGGER = LogManager.getLogger();

	public CustomAvroDecoder() {
	}

	/**
	 * Lets the decoder be built from VerifiableProperties, which are not read.
	 */
	public CustomAvroDecoder(VerifiableProperties verifiableProperties) {

	}

	private final ReflectDatumReader<RawMessage> rdr = new ReflectDatumReader<RawMessage>(RawMessage.class);

	@Override
	public RawMessage fromBytes(byte[] bytes) {

		RawMessage message = null;
		try {
			// A null reuse argument means every call yields a new RawMessage.
			message = rdr.read(null, DecoderFactory.get().binaryDecoder(bytes, null));
		} catch (IOException ex) {
			LOGGER.error(ex);
		}
		return message;
	}
}
