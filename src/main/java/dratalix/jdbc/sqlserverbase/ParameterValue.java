/*
 * Holds one statement parameter: its SQL type, scale, name and descriptive fields, plus a BaseData
 * buffer built by the connection's protocol that carries the actual value. Each setter reuses the
 * buffer when its isCompatible accepts the size code that setter needs, otherwise replaces it
 * through createValue or createBoundHandler, and then marks the parameter modified; the getters
 * hand straight through to the buffer. The modified flag drives isBound and isNull, and
 * resetModified clears it so a parameter collection can keep the object and its buffer for the
 * next execution. copyFrom and the copy constructor duplicate another parameter's state into a
 * buffer obtained from this object's connection.
 */
package dratalix.jdbc.sqlserverbase;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Properties;
import dratalix.sqlserverutil.ConversionContext;
import dratalix.sqlserverutil.UtilException;
import dratalix.sqlserverutil.ScaledDecimal;

public class ParameterValue implements ColumnMetaData {
	static private String footprint = "$Revision: #1 $";
	
	/**
	 * Integer.MAX_VALUE until the typed constructor or copyFrom gives a type; getType and the
	 * time, date and getValueAs calls pass it on as is.
	 */
	public int sqlType = Integer.MAX_VALUE;
	public int scale = -1;
	public int nullable;
	public String name;
	/**
	 * The user-defined type name given with registerOutParameter, if any.
	 */
	public String typeName;
	/**
	 * The declared length the statement sends for this parameter; for encrypted parameters bound
	 * by type name the statement stores the TDS type chosen from typeName here. 0 = none.
	 */
	public int declaredLength;
	public Calendar calendar;
	/**
	 * Checked first by resolveSource; sourceName is only consulted while this is null.
	 */
	public ConversionContext source;
	public String sourceName;
	/**
	 * Supplies the protocol that builds every replacement buffer; copyFrom builds from this field,
	 * not from its conn argument, so an existing object keeps the connection it was constructed
	 * with.
	 */
	private BaseConnection connection;
	
	/**
	 * Tracks whether a value has been set on this parameter. Cleared by resetModified().
	 */
	private boolean modified;
	
	/**
	 * Null until a setter or copy supplies one, and again after a null is set with a size code the
	 * buffer rejects; its getType() is the size code reported by size().
	 */
	private BaseData values;
	
	
	/**
	 * extra data. This is reset every time the parameter is retrieved.
	 */
	public String extra = null;
	
	public ParameterValue(BaseConnection connection) {
		this.connection = connection;
		modified = false;
	}
	
	/**
	 * Fixes type and scale up front; no buffer exists until a value is set.
	 */
	public ParameterValue(int type, int scale, BaseConnection connection) {
		this.connection = connection;
		this.sqlType = type;
		this.scale = scale;
		modified = false;
	}
	
	/**
	 * The connection is assigned before anything else because both the allocation and copyFrom use
	 * it; allocating with the source's size code lets copyFrom reuse this buffer instead of
	 * creating another.
	 */
	public ParameterValue(ParameterValue value, BaseConnection conn) throws SQLException {
		this.connection = conn;
		values = connection.protocol.createValue(value.size(), this); 
		copyFrom(value, conn);
	}
	
	/**
	 * Copies all the information from value to ours. If our value buffer is compatible, we use it. Otherwise, 
	 * we get another one from the connection
	 * @param value
	 */
	public void copyFrom(ParameterValue value, BaseConnection conn) throws SQLException {
		source = value.source;
		sourceName = value.sourceName;
		nullable = value.nullable;
		// isNull is true for an unbound source even if it still holds an old buffer, so copying a
		// parameter that was reset drops our buffer as well.
		if (value.isNull()) {
			values = null;
		} else {
			// A buffer made by setInt (code 4) would be replaced before copying from a source set
			// by setString (code 10); populate then fills it from the source buffer.
			if (values == null || !values.isCompatible(value.size())) {
				values = this.connection.protocol.createValue(value.size(), this);
			}
			values.populate(value.values);
		}
		sqlType = value.sqlType;
		scale = value.scale;
		calendar = value.calendar;
		name = value.name;
		typeName = value.typeName;
		declaredLength = value.declaredLength;
		// Copying the flag gives the copy the same bound state, so isBound and isNull answer as
		// for the source.
		modified = value.modified;
		extra = value.extra;

	}
	
	public Time getTime(ExceptionFactory errors) throws SQLException {
		return values.getTime(sqlType, errors);
	}
	
	public Date getDate(ExceptionFactory errors) throws SQLException {
		return values.getDate(sqlType, errors);
	}
	
	public java.sql.Ref readRefValue(ExceptionFactory errors) throws SQLException {
		return values.getRefValue(sqlType, errors);
	}
	
	public Timestamp getTimestamp(ExceptionFactory errors) throws SQLException {
		return values.getTimestamp(errors);
	}
	
	public Timestamp getTimestampInCalendar(Calendar cal, ExceptionFactory errors) throws SQLException {
		return values.getTimestamp(cal,errors);
	}
	
	@Override
	public ConversionContext resolveSource(Properties props) {
		// An explicit source wins over sourceName. A name that fails with UtilException yields
		// null rather than an error.
		ConversionContext ctx = null;
		if (source != null)
			ctx = source;
		else if (sourceName != null) {
			try {
				// A new context is created on each call; the result is not stored in source.
				ctx = ConversionContext.create(sourceName, props);
			}
			catch (UtilException ex) {
				// ignored; no context is resolved
			}
		}	
		return ctx;
	}
	
	/**
	 * The size when this was initialized. 
	 */
	public int size() {
		// 0 when no buffer is held; otherwise the buffer's size code, for example 4 after setInt
		// or 10 after setString.
		if (values == null)
			return 0;
		else
			return values.getType();
	}
	
	public boolean isNull() {
		// Unbound means null even with a leftover buffer, so after resetModified an earlier value
		// reads as null until it is set again.
		if (!modified || values == null) 
			return true;
		else
			return values.isNull();
	}
	
	public boolean isBound() {
		// ParameterCollection.isComplete counts an input only while this is true.
		return modified;
	}
	
	/**
	 * The buffer is kept so the next setter with the same size code can reuse it;
	 * ParameterCollection.reset and clearOutputs call this between executions.
	 */
	public void resetModified() {
		modified = false;
	}
	
	public void setNull(int size) throws SQLException {
		// A buffer that accepts the size code is kept and marked null; otherwise it is dropped and
		// isNull reports null because values is null. Either way the parameter counts as bound.
		if (values != null) {
			if (values.isCompatible(size)) {
				values.setNull();
			} else {
				values =  null;
			}
		}
		this.modified = true;

	}
	
	public BaseData getValue() {
		return values;
	}
	
	/**
	 * A null value behaves like setNull(int). For a non-null value, a replacement buffer is built
	 * from the value itself rather than allocated empty and then set.
	 */
	public void setValue(int size, Object value) throws SQLException {
		if (value == null) {
			if (values != null) {
				if (values.isCompatible(size)) {
					values.setNull();
				} else {
					values =  null;
				}
			}
		} else {
			// createBoundHandler receives the value itself, so only a reused buffer needs
			// setObject.
			if (values == null || !values.isCompatible(size)) {
				values = connection.protocol.createBoundHandler(size, this, value);
			} else {
				values.setObject(size, value);
			}
		}
		this.modified = true;
	}
	
	public void setSqlValue(BaseData values) throws SQLException {
		// The given buffer is taken without a compatibility check and the parameter is marked
		// bound.
		this.values = values; 
		modified = true;
	}
	
	
	public Object readObject(int type, ExceptionFactory ctx) throws SQLException {
		return values.getObject(type, ctx);
	}
	
	public BigDecimal getScaledBigDecimal(int scale, ExceptionFactory errors) throws SQLException {
		return values.getBigDecimal(scale, errors);
	}
	
	public BigDecimal getBigDecimal(ExceptionFactory errors) throws SQLException {
		return values.getBigDecimal(errors);
	}
	
	public void setBigDecimal(BigDecimal value) throws SQLException {
		// Size code 8; a new buffer is built from the value, so setBigDecimal runs only on a
		// reused one. setNumeric (21) and setBinaryStream (14) follow the same pattern.
		if (values == null || !values.isCompatible(8)) {		
			values = connection.protocol.createBoundHandler(8, this, value);
		}
		else {
			values.setBigDecimal(value);
		}
		modified = true;
	}
	
	public void setNumeric(ScaledDecimal value) throws SQLException {
		if (values == null || !values.isCompatible(21)) {		
			values = connection.protocol.createBoundHandler(21, this, value);
		}
		else {
			values.setNumeric(value);
		}
		modified = true;
	}
	
	public void setBinaryStream(InputStream value) throws SQLException {
		if (values == null || !values.isCompatible(14)) {		
			values = connection.protocol.createBoundHandler(14, this, value);
		}
		else {
			values.setBinaryStream(value);
		}
		modified = true;
	}
	
	public java.sql.Array getArray(int type, ExceptionFactory errors) throws SQLException {
		return values.getArray(type, errors);
	}
	
	public Blob getBlob(BaseConnection conn, ExceptionFactory errors) throws SQLException {
		return values.getBlob(conn, errors);
	}
	
	public boolean getBoolean(ExceptionFactory errors) throws SQLException {
		return values.getBoolean(errors);
	}

	public void setBoolean(boolean value) throws SQLException {
		if (values == null || !values.isCompatible(9)) {		
			// Unlike the big-decimal, numeric and binary-stream setters, this creates an empty
			// buffer and always stores through the buffer's setter afterwards; the other
			// primitive, byte and string setters do the same with their own size codes.
			values = connection.protocol.createValue(9, this);
		}
		values.setBoolean(value);
		modified = true;
	}

	public byte getByte(ExceptionFactory errors) throws SQLException {
		return values.getByte(errors);
	}

	public void setByte(byte value) throws SQLException {
		if (values == null || !values.isCompatible(1)) {		
			values = connection.protocol.createValue(1, this);
		}
		values.setByte(value);
		modified = true;
	}
	
	public byte[] getBytes(int maxLen, ExceptionFactory errors) throws SQLException {
		// Passes no conversion context; the overload below lets the caller supply one.
		return values.getBytes(maxLen, (ConversionContext) null, errors);
	}
	
	public byte[] getBytes(int maxLen, ConversionContext ctx, ExceptionFactory errors) throws SQLException {
		return values.getBytes(maxLen, ctx, errors);
	}
	
	public void setBytes(byte[] data) throws SQLException {
		if (values == null || !values.isCompatible(2)) {		
			values = connection.protocol.createValue(2, this);
		}
		values.setBytes(data);
		modified = true;
	}

	public Reader getReader(int maxLen, BaseConnection conn, ExceptionFactory errors) throws SQLException {
		return values.getCharacterStream(maxLen, conn, errors);
	}
	
	public Clob getClob(BaseConnection conn, ExceptionFactory errors) throws SQLException {
		return values.getClob(conn, errors);
	}
	public Date getDateInCalendar(Calendar cal, ExceptionFactory errors) throws SQLException {
		return values.getDate(sqlType, cal, errors);
	}

	public double getDouble(ExceptionFactory errors) throws SQLException {
		return values.getDouble(errors);
	}
	
	public void setDouble(double value) throws SQLException {
		if (values == null || !values.isCompatible(7)) {		
			values = connection.protocol.createValue(7, this);
		}
		values.setDouble(value);
		modified = true;
	}

	public float getFloat(ExceptionFactory errors) throws SQLException {
		return values.getFloat(errors);
	}

	public void setFloat(float value) throws SQLException {
		if (values == null || !values.isCompatible(6)) {		
			values = connection.protocol.createValue(6, this);
		}
		values.setFloat(value);
		modified = true;
	}

	public int getInt(ExceptionFactory errors) throws SQLException {
		return values.getInt(errors);
	}
	public void setInt(int value) throws SQLException {
		if (values == null || !values.isCompatible(4)) {		
			values = connection.protocol.createValue(4, this);
		}
		values.setInt(value);
		modified = true;
	}

	public long getLong(ExceptionFactory errors) throws SQLException {
		return values.getLong(errors);
	}

	public void setLong(long value) throws SQLException {
		if (values == null || !values.isCompatible(5)) {		
			values = connection.protocol.createValue(5, this);
		}
		values.setLong(value);
		modified = true;
	}

	public void setBytes(byte[] data,int typ) throws SQLException {
		// The caller's size code selects the buffer, whereas setBytes(byte[]) always uses code 2.
		if (values == null || !values.isCompatible(typ)) {		
			values = connection.protocol.createValue(typ, this);
		}
		values.setBytes(data, typ);
		modified = true;
	}
	
	public void setTemporalBytes(byte[] data, int len, int scale, boolean flag, int typ) throws SQLException {
		// Same reuse rule with the caller's size code; len, scale and flag are passed to the
		// buffer unchanged.
		if (values == null || !values.isCompatible(typ)) {		
			values = connection.protocol.createValue(typ, this);
		}
		values.setTemporalBytes(data, len, scale, flag, typ);
		modified = true;
	}
	public void setTemporalString(String data, boolean isLong, int typ) throws SQLException {
		if (values == null || !values.isCompatible(typ)) {		
			values = connection.protocol.createValue(typ, this);
		}
		values.setTemporalString(data, isLong, typ);
		modified = true;
	}
	public Object getValueAs(int type, int len, BaseConnection conn, ExceptionFactory errors) throws SQLException {
		// The buffer also gets this parameter's sqlType, so the conversion can depend on the
		// declared type as well as the requested one.
		return values.getObject(type, len, this.sqlType, conn, errors);
	}

	public short getShort(ExceptionFactory errors) throws SQLException {
		return values.getShort(errors);
	}

	public void setShort(short value) throws SQLException {
		if (values == null || !values.isCompatible(3)) {		
			values = connection.protocol.createValue(3, this);
		}
		values.setShort(value);
		modified = true;
	}

	public String getString(int maxLen, ExceptionFactory errors) throws SQLException {
		return values.getString(maxLen, errors);
	}
	public void setString(String value) throws SQLException {
		if (values == null || !values.isCompatible(10)) {		
			values = connection.protocol.createValue(10, this);
		}
		values.setString(value);
		modified = true;
	}
	
	public Time getTimeInCalendar(Calendar cal, ExceptionFactory errors) throws SQLException {
		// Time and date reads pass sqlType, while the timestamp reads do not.
		return values.getTime(sqlType, cal, errors); 
	}
	
	/**
	 * Text as a Unicode (UTF-16 big-endian) byte stream, held as a character stream (code 18).
	 */
	public void setCharacterStream(InputStream value) throws SQLException {
		// Code 18 differs from the 17 used by setAsciiStream, so switching between the two stream
		// kinds replaces the buffer whenever isCompatible tells the codes apart.
		if (values == null || !values.isCompatible(18)) {		
			values = connection.protocol.createValue(18, this);
		}
		values.setCharacterStream(value);
		modified = true;
	}
	
	public void setAsciiStream(InputStream value) throws SQLException {
		if (values == null || !values.isCompatible(17)) {		
			values = connection.protocol.createValue(17, this);
		}
		values.setAsciiStream(value);
		modified = true;
		
	}

	@Override
	public int getScale() {
		return scale;
	}

	@Override
	public int getType() {
		return sqlType;
	}

	@Override
	public int getPrecision() {
		// Precision is not tracked on a value; this always returns 0, unlike ParameterInfo.
		return 0;
	}
}
