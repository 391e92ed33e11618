/*
 * Decodes Avro binary bytes into RawMessage for the old Kafka Decoder interface, with a reader
 * built by reflection from the RawMessage class. Errors are logged and give null. Unlike
 * CustomAvroDecoder, it can only be built from VerifiableProperties, which it ignores.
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

public class RawMessageDecoder extends LanvoviaDecoder<RawMessage> implements Decoder<RawMessage> {

	private static final Logger LOGGER = LogManager.getLogger();

	public RawMessageDecoder(VerifiableProperties verifiableProperties) {

	}

	private final ReflectDatumReader<RawMessage> rdr = new ReflectDatumReader<RawMessage>(RawMessage.class);

	@Override
	public RawMessage fromBytes(byte[] bytes) {

		RawMessage message = null;
		try {
			message = rdr.read(null, DecoderFactory.get().binaryDecoder(bytes, null));
		} catch (IOException ex) {
			LOGGER.error(ex);
		}
		return message;
	}
}
