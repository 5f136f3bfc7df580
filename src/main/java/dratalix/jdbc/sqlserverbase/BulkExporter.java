/*
 * Exports a record source as a delimited text file plus an XML file that lists each column's type,
 * length, scale, nullability and character set. export writes the XML first, then one record per
 * source row; each value goes through field, which quotes values, writes long ones to separate
 * files, or writes NULL. Read failures go through error and the row limit through warn; each logs
 * the message and counts it. Once a count passes its tolerance, the export ends with an exception.
 * The log file is reopened in append mode for each message.
 */
package dratalix.jdbc.sqlserverbase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.JDBCType;
import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * Writes the rows of a record source as a delimited file that ColumnFileReader reads back, and
 * the XML configuration file that describes its columns (the data file's name with ".xml"
 * appended). Values longer than the character or binary threshold (in KB; 0 or less for none) go
 * to a file of their own next to the data file, named in the field as {name}.
 */
class BulkExporter {

    private static String footprint = "$Revision: #1 $";

    public static final String DEFAULT_RECORD_DELIMITER = "\n";

    public static final String DEFAULT_FIELD_DELIMITER = ",";

    private final String recordDelimiter;

    private final String fieldDelimiter;

    private long binaryThreshold;

    private long characterThreshold;

    private long errorTolerance = -1;

    private long warningTolerance = -1;

    private String logFile;

    private String codePage;

    private WarningChain warnings;

    private String databaseProductName;

    private long errorCount;

    private long warningCount;

    public BulkExporter(String recordDelimiter, String fieldDelimiter) {
        this.recordDelimiter = recordDelimiter;
        this.fieldDelimiter = fieldDelimiter;
    }

    public void setBinaryThreshold(long threshold) {
        this.binaryThreshold = threshold;
    }

    public void setCharacterThreshold(long threshold) {
        this.characterThreshold = threshold;
    }

    public void setErrorTolerance(long tolerance) {
        this.errorTolerance = tolerance;
    }

    public void setWarningTolerance(long tolerance) {
        this.warningTolerance = tolerance;
    }

    public void setLogFile(String logFile) {
        this.logFile = logFile;
    }

    public void setCodePage(String codePage) {
        this.codePage = codePage;
    }

    public void setWarningChain(WarningChain warnings) {
        this.warnings = warnings;
    }

    public void setDatabaseProductName(String name) {
        this.databaseProductName = name;
    }

    /**
     * Writes the rows, at most rowLimit of them when that is above 0; returns the number written.
     * Reaching the limit with rows left adds warning 6173. A value that cannot be read is written
     * as NULL and logged; more errors than the error tolerance end the export.
     */
    public long export(String path, RecordSource source, long rowLimit) throws SQLException {
        // A code page that findCharset cannot map, or none at all, falls back to UTF-8, which is
        // then written into the XML as well.
        String charset = ColumnFileReader.findCharset(codePage);
        if (charset == null) {
            charset = "UTF-8";
        }
        File dataFile = new File(path);
        long rows = 0;
        int count = source.getCount();
        try {
            writeConfig(new File(path + ColumnFileReader.CONFIG_SUFFIX), source, count, charset);
            Writer out = new OutputStreamWriter(new FileOutputStream(dataFile), charset);
            try {
                boolean more = source.isReady();
                while (more) {
                    // The check comes before a row is written, so the warning fires only when rows
                    // remain: with a limit of 2, three rows give the warning and two rows do not.
                    if (rowLimit > 0 && rows >= rowLimit) {
                        // warn may throw here, for example on this first warning when the warning
                        // tolerance is 0.
                        warn(new SQLWarning("The bulk load row limit has been reached.", "01000", 6173));
                        break;
                    }
                    for (int i = 0; i < count; i++) {
                        if (i > 0) {
                            out.write(fieldDelimiter);
                        }
                        out.write(field(source, i, dataFile, rows + 1, charset));
                    }
                    out.write(recordDelimiter);
                    rows++;
                    // The source starts on its first row (isReady) and nextRow moves on; the loop
                    // ends when it returns false.
                    more = source.nextRow();
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // File errors, including those from writing the XML or a large value, are reported as
            // SQLState HY000.
            throw new SQLException(e.getMessage(), "HY000", e);
        }
        return rows;
    }

    private void writeConfig(File config, RecordSource source, int count, String charset)
            throws IOException, SQLException {
        PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(config), "UTF-8"));
        try {
            out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            out.print("<table codepage=\"" + xml(charset) + "\"");
            if (databaseProductName != null) {
                out.print(" database=\"" + xml(databaseProductName) + "\"");
            }
            out.println(">");
            for (int i = 0; i < count; i++) {
                int type = source.getStorageType(i);
                String typeName;
                try {
                    // JDBCType.valueOf rejects codes it does not define, and those columns are
                    // described as OTHER.
                    typeName = JDBCType.valueOf(type).getName();
                } catch (IllegalArgumentException e) {
                    typeName = JDBCType.OTHER.getName();
                }
                int precision = source.getPrecision(i);
                // The precision is written as both the length and the precision attribute.
                out.println("  <column datatype=\"" + typeName + "\" length=\"" + precision + "\" precision=\""
                        + precision + "\" scale=\"" + source.getScale(i) + "\" nullable=\"" + source.isNullable(i)
                        + "\" codepage=\"" + xml(charset) + "\">" + xml(source.getColumnName(i)) + "</column>");
            }
            out.println("</table>");
        } finally {
            out.close();
        }
    }

    private static String xml(String text) {
        // The ampersand is replaced first so that the entities added by the later replacements are
        // not escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * One field as written: empty for NULL, "" for an empty string, quoted when it holds a
     * delimiter or a quote or starts with "{".
     */
    private String field(RecordSource source, int column, File dataFile, long row, String charset)
            throws SQLException, IOException {
        String text;
        boolean binary;
        try {
            if (source.isNull(column)) {
                return "";
            }
            binary = RecordSource.isBinary(source.getStorageType(column));
            text = binary ? RecordSource.toHex(source.getBytes(column)) : source.getString(column);
        } catch (SQLException e) {
            // A value that cannot be read is logged and counted and then written the same way as
            // NULL, unless the error tolerance is passed, in which case error throws.
            error(e);
            return "";
        }
        // Binary values are hex text with two characters per byte, so the KB setting is doubled: a
        // threshold of 1 moves values over 1024 bytes (2048 hex characters), while a character
        // threshold of 1 moves strings over 1024 characters.
        long threshold = binary ? binaryThreshold * 2048 : characterThreshold * 1024;
        if (threshold > 0 && text.length() > threshold) {
            // The name holds the row and the 1-based column, e.g. data.csv_3_2.lob for row 3,
            // column 2 of data.csv; the file goes in the data file's directory and uses the export
            // character set.
            String name = dataFile.getName() + "_" + row + "_" + (column + 1) + ".lob";
            Writer out = new OutputStreamWriter(new FileOutputStream(new File(dataFile.getAbsoluteFile().getParentFile(),
                    name)), charset);
            try {
                out.write(text);
            } finally {
                out.close();
            }
            return "{" + name + "}";
        }
        // An empty string is quoted so that it differs from NULL, and a leading "{" is quoted so
        // that it is not taken as a reference to a large-value file; quotes inside the value are
        // doubled.
        if (text.length() == 0 || text.indexOf('"') >= 0 || text.startsWith("{") || text.contains(fieldDelimiter)
                || text.contains(recordDelimiter)) {
            return "\"" + text.replace("\"", "\"\"") + "\"";
        }
        return text;
    }

    private void error(SQLException e) throws SQLException {
        log(e.getMessage());
        errorCount++;
        // A negative tolerance never ends the export; with a tolerance of 2, the third error
        // throws.
        if (errorTolerance >= 0 && errorCount > errorTolerance) {
            log("Error tolerance limit exceeded.");
            throw new SQLException("Bulk export operation terminated with errors.", "HY000", e);
        }
    }

    private void warn(SQLWarning warning) throws SQLException {
        log(warning.getMessage());
        if (warnings != null) {
            warnings.addWarning(warning);
        }
        warningCount++;
        if (warningTolerance >= 0 && warningCount > warningTolerance) {
            throw new SQLException("Bulk export operation terminated with warnings.", "HY000", warning);
        }
    }

    private void log(String message) {
        if (logFile == null) {
            return;
        }
        PrintWriter out = null;
        try {
            out = new PrintWriter(new FileWriter(logFile, true));
            out.println(message);
        } catch (IOException e) {
            // the log is best effort; the export goes on
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }
}
