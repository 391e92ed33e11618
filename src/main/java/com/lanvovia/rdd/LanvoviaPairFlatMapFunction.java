package com.lanvovia.rdd;

import java.io.Serializable;

import scala.Tuple2;

/**
 * Gives any number of key-value pairs for one input. Serializable, since Spark ships it to executors.
 */
@FunctionalInterface
public interface LanvoviaPairFlatMapFunction<T, K, V> extends Serializable {

	Iterable<Tuple2<K, V>> call(T t) throws Exception;
}
