package com.lanvovia.snyper.config.beans;

public class ZookeeperConfigBean {

	/**
	 * Comma separated '<HOST>:<PORT>' of the ZooKeeper servers.
	 */
	private String servers;

	public void setServers(String servers) {
		this.servers = servers;
	}
}
