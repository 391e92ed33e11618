package com.lanvovia.snyper.config.beans;

public class HadoopConfigBean {

	/**
	 * Where a Kafka client reads from.
	 */
	public enum KAFKA_SOURCE {
		CLUSTER, CONSOLE
	}
}
