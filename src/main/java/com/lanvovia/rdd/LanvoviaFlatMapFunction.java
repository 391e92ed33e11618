package com.lanvovia.rdd;

import java.io.Serializable;

/**
 * Gives any number of results for one input. Serializable, since Spark ships it to executors.
 */
@FunctionalInterface
public interface LanvoviaFlatMapFunction<T, R> extends Serializable {

	Iterable<R> call(T t) throws Exception;
}
