/*
 * Turns rows from one of three sources into typed column values: subclasses supply the raw rows
 * through advance, value, getCount and getStorageType, and the base class keeps the position state
 * and converts the raw Java objects. isReady and nextRow share started, onRow, given and rowId, so
 * setStartPosition and setNumRows must be called before the first of them. The typed getters read
 * the row the last successful move left current, and text that cannot be converted is reported as
 * error 6024.
 */
package dratalix.jdbc.sqlserverbase;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import dratalix.sqlserverutil.ObjectList;

/**
 * The rows a bulk load sends, read one at a time from a delimited file, a ResultSet or the
 * parameter sets of a batched prepared statement. isReady positions on the first row (after
 * skipping to the start position); nextRow moves on, until the source ends or the set number of
 * rows has been given. Columns are counted from 0.
 */
public abstract class RecordSource {

    private static String footprint = "$Revision: #1 $";

    /**
     * Set by each subclass constructor and used for error 6024 when a value cannot be converted.
     */
    protected ExceptionFactory errors;

    /** The first row to give, from 1; 0 or 1 starts with the first row. */
    private long startPosition;

    /** The most rows to give; 0 or less gives all. */
    private long numRows;

    /**
     * Set by the first isReady, reached directly or through nextRow, so the start position is
     * skipped only once.
     */
    private boolean started;

    /**
     * Whether the last move left a current row; isReady returns it after the first call.
     */
    private boolean onRow;

    /**
     * Rows handed out so far, checked against numRows; skipped rows do not count.
     */
    private long given;

    /** The number of the current row in the source, from 1. */
    protected long rowId;

    public static RecordSource create(ColumnFileReader reader, DriverConnectionProperties settings) {
        return new FileSource(reader);
    }

    public static RecordSource create(ResultSet resultSet, DriverConnectionProperties settings) throws SQLException {
        return new ResultSetSource(resultSet);
    }

    /**
     * Rows from the parameter sets (ParameterCollection) of a batch.
     */
    public static RecordSource fromParameters(ObjectList parameterSets, ExceptionFactory errors) {
        return new ParameterSource(parameterSets, errors);
    }

    public void setStartPosition(long startPosition) {
        this.startPosition = startPosition;
    }

    public void setNumRows(long numRows) {
        this.numRows = numRows;
    }

    /** Moves to the next row of the source; false at its end. */
    protected abstract boolean advance() throws SQLException;

    public abstract int getCount() throws SQLException;

    /**
     * Positions on the first row to give the first time it is called; true when there is a
     * current row.
     */
    public boolean isReady() throws SQLException {
        if (!started) {
            started = true;
            // With startPosition 3 the loop runs for skip 2 and 1, passing source rows 1 and 2 and
            // leaving rowId at 2, so nextRow then gives row 3; a startPosition of 0 or 1 skips
            // nothing.
            for (long skip = startPosition - 1; skip > 0; skip--) {
                if (!advance()) {
                    // A source shorter than the start position leaves onRow false, so later calls
                    // also return false.
                    return false;
                }
                rowId++;
            }
            return nextRow();
        }
        return onRow;
    }

    public boolean nextRow() throws SQLException {
        if (!started) {
            // Calling nextRow first still does the initial skip and lands on the first row to
            // give.
            return isReady();
        }
        // Cleared before the checks so that hitting the limit or the end leaves no current row.
        onRow = false;
        // With numRows 2, the third call returns false without reading the source any further.
        if (numRows > 0 && given >= numRows) {
            return false;
        }
        if (advance()) {
            // rowId also counts skipped rows, so it stays the row's number in the source, while
            // given counts only rows handed out.
            rowId++;
            given++;
            onRow = true;
        }
        return onRow;
    }

    /**
     * 1 when rows are told apart by their number in the source (a file), so failed rows can be
     * listed; 0 otherwise.
     */
    public int getErrorMode() {
        return 0;
    }

    public long getRowId() {
        return rowId;
    }

    /** The column's value as a Java object, or null for SQL NULL. */
    protected abstract Object value(int column) throws SQLException;

    /** The java.sql.Types code the column's data is held as. */
    public abstract int getStorageType(int column) throws SQLException;

    /** The column's name, for describing an export. */
    String getColumnName(int column) throws SQLException {
        // Column 0 is named C1.
        return "C" + (column + 1);
    }

    int getPrecision(int column) throws SQLException {
        return 0;
    }

    int getScale(int column) throws SQLException {
        return 0;
    }

    boolean isNullable(int column) throws SQLException {
        return true;
    }

    public boolean isNull(int column) throws SQLException {
        return value(column) == null;
    }

    public String getString(int column) throws SQLException {
        Object value = value(column);
        if (value instanceof byte[]) {
            // Bytes become upper-case hex, two digits each: {10, -1} gives 0AFF.
            return toHex((byte[]) value);
        }
        if (value instanceof Clob) {
            Clob clob = (Clob) value;
            // The whole Clob text is read, starting at position 1.
            return clob.getSubString(1, (int) clob.length());
        }
        return (value == null) ? null : value.toString();
    }

    public byte[] getBytes(int column) throws SQLException {
        Object value = value(column);
        if (value == null || value instanceof byte[]) {
            return (byte[]) value;
        }
        if (value instanceof Blob) {
            Blob blob = (Blob) value;
            return blob.getBytes(1, (int) blob.length());
        }
        // Any other non-null value goes through getString and is encoded as UTF-8.
        return getString(column).getBytes(Charset.forName("UTF-8"));
    }

    public short getShort(int column) throws SQLException {
        // The int is cast to short, so 70000 gives 4464 (70000 - 65536).
        return (short) number(column).intValue();
    }

    public int getInt(int column) throws SQLException {
        // intValue drops any fraction: 12.9 gives 12, and SQL NULL gives 0 through number.
        return number(column).intValue();
    }

    public long getLong(int column) throws SQLException {
        return number(column).longValue();
    }

    public float getFloat(int column) throws SQLException {
        return number(column).floatValue();
    }

    public double getDouble(int column) throws SQLException {
        return number(column).doubleValue();
    }

    public BigDecimal getBigDecimal(int column) throws SQLException {
        Object value = value(column);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            // A Boolean becomes 1 or 0 and text is trimmed first, so " 42 " gives 42 while "abc"
            // gives error 6024.
            return new BigDecimal(value instanceof Boolean ? (((Boolean) value).booleanValue() ? "1" : "0")
                    : value.toString().trim());
        } catch (NumberFormatException e) {
            throw errors.createException(6024);
        }
    }

    private BigDecimal number(int column) throws SQLException {
        BigDecimal number = getBigDecimal(column);
        // SQL NULL reads as zero in each numeric getter above.
        return (number == null) ? BigDecimal.ZERO : number;
    }

    public boolean getBoolean(int column) throws SQLException {
        Object value = value(column);
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        // Numbers go through intValue, so 0.5 reads as false and 2 as true.
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        // Only true and false in any case, 1 and 0 are accepted, after trimming; any other text
        // raises 6024.
        if (text.equalsIgnoreCase("true") || text.equals("1")) {
            return true;
        }
        if (text.equalsIgnoreCase("false") || text.equals("0")) {
            return false;
        }
        throw errors.createException(6024);
    }

    public DateTimeValue getDateTime(int column) throws SQLException {
        Object value = value(column);
        if (value == null) {
            return null;
        }
        if (value instanceof Timestamp) {
            return new DateTimeValue((Timestamp) value, null);
        }
        // Any other java.util.Date, such as java.sql.Date, keeps its milliseconds in a new
        // Timestamp.
        if (value instanceof java.util.Date) {
            return new DateTimeValue(new Timestamp(((java.util.Date) value).getTime()), null);
        }
        try {
            // Remaining values are parsed from their trimmed text; an IllegalArgumentException
            // from the parse becomes error 6024.
            return DateTimeValue.parse(value.toString().trim());
        } catch (IllegalArgumentException e) {
            throw errors.createException(6024);
        }
    }

    static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 15 undoes sign extension: byte -1 shifted right by 4 is still -1, masks
            // to 15 and gives f, so the pair is ff before upper-casing.
            hex.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        }
        return hex.toString().toUpperCase();
    }

    static byte[] fromHex(String hex) {
        // An optional 0x or 0X prefix is dropped; "0x1A2B" gives {26, 43}, while an odd digit
        // count or a non-hex character throws NumberFormatException.
        String digits = (hex.startsWith("0x") || hex.startsWith("0X")) ? hex.substring(2) : hex;
        if (digits.length() % 2 != 0) {
            throw new NumberFormatException(hex);
        }
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(digits.charAt(2 * i), 16);
            int low = Character.digit(digits.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new NumberFormatException(hex);
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    static boolean isBinary(int type) {
        // FileSource decodes columns of these java.sql.Types codes from hex instead of encoding
        // their text.
        return type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY || type == Types.BLOB;
    }

    /**
     * Records of a delimited file: text fields, converted to the column types of the file's
     * configuration; binary columns hold hexadecimal digits.
     */
    private static final class FileSource extends RecordSource {

        private final ColumnFileReader reader;

        /**
         * The current record's fields; null before the first record and after the end.
         */
        private String[] fields;

        FileSource(ColumnFileReader reader) {
            this.reader = reader;
            this.errors = reader.getConnection().getExceptionFactory();
        }

        @Override
        protected boolean advance() throws SQLException {
            // readRecord returns null at the end of the file, which ends the source.
            fields = reader.readRecord();
            return fields != null;
        }

        @Override
        public int getCount() {
            return reader.getColumnCount();
        }

        @Override
        public int getErrorMode() {
            return 1;
        }

        @Override
        public int getStorageType(int column) {
            return reader.getType(column);
        }

        @Override
        String getColumnName(int column) {
            return reader.getColumnName(column);
        }

        @Override
        int getPrecision(int column) {
            return reader.getPrecision(column);
        }

        @Override
        int getScale(int column) {
            return reader.getScale(column);
        }

        @Override
        boolean isNullable(int column) {
            return reader.isNullable(column);
        }

        @Override
        protected Object value(int column) {
            // A record shorter than the column count reads its missing trailing columns as null:
            // with 3 fields, column 3 is null.
            return (fields == null || column >= fields.length) ? null : fields[column];
        }

        @Override
        public byte[] getBytes(int column) throws SQLException {
            String text = (String) value(column);
            if (text == null) {
                return null;
            }
            try {
                // Binary columns are decoded from trimmed hex, and other columns are encoded with
                // the column's charset; any failure, bad hex included, becomes 6024.
                if (isBinary(reader.getType(column))) {
                    return fromHex(text.trim());
                }
                return text.getBytes(reader.getCharset(column));
            } catch (Exception e) {
                throw errors.createException(6024);
            }
        }

        @Override
        public DateTimeValue getDateTime(int column) throws SQLException {
            String text = (String) value(column);
            // Parsed with the connection, unlike the base class, which parses the text alone.
            return (text == null) ? null : DateTimeValue.parse(text, reader.getConnection());
        }
    }

    /**
     * The rows of a ResultSet; each value is read once per row, so columns that may be read only
     * once can still be asked for twice.
     */
    private static final class ResultSetSource extends RecordSource {

        private final ResultSet resultSet;

        private ResultSetMetaData metaData;

        /**
         * Per-row cache of converted values, replaced by each advance; read marks which slots are
         * filled, so a null value is not fetched twice.
         */
        private Object[] values;

        private boolean[] read;

        ResultSetSource(ResultSet resultSet) throws SQLException {
            this.resultSet = resultSet;
            // A ServerResultSet lends its own factory; any other ResultSet gets a new one over
            // BaseMessages.
            this.errors = (resultSet instanceof ServerResultSet) ? ((ServerResultSet) resultSet).errors
                    : new ExceptionFactory(new BaseMessages(), false);
        }

        private ResultSetMetaData metaData() throws SQLException {
            if (metaData == null) {
                // The metadata is fetched once and reused for every column question.
                metaData = resultSet.getMetaData();
            }
            return metaData;
        }

        @Override
        protected boolean advance() throws SQLException {
            if (!resultSet.next()) {
                return false;
            }
            // Fresh arrays for each row keep the previous row's values from being served.
            values = new Object[getCount()];
            read = new boolean[values.length];
            return true;
        }

        @Override
        public int getCount() throws SQLException {
            return metaData().getColumnCount();
        }

        @Override
        public int getStorageType(int column) throws SQLException {
            // Columns here count from 0 and JDBC's from 1, hence column + 1.
            return metaData().getColumnType(column + 1);
        }

        @Override
        String getColumnName(int column) throws SQLException {
            return metaData().getColumnLabel(column + 1);
        }

        @Override
        int getPrecision(int column) throws SQLException {
            return metaData().getPrecision(column + 1);
        }

        @Override
        int getScale(int column) throws SQLException {
            return metaData().getScale(column + 1);
        }

        @Override
        boolean isNullable(int column) throws SQLException {
            // columnNullableUnknown counts as nullable; only columnNoNulls gives false.
            return metaData().isNullable(column + 1) != ResultSetMetaData.columnNoNulls;
        }

        @Override
        protected Object value(int column) throws SQLException {
            if (!read[column]) {
                Object value = resultSet.getObject(column + 1);
                // Blob and Clob values are read whole into byte[] and String at first access, and
                // a Time becomes a Timestamp of the same milliseconds, so the base getters can
                // handle them.
                if (value instanceof Blob) {
                    Blob blob = (Blob) value;
                    value = blob.getBytes(1, (int) blob.length());
                } else if (value instanceof Clob) {
                    Clob clob = (Clob) value;
                    value = clob.getSubString(1, (int) clob.length());
                } else if (value instanceof Time) {
                    value = new Timestamp(((Time) value).getTime());
                }
                values[column] = value;
                read[column] = true;
            }
            return values[column];
        }
    }

    /**
     * The parameter sets of a batch, one row each.
     */
    private static final class ParameterSource extends RecordSource {

        private final ObjectList parameterSets;

        /**
         * -1 until the first advance, then the index of the current parameter set.
         */
        private int index = -1;

        private ParameterCollection current;

        ParameterSource(ObjectList parameterSets, ExceptionFactory errors) {
            this.parameterSets = parameterSets;
            this.errors = errors;
        }

        @Override
        protected boolean advance() {
            // A null list behaves as an empty batch.
            if (parameterSets == null || index + 1 >= parameterSets.size()) {
                return false;
            }
            current = (ParameterCollection) parameterSets.get(++index);
            return true;
        }

        @Override
        public int getCount() {
            if (parameterSets == null || parameterSets.size() == 0) {
                return 0;
            }
            // The first set's capacity gives the column count; an empty batch has 0 columns.
            return ((ParameterCollection) parameterSets.get(0)).getCapacity();
        }

        @Override
        protected Object value(int column) throws SQLException {
            ParameterValue parameter = current.getInput(column + 1);
            // A missing input or a null one reads as SQL NULL.
            if (parameter == null || parameter.isNull()) {
                return null;
            }
            return parameter.getValue().getObject();
        }

        @Override
        public int getStorageType(int column) throws SQLException {
            // The type comes from the current row's value, so a null here gives Types.OTHER even
            // for a column that is binary or text in other rows.
            Object value = value(column);
            if (value instanceof byte[] || value instanceof Blob) {
                return Types.VARBINARY;
            }
            if (value instanceof String || value instanceof Clob) {
                return Types.VARCHAR;
            }
            return Types.OTHER;
        }
    }
}
