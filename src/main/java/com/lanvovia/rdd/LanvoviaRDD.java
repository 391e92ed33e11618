package com.lanvovia.rdd;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.streaming.kafka.HasOffsetRanges;
import org.apache.spark.streaming.kafka.OffsetRange;

import scala.Tuple2;

public class LanvoviaRDD {

	/**
	 * This method is used to apply the lambda expression on each partition in RDD
	 * 
	 * @param rdd: Input RDD
	 * @param fmf: Lambda expression
	 * @return RDD
	 */
	public static <R, U> JavaRDD<R> mapPartitions(JavaRDD<U> rdd, LanvoviaFlatMapFunction<Iterator<U>, R> fmf) {
		// fmf is captured and shipped to executors, so it must be serializable. Evaluation is lazy
		// until an action.
		return rdd.mapPartitions(items -> fmf.call(items));
	}

	/**
	 * This method is used to apply the lambda expression on each partition in PairRDD
	 * 
	 * @param rdd: Input RDD
	 * @param fmf: Lambda expression
	 * @return RDD
	 */
	public static <R, K, V> JavaRDD<R> mapPartitions(JavaPairRDD<K, V> rdd,
			LanvoviaFlatMapFunction<Iterator<Tuple2<K, V>>, R> fmf) {
		return rdd.mapPartitions(items -> fmf.call(items));
	}

	/**
	 * This method is used to apply the lambda expression on each row in RDD
	 * 
	 * @param rdd: Input RDD
	 * @param fmf: Lambda expression
	 * @return RDD
	 */
	public static <R, U> JavaRDD<R> flatMap(JavaRDD<U> rdd, LanvoviaFlatMapFunction<U, R> fmf) {
		// fmf is invoked per element, whereas mapPartitions calls it once per partition iterator.
		return rdd.flatMap(f -> fmf.call(f));
	}

	/**
	 * This method is used to apply the lambda expression on each row in RDD to
	 * write to PairRDD
	 * 
	 * @param rdd: Input RDD
	 * @param fmf: Lambda expression
	 * @return Pair RDD
	 */
	public static <U, K, V> JavaPairRDD<K, V> flatMapToPair(JavaRDD<U> rdd,
			LanvoviaFlatMapFunction<U, Tuple2<K, V>> fmf) {
		// The Tuple2 elements fmf yields become the key-value pairs of the result.
		return rdd.flatMapToPair(f -> fmf.call(f));
	}

	/**
	 * This method is used to apply the lambda expression on each partition in RDD to
	 * write to PairRDD
	 * 
	 * @param rdd: Input RDD
	 * @param fmf: Lambda expression
	 * @return Pair RDD
	 */
	public static <U, K, V> JavaPairRDD<K, V> mapPartitionsToPair(JavaRDD<U> rdd,
			LanvoviaFlatMapFunction<Iterator<U>, Tuple2<K, V>> fmf) {
		return rdd.mapPartitionsToPair(items -> fmf.call(items));
	}

	/**
	 * Method used to get Offset Map for every partition of a RDD
	 * @param rdd
	 * @return <Partition No. , Offset>
	 */
	public static <U> Map<Integer, Long> getOffSetMap(JavaRDD<U> rdd) {

		// The cast holds only for an RDD produced directly by the Kafka direct stream. After any
		// transformation, the RDD no longer implements HasOffsetRanges, and this throws
		// ClassCastException.
		OffsetRange[] offsets = ((HasOffsetRanges) rdd.rdd()).offsetRanges();
		Map<Integer, Long> offsetsMap = new HashMap<>();
		// Keyed by partition number only, so ranges of different topics with the same partition
		// overwrite each other and the last wins: (a, 0, until 100) then (b, 0, until 50) gives
		// {0=50}.
		for (OffsetRange offset : offsets) {
			// untilOffset is exclusive, i.e. the next offset to read for that partition.
			offsetsMap.put(offset.partition(), offset.untilOffset());
		}

		return offsetsMap;
	}

}
