package com.lanvovia.spark.sql;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.sql.DataFrame;
import org.apache.spark.sql.DataFrameWriter;
import org.apache.spark.sql.Row;

public class LanvoviaDataFrame {

	DataFrame dataFrame;
	
	/**
	 * @param dataFrame the wrapped data frame
	 */
	public LanvoviaDataFrame(DataFrame dataFrame){
		this.dataFrame = dataFrame;
	}
	
	/**
	 * @param colName column to drop
	 * @return LanvoviaDataFrame
	 */
	public LanvoviaDataFrame drop(String colName){
		return new LanvoviaDataFrame(dataFrame.drop(colName));
	}
	
	/**
	 * @param className data source format
	 * @return DataFrameWriter
	 */
	public DataFrameWriter writeFormat(String className){
		// Nothing is written until the caller saves through the returned writer.
		return dataFrame.write().format(className);
	}
	
	/**
	 * Runs a Spark job over the whole data frame.
	 */
	public long count(){
		return dataFrame.count();
	}
	
	/**
	 * @param conditionExpr filter condition
	 * @return LanvoviaDataFrame
	 */
	public LanvoviaDataFrame filter(String conditionExpr){
		return new LanvoviaDataFrame(dataFrame.filter(conditionExpr));
	}
	
	/**
	 * Replaces the wrapped data frame with the selection.
	 * 
	 * @param col first column
	 * @param cols further columns
	 * @return LanvoviaDataFrame
	 */
	public LanvoviaDataFrame select(String col, String[] cols){
		// Unlike drop and filter, this changes the wrapped data frame in place and returns this
		// same object.
		dataFrame = dataFrame.select(col, cols);
		return this;
	}
	
	/**
	 * @param tableName temporary table name
	 */
	public void registerTempTable(String tableName){
		dataFrame.registerTempTable(tableName);
	}
	
	public JavaRDD<Row> toJavaRDD(){
		return dataFrame.toJavaRDD();
	}
	
	public JavaRDD<String> toJSON(){
		// Gives one JSON string per row.
		return dataFrame.toJSON().toJavaRDD();
	}
}
