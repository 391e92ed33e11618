/*
 * Decodes Avro binary bytes into CountStats for the old Kafka Decoder interface. Its schema comes
 * from ReflectData.AllowNull, which makes fields nullable, so the bytes must follow that nullable
 * schema. An IOException is logged and gives null.
 */
package com.lanvovia.kafka;

import com.lanvovia.kafkaclient.beans.CountStats;

import java.io.IOException;

import kafka.serializer.Decoder;
import kafka.utils.VerifiableProperties;

import org.apache.avro.io.DecoderFactory;
import org.apache.avro.reflect.ReflectData;
import org.apache.avro.reflect.ReflectDatumReader;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CustomCountStatsDecoder extends LanvoviaDecoder<CountStats>
		   implements Decoder<CountStats> {

	private static final Logger LOGGER = LogManager.getLogger();

	public CustomCountStatsDecoder() {
	}

	public CustomCountStatsDecoder(VerifiableProperties verifiableProperties) {

	}

	/**
	 * The reader uses this one schema as both writer and reader schema.
	 */
	private final ReflectDatumReader<CountStats> rdr = new ReflectDatumReader<CountStats>(ReflectData.AllowNull.get().getSchema(CountStats.class));

	@Override
	public CountStats fromBytes(byte[] bytes) {

		CountStats message = null;
		try {
			message = rdr.read(null, DecoderFactory.get().binaryDecoder(bytes, null));
		} catch (IOException ex) {
			LOGGER.error(ex);
		}
		return message;
	}
	


}
