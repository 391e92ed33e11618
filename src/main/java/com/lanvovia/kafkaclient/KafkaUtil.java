package com.lanvovia.kafkaclient;

import com.lanvovia.snyper.config.beans.HadoopConfigBean;
import com.lanvovia.snyper.config.beans.KafkaConfigBean;

import java.util.Properties;

public class KafkaUtil {

	/**
	 * Completes the properties of a KafkaConsumer: brokers, group and deserializers, and SSL when the
	 * bean names a truststore.
	 */
	public static void addSSLPropertiesToConsumer(Properties props, String consumerGroup, KafkaConfigBean kcb,
			String keyDeserializer, String valueDeserializer, HadoopConfigBean.KAFKA_SOURCE source) {
		props.put("bootstrap.servers", kcb.getBrokers());
		props.put("group.id", consumerGroup);
		props.put("key.deserializer", keyDeserializer);
		props.put("value.deserializer", valueDeserializer);
		if (kcb.getSslTruststoreLocation() != null) {
			props.put("security.protocol", "SSL");
			props.put("ssl.truststore.location", kcb.getSslTruststoreLocation());
			props.put("ssl.truststore.password", kcb.getSslTruststorePassword());
		}
	}
}
