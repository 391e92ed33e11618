/*
 * Decodes RawMessage values for the newer Kafka client Deserializer interface, reading Avro binary
 * through a reflection reader built from the RawMessage class. KafkaControlConsumer names it as
 * its value deserializer. configure and close only log, and a decoding error is logged and returns
 * null.
 */
package com.lanvovia.kafka;

import com.lanvovia.kafkaclient.RawMessage;

import java.io.IOException;
import java.util.Map;

import org.apache.avro.io.DecoderFactory;
import org.apache.avro.reflect.ReflectDatumReader;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CustomAvroDeserializer  implements Deserializer<RawMessage> {

	private static final Logger LOGGER = LogManager.getLogger();
    
	@Override
    public void configure(Map<String, ?> map, boolean bln) {
        LOGGER.debug("Custom avro deserializer initialized");
    }

	private final ReflectDatumReader<RawMessage> rdr = new ReflectDatumReader<RawMessage>(RawMessage.class);

	@Override
	public RawMessage deserialize(String topic, byte[] bytes) {
		
		RawMessage message = null;
		try {
			message = rdr.read(null, DecoderFactory.get().binaryDecoder(bytes, null));
		} catch (IOException ex) {
			LOGGER.error(ex);
		}
		return message;

	}

	@Override
	public void close() {		
		LOGGER.debug("Custom avro deserializer destructed");		        
	}

}
