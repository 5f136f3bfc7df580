/*
 * Holds a time-of-day value whose raw little-endian bytes arrive from the TDS stream, and converts
 * those bytes to seconds and a fraction on demand. The RowVisitor callbacks set data, length and
 * isNull. computeFields turns the bytes into wholeSeconds and fraction, which toDateValue and
 * toTime then place on a fixed base day in 1970 using the given calendar. copy makes an
 * independent instance holding the same bytes.
 */
package dratalix.jdbc.sqlserver;

import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;

import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.BaseData;
import dratalix.jdbc.sqlserverbase.DateTimeBaseData;
import dratalix.jdbc.sqlserverbase.DateTimeValue;
import dratalix.sqlserverutil.UtilException;

public class TimeData extends DateTimeBaseData implements RowVisitor {
    /**
     * Whole seconds since midnight; set by computeFields and valid only after it runs.
     */
    int wholeSeconds;
    /**
     * Sub-second part, rescaled by scaleMultipliers for the scale in use.
     */
    int fraction;
    /**
     * When true, the bytes are decoded at scale 7 whatever scale the column reports.
     */
    boolean fixedScale; 

    public TimeData(BaseConnection connection, int type, int scale, int maxLength, boolean fixedScale) {
        super(connection, type, scale, maxLength, type == 161);
        this.fixedScale = fixedScale;
    }
    @Override
    public BaseData copy() throws SQLException {
        // Passes the current buffer size as the maximum length so the copy can hold length bytes;
        // because the bytes are copied, later reads into this instance leave the copy unchanged.
        TimeData x = new TimeData(connection, this.type, this.scale, this.data.length, this.fixedScale);
        if (this.isNull)
            x.isNull = true;
        else {
            x.isNull = false;
            x.length = this.length;
            System.arraycopy(this.data, 0, x.data, 0, this.length);
        }
        return x;
    }
    @Override
    protected DateTimeValue toDateValue(Calendar calendar) {
        computeFields();
        // Hour and minute are passed as zero and the whole time of day goes in as seconds.
        return new DateTimeValue(1970, 0, 1, 0, 0, wholeSeconds, fraction, calendar);
    }
    @Override
    protected Time toTime(java.util.Calendar cal) {
        computeFields();
        DateTimeValue value = new DateTimeValue(1970, 0, 1, 0, 0, wholeSeconds, fraction, cal);        
        return new java.sql.Time(value.toMillis());
    }
    @Override
    public void onStart(TdsTokenReader r) throws SQLException {
        try {
            PacketStream ps = r.stream;
            // A zero length byte marks NULL, and no value bytes follow it.
            short length = ps.readUnsignedByte();
            if (length != 0) {
                ps.readBytes(this.data, 0, length);
                this.length = length;
                this.isNull = false;
            } else
                this.isNull = true;
            return;
        } catch (UtilException e) {
            throw connection.getExceptionFactory().translateException(e);
        }
    }
    @Override
    public void onEnd(TdsTokenReader r) throws SQLException {
        try {
            PacketStream ps = r.stream;
            short length = ps.readUnsignedByte();
            if (0 == length)
                return;
            ps.skip(length);
        } catch (UtilException e) {
            throw connection.getExceptionFactory().translateException(e);
        }
    }
    @Override
    public void onRowAt(TdsTokenReader r, int valueLength) throws SQLException {
        try {
            PacketStream ps = r.stream;
            ps.readBytes(this.data, 0, valueLength);
            this.length = valueLength;
            this.isNull = false;
        } catch (UtilException e) {
            throw connection.getExceptionFactory().translateException(e);
        }
    }
    final void computeFields() {
        // the stored value is a little-endian count of scale units since midnight
        long timerep = 0;
        byte[] time = this.data;
        // Walks from the last byte to the first so byte 0 ends up least significant, e.g. bytes 10
        // 27 00 give 0x002710, which is 10000.
        for (int i = length - 1; i >= 0; --i) {
            timerep *= 256;
            // Masking with 0xFF keeps a negative byte from sign-extending into the sum.
            timerep += (0x000000FF & (int) time[i]);
        }
        int actualScale = this.scale;
        if (this.fixedScale)
            actualScale = 7;
        // The divisor splits the count into whole seconds and a remainder in scale units, and the
        // multiplier then rescales that remainder into fraction.
        int usec = BaseData.scaleDivisors[actualScale];
        this.wholeSeconds = (int) (timerep / usec);
        this.fraction = (int) (timerep % usec) * BaseData.scaleMultipliers[actualScale];
    }
    @Override
    public void onData(TdsTokenReader r, byte[] chunk) throws SQLException {        
        if ((null == chunk) || chunk.length == 0) {
            this.isNull = true;
        } else {
            int len = chunk.length;
            // The buffer is grown when a chunk is larger than it, so a chunk of any size fits.
            if (this.data.length < len) {
                this.data = new byte[len];
            }
            System.arraycopy(chunk, 0, this.data, 0, len);
            this.length = len;
            this.isNull = false;
        }
    }       

}
