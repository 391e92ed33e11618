/*
 * Common abstract base that the decoders here extend; it adds nothing to the Decoder interface.
 */
package com.lanvovia.kafka;

import kafka.serializer.Decoder;

public abstract class LanvoviaDecoder<T> implements Decoder<T> {
 
}
