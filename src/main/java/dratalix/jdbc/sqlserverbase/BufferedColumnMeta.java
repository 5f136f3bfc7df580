/*
 * Keeps a row store for the scrolling cursor of its base class, which calls storeRow as it copies
 * source rows and loadRow when a row is read. Rows fill memory in order until the estimated size
 * would pass the limit; that row and every later one are serialized to a temporary file. The
 * memory rows are therefore always a prefix of the buffered rows, and a spilled row's index is its
 * row number minus the memory count. clearRows drops both stores and deletes the file, so the
 * store can be refilled after a reset.
 */
package dratalix.jdbc.sqlserverbase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Buffers the rows of its source in memory up to a limit and writes the rows beyond it to a
 * temporary file. The limit is given in KB; a negative limit keeps everything in memory.
 */
public class BufferedColumnMeta extends BufferingColumnMeta {

    private static String footprint = "$Revision: #1 $";

    /** Memory for row copies in bytes, or -1 for no limit. */
    private final long memoryLimit;

    /**
     * Sum of the estimate of each row kept in memory, compared against memoryLimit before each new
     * row is added.
     */
    private long memoryUsed;

    private final ArrayList<BaseData[]> memoryRows = new ArrayList<BaseData[]>();

    /** File offsets of the rows after the ones held in memory. */
    private final ArrayList<Long> spilledRows = new ArrayList<Long>();

    private File spillFile;

    /**
     * Opened on the first spilled row; when it is null, no row has been spilled and spilledRows is
     * empty.
     */
    private RandomAccessFile spill;

    /**
     * Number of the last row read back from the file, or 0 for none; loadRow returns loadedValues
     * when the same spilled row is asked for again, without reading the file.
     */
    private int loadedRow;

    private BaseData[] loadedValues;

    /**
     * Uses the connection's insensitiveResultSetBufferSize setting as the limit.
     */
    public BufferedColumnMeta(BaseConnection connection) {
        this(bufferSetting(connection), connection);
    }

    public BufferedColumnMeta(int limit, BaseConnection connection) {
        // The setting is in KB, so a limit of 512 keeps up to 524288 estimated bytes; any negative
        // setting becomes -1, which keeps every row in memory.
        this.memoryLimit = (limit < 0) ? -1 : limit * 1024L;
        this.connection = connection;
        this.errors = connection.getExceptionFactory();
        this.protocol = connection.protocol;
    }

    private static int bufferSetting(BaseConnection connection) {
        String value = connection.connectionProperties.getProperty("insensitiveResultSetBufferSize");
        try {
            // A missing or non-numeric setting yields -1, so the rows are never spilled.
            return (value == null) ? -1 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    protected void storeRow(int row, BaseData[] values) throws SQLException {
        // A row already held in memory is replaced in place and its size is not counted again.
        if (row <= memoryRows.size()) {
            memoryRows.set(row - 1, values);
            return;
        }
        long size = estimate(values);
        // Once any row has been spilled, later rows go to the file even if they would fit, which
        // keeps the memory rows a contiguous prefix.
        if (spilledRows.isEmpty() && (memoryLimit < 0 || memoryUsed + size <= memoryLimit)) {
            memoryRows.add(values);
            memoryUsed += size;
            return;
        }
        try {
            if (spill == null) {
                spillFile = File.createTempFile("dratalix", ".rows");
                // Also removed by clearRows; deleteOnExit covers a store that is never cleared.
                spillFile.deleteOnExit();
                spill = new RandomAccessFile(spillFile, "rw");
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            // The block holds the column count, then each value's type code and its object (null
            // for SQL NULL); loadRow reads it back in the same order.
            out.writeInt(values.length);
            for (BaseData value : values) {
                out.writeInt(value.getType());
                out.writeObject(value.isNull() ? null : serializable(value.getObject()));
            }
            out.close();
            // Records are appended at the end of the file as an int byte count followed by that
            // many bytes, and the record's start is kept in spilledRows.
            long offset = spill.length();
            spill.seek(offset);
            spill.writeInt(bytes.size());
            spill.write(bytes.toByteArray());
            spilledRows.add(Long.valueOf(offset));
        } catch (IOException e) {
            throw errors.translateException(e);
        }
    }

    @Override
    protected BaseData[] loadRow(int row) throws SQLException {
        if (row <= memoryRows.size()) {
            return memoryRows.get(row - 1);
        }
        if (row == loadedRow) {
            return loadedValues;
        }
        try {
            // Row numbers count from 1, so with 100 rows in memory, row 103 is the third spilled
            // record, index 2.
            spill.seek(spilledRows.get(row - memoryRows.size() - 1).longValue());
            byte[] data = new byte[spill.readInt()];
            spill.readFully(data);
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            BaseData[] values = new BaseData[in.readInt()];
            for (int i = 0; i < values.length; i++) {
                int type = in.readInt();
                Object value = in.readObject();
                // Values are rebuilt through the protocol with the column's metadata; the original
                // BaseData objects are not kept.
                values[i] = protocol.createBoundHandler(type, columns.getColumn(i + 1), value);
            }
            loadedRow = row;
            loadedValues = values;
            return values;
        } catch (IOException e) {
            throw errors.translateException(e);
        } catch (ClassNotFoundException e) {
            throw errors.translateException(e);
        }
    }

    /**
     * Large objects are written as their bytes or characters.
     */
    private static Object serializable(Object value) throws SQLException {
        if (value instanceof Blob) {
            Blob blob = (Blob) value;
            // The whole large object is read into memory; the cast limits it to int range.
            return blob.getBytes(1, (int) blob.length());
        }
        if (value instanceof Clob) {
            Clob clob = (Clob) value;
            return clob.getSubString(1, (int) clob.length());
        }
        if (value == null || value instanceof Serializable) {
            return value;
        }
        // Anything else that cannot be serialized is written as its text.
        return value.toString();
    }

    private static long estimate(BaseData[] values) throws SQLException {
        // Counts 16 bytes per column plus the data: a row with a null and the string "abc"
        // estimates to 2 * 16 + 3 * 2 = 38 bytes.
        long size = 16L * values.length;
        for (BaseData value : values) {
            if (!value.isNull()) {
                Object o = value.getObject();
                if (o instanceof String) {
                    size += 2L * ((String) o).length();
                } else if (o instanceof byte[]) {
                    size += ((byte[]) o).length;
                } else if (o instanceof Blob) {
                    size += ((Blob) o).length();
                } else if (o instanceof Clob) {
                    size += 2L * ((Clob) o).length();
                }
            }
        }
        return size;
    }

    @Override
    protected void clearRows() {
        memoryRows.clear();
        spilledRows.clear();
        memoryUsed = 0;
        loadedRow = 0;
        loadedValues = null;
        if (spill != null) {
            try {
                spill.close();
            } catch (IOException e) {
                // the file is removed below or at exit
            }
            spill = null;
            spillFile.delete();
            spillFile = null;
        }
    }
}
