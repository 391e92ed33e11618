/*
 * Checks each Kafka decoder by writing an object with Avro reflection, decoding the bytes and
 * writing the result again: identical bytes show every field came back. Each decoder must also
 * give null rather than throw for a one-byte truncated input, and the default decoder must hand
 * back its input unchanged. write is public so that LocalServers builds its test messages with it.
 */
package com.lanvovia.kafka;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanvovia.kafkaclient.RawMessage;
import com.lanvovia.kafkaclient.beans.CountStats;
import com.lanvovia.kafkaclient.messages.AEEMessage;
import com.lanvovia.snyper.common.EnrichedEventObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;

import kafka.serializer.Decoder;

import org.apache.avro.Schema;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.reflect.ReflectData;
import org.apache.avro.reflect.ReflectDatumWriter;
import org.junit.Test;

/**
 * Each decoder reads back what Avro reflection wrote; the decoded object, written again, gives the same
 * bytes.
 */
public class DecodersTest {

	/** Opens a one-character string, or a union's second branch, and ends there. */
	private static final byte[] TRUNCATED = { 2 };

	/**
	 * The binary encoder buffers its output, so flush must run before toByteArray, or the array
	 * may come back short.
	 */
	public static byte[] write(Schema schema, Object value) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(out, null);
		new ReflectDatumWriter<Object>(schema).write(value, encoder);
		encoder.flush();
		return out.toByteArray();
	}

	private static <T> void assertRoundTrip(Decoder<T> decoder, Schema schema, T value) throws IOException {
		byte[] bytes = write(schema, value);
		// Compares bytes rather than objects, since these beans define no equals; a field lost in
		// decoding changes the second encoding.
		assertArrayEquals(bytes, write(schema, decoder.fromBytes(bytes)));
		assertNull(decoder.fromBytes(TRUNCATED));
	}

	@Test
	public void rawMessageDecoders() throws IOException {
		Schema schema = ReflectData.get().getSchema(RawMessage.class);
		assertRoundTrip(new RawMessageDecoder(null), schema, new RawMessage("STOP|job1"));
		assertRoundTrip(new CustomAvroDecoder(null), schema, new RawMessage("START|job2"));
		assertEquals("STOP|job1", new RawMessageDecoder(null).fromBytes(write(schema, new RawMessage("STOP|job1"))).getMessage());
	}

	@Test
	public void aeeMessageDecoder() throws IOException {
		assertRoundTrip(new AEEMessageDecoder(null), ReflectData.get().getSchema(AEEMessage.class), new AEEMessage("alert"));
	}

	@Test
	public void allowNullDecodersTakeNullFields() throws IOException {
		ReflectData allowNull = ReflectData.AllowNull.get();
		assertRoundTrip(new CustomCountStatsDecoder(null), allowNull.getSchema(CountStats.class), new CountStats("events", 42L));
		// The AllowNull schema makes each field a union with null, so null fields must round-trip
		// too.
		assertRoundTrip(new CustomCountStatsDecoder(null), allowNull.getSchema(CountStats.class), new CountStats("events", null));
		assertRoundTrip(new EnrichedEventObjectDecoder(null), allowNull.getSchema(EnrichedEventObject.class),
				new EnrichedEventObject("login ok", Collections.singletonMap("user", "ann")));
		assertRoundTrip(new EnrichedEventObjectDecoder(null), allowNull.getSchema(EnrichedEventObject.class),
				new EnrichedEventObject(null, null));
	}

	@Test
	public void avroDeserializerForTheNewConsumer() throws IOException {
		CustomAvroDeserializer deserializer = new CustomAvroDeserializer();
		byte[] bytes = write(ReflectData.get().getSchema(RawMessage.class), new RawMessage("STOP|job1"));
		assertEquals("STOP|job1", deserializer.deserialize("control", bytes).getMessage());
		// The deserializer also takes a topic name, and gives null on the same truncated bytes.
		assertNull(deserializer.deserialize("control", TRUNCATED));
	}

	@Test
	public void defaultDecoderHandsBackTheBytes() {
		// assertSame, not equals: the very same array comes back.
		assertSame(TRUNCATED, new CustomDefaultDecoder(null).fromBytes(TRUNCATED));
	}
}
