/*
 * Decodes Avro binary bytes into EnrichedEventObject for the old Kafka Decoder interface, using a
 * nullable schema from ReflectData.AllowNull. Errors are logged through log4j 1 and give null.
 */
package com.lanvovia.kafka;

import com.lanvovia.snyper.common.EnrichedEventObject;

import java.io.IOException;

import kafka.serializer.Decoder;
import kafka.utils.VerifiableProperties;

import org.apache.avro.Schema;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.reflect.ReflectData;
import org.apache.avro.reflect.ReflectDatumReader;
import org.apache.log4j.Logger;

public class EnrichedEventObjectDecoder extends LanvoviaDecoder<EnrichedEventObject> implements Decoder<EnrichedEventObject> {

    private static final Logger LOGGER = Logger.getLogger(EnrichedEventObjectDecoder.class);   

    private final ReflectData reflectData = ReflectData.AllowNull.get();
    
    private Schema schema = reflectData.getSchema(EnrichedEventObject.class);
    
    public EnrichedEventObjectDecoder(VerifiableProperties v) {
        // Field initialisers, including rdr below, run before this body, so the reader was already
        // built from the schema set at its declaration.
        schema = reflectData.getSchema(EnrichedEventObject.class);
    }

    /**
     * Initialised in textual order after reflectData and schema, so schema is already set when the
     * reader is built.
     */
    private final ReflectDatumReader<EnrichedEventObject> rdr = new ReflectDatumReader<EnrichedEventObject>(schema);
    

    @Override
    public EnrichedEventObject fromBytes(byte[] bytes) {
        EnrichedEventObject eeo = null;
        try {
            eeo = rdr.read(null, DecoderFactory.get().binaryDecoder(bytes, null));
        } catch (IOException ex) {
            LOGGER.error(ex);
        }
        return eeo;
    }
   
}
