/*
 * Declares one bulk transfer object as a set of paired get/set settings (timeout, thresholds,
 * tolerances, code page, buffer and batch sizes, start row, row count, log, discard and config
 * files, delimiters, plus a Properties bundle) next to the operations that use them. Load, export
 * and validateTableFromFile carry out the work, warnings gather until cleared, and close ends the
 * object. Every method but the two delimiter getters and close declares SQLException.
 */
package dratalix.jdbc.extensions;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Properties;

/**
 * Bulk load and export of table data over one connection: loads rows from a delimited file or a
 * result set into the table named by setTableName, and exports a table or a result set to a
 * delimited file with its configuration file.
 */
public interface DDBulkLoad
{
  /**
   * As an interface field it is implicitly public, static and final, so every implementing class
   * inherits this revision marker.
   */
  public static final String footprint = "$Revision: #1 $";

  public long getTimeout() throws SQLException;

  public void setTimeout(long timeout) throws SQLException;

  public String getTableName() throws SQLException;

  public void setTableName(String tableName) throws SQLException;

  public long getCharacterThreshold() throws SQLException;

  public void setCharacterThreshold(long characterThreshold) throws SQLException;

  public long getBinaryThreshold() throws SQLException;

  public void setBinaryThreshold(long binaryThreshold) throws SQLException;

  public long getErrorTolerance() throws SQLException;

  public void setErrorTolerance(long errorTolerance) throws SQLException;

  public long getWarningTolerance() throws SQLException;

  public void setWarningTolerance(long warningTolerance) throws SQLException;

  public String getCodePage() throws SQLException;

  public void setCodePage(String codePage) throws SQLException;

  public long getReadBufferSize() throws SQLException;

  public void setReadBufferSize(long readBufferSize) throws SQLException;

  public long getBatchSize() throws SQLException;

  public void setBatchSize(long batchSize) throws SQLException;

  public long getStartPosition() throws SQLException;

  public void setStartPosition(long startPosition) throws SQLException;

  public long getNumRows() throws SQLException;

  public void setNumRows(long numRows) throws SQLException;

  public String getLogFile() throws SQLException;

  public void setLogFile(String fileName) throws SQLException;

  public String getDiscardFile() throws SQLException;

  public void setDiscardFile(String fileName) throws SQLException;

  public String getConfigFile() throws SQLException;

  public void setConfigFile(String fileName) throws SQLException;

  public Properties getProperties() throws SQLException;

  public void setProperties(Properties properties) throws SQLException;

  /**
   * The three load overloads differ only in their source: a File, a file named by a string, or the
   * rows of an open ResultSet.
   */
  public long load(File file) throws SQLException;

  public long load(String fileName) throws SQLException;

  public long load(ResultSet resultSet) throws SQLException;

  /**
   * Export takes a table to a file given as name or File; the ResultSet form below writes that
   * result set's rows instead.
   */
  public long export(String fileName) throws SQLException;

  public long export(File file) throws SQLException;

  public long export(ResultSet resultSet, File file) throws SQLException;

  /**
   * Gives its findings as a Properties object rather than a count or a boolean.
   */
  public Properties validateTableFromFile() throws SQLException;

  public SQLWarning getWarnings() throws SQLException;

  public void clearWarnings() throws SQLException;

  /**
   * The delimiter setters declare SQLException, but their getters do not, so reading a delimiter
   * needs no try block.
   */
  public void setBulkLoadRecordDelimiter(String delimiter) throws SQLException;

  public String getBulkLoadRecordDelimiter();

  public void setBulkLoadFieldDelimiter(String delimiter) throws SQLException;

  public String getBulkLoadFieldDelimiter();

  /**
   * Close declares no checked exception, so it can be called from a finally block without a nested
   * try.
   */
  public void close();
}
