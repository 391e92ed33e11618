package com.lanvovia.spark.dstream;

import com.lanvovia.kafka.KafkaOffsetManager;
import com.lanvovia.kafka.LanvoviaDecoder;
import com.lanvovia.rdd.LanvoviaVoidFunction;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import kafka.message.MessageAndMetadata;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.streaming.api.java.JavaDStream;
import org.apache.spark.streaming.api.java.JavaInputDStream;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.apache.spark.streaming.kafka.HasOffsetRanges;
import org.apache.spark.streaming.kafka.KafkaUtils;
import org.apache.spark.streaming.kafka.OffsetRange;

public class LanvoviaJavaInputDStream{

	static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Holds one entry per non-empty batch, oldest first; offer and poll need no extra locking, so
	 * they may run on different threads.
	 */
	private final Queue<List<OffsetRange>> offsetRangesQueue = new ConcurrentLinkedQueue<>();
	
	/**
	 * Saves the oldest queued batch of offset ranges, if any.
	 * 
	 * @param offsetHelper 	KafkaOffsetManager {@link KafkaOffsetManager}
	 */
	public void saveOffsets(KafkaOffsetManager offsetHelper) {
		// Keyed by partition number only, so a later range for the same partition number
		// overwrites an earlier one.
		Map<Integer, Long> offsetsMap = new HashMap<>();
		List<OffsetRange> offsets = offsetRangesQueue.poll();

		// Nothing queued means nothing is saved and the manager is not called.
		if(offsets == null) return;

		// untilOffset is exclusive, i.e. the next offset to read: a range 100 to 150 stores 150.
		offsets.forEach((offset) -> offsetsMap.put(offset.partition(), offset.untilOffset()));
		offsetHelper.saveOffsets(offsetsMap);
		LOGGER.debug("OFFSETS SAVED TO HBASE! {} # {}", offsetsMap, offsetRangesQueue.size());
	}
	
	/**
	 * 
	 * @param jsc				JavaStreamingContext {@link JavaStreamingContext}
	 * @param topic				Lanvovia data source topic name.
	 * @param keyClass			Class<K>
	 * @param valueClass		Class<V>
	 * @param keyDecoderClass	Class<KD extends LanvoviaDecoder<K>>
	 * @param valueDecoderClass	Class<VD extends LanvoviaDecoder<V>>
	 * @param recordClass		Class<R>
	 * @param params			Map<String, Object>
	 * @param manager			KafkaOffsetManager {@link KafkaOffsetManager}
	 * @param offsetReset		String
	 * @param messageHandler	Function<MessageAndMetadata<K, V>, R>
	 * @return					stream whose non-empty batches queue their offset ranges
	 */
	public <K, V, KD extends LanvoviaDecoder<K>, VD extends LanvoviaDecoder<V>, R> JavaDStream<R> createDirectStream(
			JavaStreamingContext jsc,
			String topic,
			Class<K> keyClass,
			Class<V> valueClass,
			Class<KD> keyDecoderClass,
			Class<VD> valueDecoderClass,
			Class<R> recordClass,
			Map<String, Object> params,
			KafkaOffsetManager  manager, 
			String offsetReset,
			Function<MessageAndMetadata<K, V>, R> messageHandler) {
		
		Map<String, String> kafkaParams = new HashMap<>();
		// Kafka params must be strings; a null value makes toString throw.
		params.forEach((k,v)->kafkaParams.put(k, v.toString()));
		
		JavaInputDStream<R> directStream = KafkaUtils.<K, V, KD ,VD, R>
			createDirectStream(jsc,
                               keyClass, valueClass, keyDecoderClass,  valueDecoderClass, recordClass,
                               kafkaParams, 
                               manager.findOffsets(offsetReset),
                               messageHandler);
		
		// Queue the offset ranges of every non-empty batch so they can be saved later
		return directStream.transform(
				rdd ->{
					// Empty batches queue nothing, so each saveOffsets call matches one batch that
					// had data.
					if(!rdd.isEmpty()){
						// This cast works only because transform gets the stream's own Kafka RDD;
						// after any other transformation the offsets are gone.
						OffsetRange[] offsets = ((HasOffsetRanges) rdd.rdd()).offsetRanges();						
						offsetRangesQueue.offer(Arrays.asList(offsets));
						LOGGER.trace("Offsets added to queue .. # {}" , offsetRangesQueue.size());
					} 
					return rdd;
				});
	}	
	
	/**
	 * 
	 * @param directStream 	JavaDStream<U>
	 * @param sf			LanvoviaVoidFunction<JavaRDD<U>>
	 */
	public <U, R> void foreachRDD(JavaDStream<U> directStream, LanvoviaVoidFunction<JavaRDD<U>> sf){
		// This foreachRDD form takes a Function returning Void, so the lambda must return null.
		directStream.foreachRDD(rdd -> 
			{
				sf.call(rdd);
				return null;
			});	
	}
	
	/**
	 * 
	 * @param directStream 	JavaInputDStream<U>
	 * @param sf			LanvoviaVoidFunction<JavaRDD<U>>
	 */
	public <U, R> void foreachRDD(JavaInputDStream<U> directStream, LanvoviaVoidFunction<JavaRDD<U>> sf){
		directStream.foreachRDD(rdd -> 
				{
					sf.call(rdd);
					return null;
				});	
	}
	
}
