package com.lanvovia.hbaseutil.dao;

import com.lanvovia.hbaseutil.HBaseException;
import com.lanvovia.hbaseutil.beans.KafkaOffset;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Kafka offsets in the HBase table kafka_offsets: one row per consumer group and topic, one column of
 * family "o" per partition, its qualifier the partition number and its value the offset as a long.
 */
public class KafkaOffsetDAO implements Closeable {

	private static final Logger LOGGER = LogManager.getLogger();
	private static final TableName TABLE = TableName.valueOf("kafka_offsets");
	private static final byte[] FAMILY = Bytes.toBytes("o");

	private final Connection connection;

	/**
	 * @param conf HBase client configuration, e.g. hbase.zookeeper.quorum and its client port
	 */
	public KafkaOffsetDAO(Configuration conf) throws IOException {
		connection = ConnectionFactory.createConnection(conf);
	}

	/**
	 * Creates the table when it is absent.
	 * 
	 * @throws HBaseException when the table exists without the offsets family
	 */
	public void createTable() throws IOException, HBaseException {
		try (Admin admin = connection.getAdmin()) {
			if (!admin.tableExists(TABLE)) {
				LOGGER.info("Creating table {}", TABLE);
				admin.createTable(TableDescriptorBuilder.newBuilder(TABLE)
						.setColumnFamily(ColumnFamilyDescriptorBuilder.of(FAMILY)).build());
			} else if (!admin.getDescriptor(TABLE).hasColumnFamily(FAMILY)) {
				throw new HBaseException("Table " + TABLE + " has no column family o");
			}
		}
	}

	/**
	 * @return the offsets stored under rowKey, or null when there is no such row
	 */
	public KafkaOffset read(String rowKey) throws IOException {
		try (Table table = connection.getTable(TABLE)) {
			Result result = table.get(new Get(Bytes.toBytes(rowKey)).addFamily(FAMILY));
			if (result.isEmpty()) {
				return null;
			}
			Map<Integer, Long> offsets = new HashMap<>();
			for (Cell cell : result.rawCells()) {
				offsets.put(Integer.valueOf(Bytes.toString(CellUtil.cloneQualifier(cell))),
						Bytes.toLong(CellUtil.cloneValue(cell)));
			}
			return new KafkaOffset(rowKey, offsets);
		}
	}

	/**
	 * Writes each partition's offset into the row of the offset's row key.
	 */
	public void insert(KafkaOffset offset) throws IOException {
		Put put = new Put(Bytes.toBytes(offset.getRowKey()));
		offset.getFromOffsets().forEach((partition, value) -> put.addColumn(FAMILY, Bytes.toBytes(String.valueOf(partition)), Bytes.toBytes(value)));
		try (Table table = connection.getTable(TABLE)) {
			table.put(put);
		}
	}

	@Override
	public void close() throws IOException {
		connection.close();
	}
}
