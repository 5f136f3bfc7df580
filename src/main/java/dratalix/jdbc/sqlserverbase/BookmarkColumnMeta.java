package dratalix.jdbc.sqlserverbase;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.zip.CRC32;

/**
 * Records a checksum of every row its source moves to, so that after a failover the rows can be
 * read again and checked against the ones the application saw.
 */
public class BookmarkColumnMeta extends ColumnMeta {

    private static String footprint = "$Revision: #1 $";

    /** The checksum of each row moved to, in order. */
    LinkedList<Long> bookmarks = new LinkedList<Long>();

    /** The checksum of the current row. */
    long currentBookmark;

    /**
     * Only a successful move records a checksum. On a failed move, currentBookmark and the list
     * stay as they were.
     */
    private boolean record(boolean moved) throws SQLException {
        if (moved) {
            // One CRC32 is shared by all the columns, so the checksum covers the whole row in
            // column order. Moving back to a row already seen adds another entry.
            CRC32 crc = new CRC32();
            long checksum = 0;
            int count = columns.getCount(0);
            // Columns are numbered from 1 up to and including count.
            for (int i = 1; i <= count; i++) {
                ColumnInfo info = columns.getColumn(i);
                BaseData value = source.getColumnValue(i, BaseData.mapSqlType(info.getSqlTypeCode()));
                checksum = value.updateChecksum(info, crc, checksum);
            }
            currentBookmark = checksum;
            bookmarks.add(Long.valueOf(checksum));
        }
        return moved;
    }

    @Override
    protected boolean next() throws SQLException {
        return record(source.next());
    }

    @Override
    protected boolean previous() throws SQLException {
        return record(source.previous());
    }

    @Override
    protected boolean first() throws SQLException {
        return record(source.first());
    }

    @Override
    protected boolean last() throws SQLException {
        return record(source.last());
    }

    @Override
    protected boolean absolute(int row) throws SQLException {
        return record(source.absolute(row));
    }

    @Override
    protected boolean relative(int rows) throws SQLException {
        return record(source.relative(rows));
    }
}
