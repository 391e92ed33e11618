package com.lanvovia.hbaseutil;

/**
 * Data in HBase that is not laid out as this library stores it.
 */
public class HBaseException extends Exception {

	private static final long serialVersionUID = 1L;

	public HBaseException(String message) {
		super(message);
	}
}
