/*
 * Turns Avro binary bytes into AEEMessage objects for the old Kafka Decoder interface. It uses a
 * reflection-based reader built from the AEEMessage class. A decoding failure is logged and gives
 * null, so callers must handle a null result.
 */
package com.lanvovia.kafka;

import com.lanvovia.kafkaclient.messages.AEEMessage;

import java.io.IOException;

import kafka.serializer.Decoder;
import kafka.utils.VerifiableProperties;

import org.apache.avro.io.DecoderFactory;
import org.apache.avro.reflect.ReflectDatumReader;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AEEMessageDecoder extends LanvoviaDecoder<AEEMessage> implements Decoder<AEEMessage> {

	private static final Logger LOGGER = LogManager.getLogger();

	public AEEMessageDecoder() {
	}

	/**
	 * Lets the decoder be built from VerifiableProperties; the properties are ignored.
	 */
	public AEEMessageDecoder(VerifiableProperties verifiableProperties) {

	}

	private final ReflectDatumReader<AEEMessage> rdr = new ReflectDatumReader<AEEMessage>(AEEMessage.class);

	@Override
	public AEEMessage fromBytes(byte[] bytes) {

		AEEMessage message = null;
		try {
			// A null reuse argument makes the reader build a new AEEMessage on every call.
			message = rdr.read(null, DecoderFactory.get().binaryDecoder(bytes, null));
		} catch (IOException ex) {
			LOGGER.error(ex);
		}
		return message;
	}

}
