package com.lanvovia.rdd;

import java.io.Serializable;

/**
 * Consumes one input, such as each RDD of a stream. Serializable, since it travels inside Spark
 * closures.
 */
@FunctionalInterface
public interface LanvoviaVoidFunction<T> extends Serializable {

	void call(T t) throws Exception;
}
