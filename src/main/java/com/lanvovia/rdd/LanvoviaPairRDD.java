package com.lanvovia.rdd;

import java.util.Iterator;

import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;

import scala.Tuple2;

public class LanvoviaPairRDD {
	
	/**
	 * This method is used to apply the lambda expression on each partition in PairRDD
	 * 
	 * @param pairRdd: Input RDD
	 * @param fmf: Lambda expression
	 * @return Pair RDD
	 */
	public static <K1, V1, K2, V2> JavaPairRDD<K2, V2> mapPartitionsToPair(JavaPairRDD<K1, V1> pairRdd,
			LanvoviaPairFlatMapFunction<Iterator<Tuple2<K1, V1>>, K2, V2> fmf) {
		// The lambda captures fmf, so fmf is serialized with the closure and shipped to executors
		// and must itself be serializable. Nothing runs until a Spark action is called.
		return pairRdd
				.mapPartitionsToPair(items -> fmf.call(items));
	}
	
	/**
	 * This method is used to apply the lambda expression on each partition in PairRDD
	 * 
	 * @param pairRdd: Input RDD
	 * @param fmf: Lambda expression
	 * @return RDD
	 */
	public static <K1, V1, V2> JavaRDD<V2> mapPartitions(JavaPairRDD<K1, V1> pairRdd,
			LanvoviaFlatMapFunction<Iterator<Tuple2<K1, V1>>, V2> fmf) {
		// fmf sees the whole key-value tuples, but the result is a plain RDD of its outputs.
		return pairRdd
				.mapPartitions(items -> fmf.call(items));
	}
	
	/**
	 * This method is used to apply the lambda expression on each pair element in PairRDD
	 * 
	 * @param pairRdd: Input RDD
	 * @param fmf: Lambda expression
	 * @return Pair RDD
	 */
	public static <K1, V1, K2, V2> JavaPairRDD<K2, V2> flatMapToPair(JavaPairRDD<K1, V1> pairRdd,
			LanvoviaPairFlatMapFunction<Tuple2<K1, V1>, K2, V2> fmf) {
		// fmf is called once per pair rather than once per partition iterator.
		return pairRdd
				.flatMapToPair(pair -> fmf.call(pair));
	}

}
