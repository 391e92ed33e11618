/*
 * Holds a job's Kafka settings as a mutable bean filled through setters. Only the brokers and the
 * SSL truststore location and password can be read back, and those three are what
 * KafkaUtil.addSSLPropertiesToConsumer reads, adding the SSL properties only when the location is
 * not null.
 */
package com.lanvovia.snyper.config.beans;

/**
 * Kafka settings of a job. The SSL truststore is left unset for a plaintext cluster.
 */
public class KafkaConfigBean {

	/**
	 * Comma separated '<BROKER NAME>:<PORT NO>'.
	 */
	private String brokers;
	private ZookeeperConfigBean zookeeperConfigBean;
	private String rawTopic;
	private String compressionType;
	private String countsTopic;
	private String enrichedTopic;
	private String failedEventsFolder;
	/**
	 * A primitive long, so it is 0 until set.
	 */
	private long maxFailedEventsSizeInBytes;
	/**
	 * Null by default, and a null value keeps a consumer on plaintext, since
	 * addSSLPropertiesToConsumer checks only this field before setting security.protocol to SSL.
	 */
	private String sslTruststoreLocation;
	private String sslTruststorePassword;

	public String getBrokers() {
		return brokers;
	}

	public void setBrokers(String brokers) {
		this.brokers = brokers;
	}

	public void setZookeeperConfigBean(ZookeeperConfigBean zookeeperConfigBean) {
		this.zookeeperConfigBean = zookeeperConfigBean;
	}

	public void setRawTopic(String rawTopic) {
		this.rawTopic = rawTopic;
	}

	public void setCompressionType(String compressionType) {
		this.compressionType = compressionType;
	}

	public void setCountsTopic(String countsTopic) {
		this.countsTopic = countsTopic;
	}

	public void setEnrichedTopic(String enrichedTopic) {
		this.enrichedTopic = enrichedTopic;
	}

	public void setFailedEventsFolder(String failedEventsFolder) {
		this.failedEventsFolder = failedEventsFolder;
	}

	public void setMaxFailedEventsSizeInBytes(long maxFailedEventsSizeInBytes) {
		this.maxFailedEventsSizeInBytes = maxFailedEventsSizeInBytes;
	}

	public String getSslTruststoreLocation() {
		return sslTruststoreLocation;
	}

	public void setSslTruststoreLocation(String sslTruststoreLocation) {
		this.sslTruststoreLocation = sslTruststoreLocation;
	}

	public String getSslTruststorePassword() {
		return sslTruststorePassword;
	}

	public void setSslTruststorePassword(String sslTruststorePassword) {
		this.sslTruststorePassword = sslTruststorePassword;
	}
}
