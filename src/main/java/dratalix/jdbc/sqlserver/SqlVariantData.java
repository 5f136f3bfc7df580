/*
 * Reads an sql_variant column value, laid out as a little-endian int total length (0 means NULL),
 * a base-type byte, a property count, the type's properties, then the value bytes. onStart stores
 * precision, scale and collation from the properties. It then has createDelegate build a BaseData
 * for the base type through protocol.createValue, with this object as its ColumnMetaData, and
 * passes the remaining byte count to that delegate's onRowAt. The value getters return a null,
 * false or zero default for NULL and otherwise forward to the delegate. copy, populate, writeTo
 * and readFrom carry the header fields first, then the delegate's state.
 */
package dratalix.jdbc.sqlserver;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;
import java.util.Properties;

import dratalix.jdbc.sqlserver.tds.TdsConnection;
import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.jdbc.sqlserver.tds.TemporalCodec;
import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.BaseData;
import dratalix.jdbc.sqlserverbase.ColumnMetaData;
import dratalix.jdbc.sqlserverbase.DateTimeValue;
import dratalix.jdbc.sqlserverbase.ExceptionFactory;
import dratalix.jdbc.sqlserverbase.ValueReader;
import dratalix.jdbc.sqlserverbase.ValueWriter;
import dratalix.sqlserverutil.Check;
import dratalix.sqlserverutil.ConversionContext;
import dratalix.sqlserverutil.UtilException;

public class SqlVariantData extends BaseData implements RowVisitor, ColumnMetaData {
  
  /**
   * Base-type byte from the variant header, which createDelegate switches on. This field hides
   * BaseData's type field, which the constructor sets to 169 through super.
   */
  byte type;
  /**
   * Filled only for base types that carry a collation, yet populate, writeTo and readFrom always
   * move all 5 bytes.
   */
  byte[] collationBytes = new byte[5];
  ConversionContext collation;
  /**
   * precision and scale are set only for base types whose properties carry them; for other types
   * they keep their earlier values.
   */
  int precision;
  int scale;
  
  /**
   * Holds the decoded value, and is null while this value is NULL.
   */
  BaseData delegate;
  
  public SqlVariantData(BaseConnection connection) {
    super.connection = connection;
    // 169 is also the code that createReader maps back to this class.
    super.type = 169;
  }
  
  @Override
  public void onStart(TdsTokenReader reader) throws SQLException {
    try {
      PacketStream stream = reader.stream;
      // Unlike the other readers, NULL here is a total length of 0, not -1.
      int totalLen = stream.readIntLE();
      if (totalLen == 0) {
        isNull = true;
        delegate = null;
      } else {
        
        isNull = false;
        
        // type_info recap...
        type = stream.readByteFast();
        short propCount = stream.readUnsignedByte();
        switch (type) {
          
          // These types carry a two-byte maximum length, which is kept as precision.
          case -91:
          case -83:
          case 37:
          case 45:
            precision = stream.readUnsignedShortLE();
            break;
            
          case -89:
          case -81:
          case -25:
          case -17:
          case 39:
          case 47: {
            // The 5 collation bytes give a code-page name, and the TDS connection turns that name
            // into the ConversionContext that resolveSource hands to the char delegates.
            stream.readBytes(collationBytes, 0, 5);
            TdsConnection tds = reader.connection;
            collation = tds.lookupCharset(tds.getCodePageName(collationBytes));
            int maxLen = stream.readUnsignedShortLE();
            // For -17 the maximum length is halved, so 8000 becomes precision 4000; the other
            // types keep it as it is.
            precision = type == -17 ? maxLen / 2 : maxLen;
            break;
          }
            
          case -15:
          case 34:
          case 35:
          case 38:
          case 55:
          case 63:
          case 98:
          case 99:
          case 104:
          case 109:
          case 110:
          case 111:
            // Check.verify is given false for every type code in this group.
            Check.verify("Unexpected sql_variant type.", false);
            break;
            
          case 36:
          case 40:
          case 48:
          case 50:
          case 52:
          case 56:
          case 58:
          case 59:
          case 60:
          case 61:
          case 62:
          case 122:
          case 127:
            // These types must carry no property bytes.
            Check.verify("Unexpected sql_variant property", propCount == 0);
            break;
            
          case 41:
          case 42:
          case 43:
            scale = stream.readUnsignedByte();
            break;
            
          case 106:
          case 108:
            precision = stream.readUnsignedByte();
            scale = stream.readUnsignedByte();
            break;
            
          // Unknown codes read no properties here, and createDelegate's default branch then deals
          // with them.
          default:
            break;
        }
        
        // The 2 counts the type and property-count bytes already read. With totalLen 12 and
        // propCount 2, the delegate gets 8 value bytes. The bytes read in the switch must equal
        // propCount, or the stream falls out of step.
        int valueLen = totalLen - (2 + propCount);
        // Created only after the properties are stored, because createValue receives this object
        // as metadata and the reader constructors read precision, scale and collation from it.
        delegate = createDelegate();
        // The cast needs the delegate to implement RowVisitor; otherwise it throws
        // ClassCastException.
        RowVisitor r = (RowVisitor) delegate;
        r.onRowAt(reader, valueLen);
      }
    } catch (UtilException e) {
      throw super.connection.getExceptionFactory().translateException(e);
    }
  }
  
  @Override
  public void onEnd(TdsTokenReader reader) throws SQLException {
    try {
      PacketStream stream = reader.stream;
      // Skips the whole variant, header included, without building a delegate.
      int totalLen = stream.readIntLE();
      if (totalLen != 0) {
        stream.skip(totalLen);
      }
    } catch (UtilException e) {
      throw super.connection.getExceptionFactory().translateException(e);
    }
  }
  
  @Override
  public void onRowAt(TdsTokenReader reader, int lengthUpperBound) throws SQLException {
    // Always throws, with SQLState HY000.
    throw new SQLException(
        "It is a development-time error to call 'readVariantData' on this BaseData object.",
        "HY000");
  }
  
  /**
   * The TDS reader for an internal type code, as setupColumnType and createDelegate assign them
   * (SQLServerImplConnection.createValue), or null for other codes. md gives precision, scale and
   * collation; it is null when BaseData.copy() asks (never for the char types, whose base copies
   * itself), and the copy's populate supplies the value.
   */
  static BaseData createReader(BaseConnection c, int code, ColumnMetaData md) {
    // Without metadata, precision and scale default to 0.
    int p = md == null ? 0 : md.getPrecision();
    int s = md == null ? 0 : md.getScale();
    // Indexed by scale below, so a scale outside the table's range throws
    // ArrayIndexOutOfBoundsException.
    int[] timeLengths = TemporalCodec.SCALE_LENGTHS;
    switch (code) {
      case 51: return new IntegerTypeData(c);
      case 52: return new VariantData(c);
      case 53: return new CharValue(c, md);
      case 54: return new VarCharData(c, md);
      case 55: return new FixedTinyIntData(c);
      case 56: return new VarIntData(c);
      case 57: return new FixedIntData(c);
      case 58: return new NullableIntData(c);
      case 59: return new RealData(c);
      case 60: return new NullableBigIntData(c);
      case 61: return new FixedRealData(c);
      case 62: return new NullableRealData(c);
      case 63: return new Float8Data(c);
      case 64: return new VariableFloatData(c);
      case 65: return new FixedIntegerData(c);
      case 66: return new NullableIntegerData(c);
      case 67: return new MoneyData(c);
      case 68: return new VariableMoneyData(c);
      case 69: return new PlpCharData(c, p);
      case 70: return new FixedCharTypeData(c, p);
      case 71: return new ByteData(c);
      case 72: return new NullableByteData(c);
      // With null metadata, this reader and the one for 76 get a null ConversionContext.
      case 73: return new StreamingLobData(c, md == null ? null : md.resolveSource(c.getCharsetProvider()));
      case 74: return new LongCharData(c);
      case 75: return new ImageData(c);
      case 76: return new CharStreamValue(c, md == null ? null : md.resolveSource(c.getCharsetProvider()));
      case 77:
      case 80:
      case 81: return new ReaderBackedData(c, code);
      case 78:
      case 79: return new LargeBinaryValue(c, code);
      case 151: return new GuidData(c);
      case 152: return new FixedEightByteData(c);
      case 153: return new FixedSmallDateTimeData(c);
      case 158: return new ShortLengthData(c);
      case 159: return new NumericData(c, 17, p, s);
      case 160:
      case 161: return new TimeData(c, code, s, timeLengths[s], false);
      case 162: return new DateData(c);
      case 163: return new BigCharData(c, p);
      case 164: return new VarBinaryData(c, p);
      case 165: return new NullableSmallDateTimeData(c);
      // The length passed here grows with scale through timeLengths[s].
      case 166: return new ScaledDateTimeData(c, s, 3 + timeLengths[s], false);
      case 167:
      case 168: return new ScaledDateTimeOffsetData(c, code, s, 5 + timeLengths[s], false);
      case 169: return new SqlVariantData(c);
      // Unmapped codes return null.
      default: return null;
    }
  }
  
  // Maps the variant's base type to the value type of the delegate.
  final BaseData createDelegate() {
    
    int tdsType = 0;
    
    switch (type) {
      case -91:
      case 37:
        tdsType = 164;
        break;
      case -89:
      case 39:
        tdsType = 53;
        break;
      case -83:
      case 45:
        tdsType = 163;
        break;
      case -81:
      case 47:
        tdsType = 54;
        break;
      case -25:
        tdsType = 69;
        break;
      case -17:
        tdsType = 70;
        break;
      case 36:
        tdsType = 151;
        break;
      case 40:
        tdsType = 162;
        break;
      case 41:
        // The connection's timeAsTime flag chooses between 160 and 161, which createReader both
        // builds as TimeData. The cast requires the protocol to be an SQLServerImplConnection.
        if (((SQLServerImplConnection) super.connection.protocol).timeAsTime)
          tdsType = 160;
        else
          tdsType = 161;
        break;
      case 42:
        tdsType = 166;
        break;
      case 43:
        // dateTimeOffsetAsTimestamp chooses between 167 and 168, which createReader both builds as
        // ScaledDateTimeOffsetData.
        if (((SQLServerImplConnection) super.connection.protocol).dateTimeOffsetAsTimestamp)
          tdsType = 167;
        else
          tdsType = 168;
        break;
      case 48:
        tdsType = 55;
        break;
      case 50:
        tdsType = 71;
        break;
      case 52:
        tdsType = 57;
        break;
      case 56:
        tdsType = 51;
        break;
      case 58:
        tdsType = 153;
        break;
      case 59:
        tdsType = 61;
        break;
      case 60:
        tdsType = 67;
        break;
      case 61:
        tdsType = 152;
        break;
      case 62:
        tdsType = 63;
        break;
      case 106:
      case 108:
        // Both codes map to 159, a NumericData built from this header's precision and scale.
        tdsType = 159;
        break;
      case 122:
        tdsType = 65;
        break;
      case 127:
        tdsType = 59;
        break;
      default:
        Check.verify("Unexpected sql_variant type.", false);
        break;
    }
    
    // Passing this gives the new reader the variant's precision, scale and collation. For example,
    // base type 106 with precision 18 and scale 2 becomes NumericData(c, 17, 18, 2).
    return super.connection.protocol.createValue(tdsType, this);
  }
  
  @Override
  public void setNull(int nullLength) throws SQLException
  {
    // nullLength is ignored, and only the flag and delegate change; type, precision, scale and
    // collation keep their last values.
    this.isNull = true;
    delegate = null;
  }
  
  
  @Override
  public void setNull() {
    this.isNull = true;
    delegate = null;
  }
  
  // ColumnMetaData implementation:
  @Override
  public int getScale() {
    return scale;
  }
  
  public int getReserved() {
    // Always 0; no reserved value is read from the variant header.
    return 0;
  }
  
  @Override
  public int getPrecision() {
    return precision;
  }
  
  @Override
  public ConversionContext resolveSource(Properties p) {
    // Ignores p and returns the collation last read from a header.
    return collation;
  }
  
  //
  // Getters delegate
  //
  
  @Override
  public BigDecimal getBigDecimal(ExceptionFactory info) throws SQLException {
    // Like every value getter below, this returns null, false or 0 for NULL and otherwise forwards
    // to the delegate, so the delegate decides how to convert.
    if (isNull) {
      return null;
    }
    return delegate.getBigDecimal(info);
  }
  
  @Override
  public boolean getBoolean(ExceptionFactory info) throws SQLException {
    if (isNull) {
      return false;
    }
    return delegate.getBoolean(info);
  }
  
  @Override
  public byte getByte(ExceptionFactory info) throws SQLException {
    if (isNull) {
      return 0;
    }
    return delegate.getByte(info);
  }
  
  @Override
  public byte[] getBytes(int maxLen, ConversionContext context, ExceptionFactory info)
      throws SQLException {
    if (isNull) {
      return null;
    }
    return delegate.getBytes(maxLen, context, info);
  }
  
  @Override
  public Reader getCharacterStream(int maxLen, BaseConnection c, ExceptionFactory info)
      throws SQLException {
    if (isNull) {
      return null;
    }
    return delegate.getCharacterStream(maxLen, c, info);
  }
  
  @Override
  public Reader getCharacterStream(int maxLen, BaseConnection c, ExceptionFactory info,
      boolean p) throws SQLException {
    if (isNull) {
      return null;
    }
    return delegate.getCharacterStream(maxLen, c, info, p);
  }
  
  @Override
  public InputStream getBinaryStream(int maxLen, BaseConnection c, ExceptionFactory info)
      throws SQLException {
    if (isNull) {
      return null;
    }
    return delegate.getBinaryStream(maxLen, c, info);
  }
  
  @Override
  public InputStream getBinaryStream(int maxLen, BaseConnection c, ExceptionFactory info, boolean p)
      throws SQLException {
    if (isNull) {
      return null;
    }
    return delegate.getBinaryStream(maxLen, c, info, p);
  }
  
  @Override
  public short getShort(ExceptionFactory info) throws SQLException {
    if (isNull) {
      return 0;
    }
    return delegate.getShort(info);
  }
  
  @Override
  public int getInt(ExceptionFactory info) throws SQLException {
    if (isNull) {
      return 0;
    }
    return delegate.getInt(info);
  }
  
  @Override
  public long getLong(ExceptionFactory info) throws SQLException {
    if (isNull) {
      return 0;
    }
    return delegate.getLong(info);
  }
  
  @Override
  public float getFloat(ExceptionFactory info) throws SQLException {
    if (isNull) {
      return 0;
    }
    return delegate.getFloat(info);
  }
  
  @Override
  public double getDouble(ExceptionFactory info) throws SQLException {
    if (isNull) {
      return 0;
    }
    return delegate.getDouble(info);
  }
  
  @Override
  public String getString(int maxLen, ExceptionFactory info) throws SQLException {
    if (isNull) {
      return null;
    }
    return delegate.getString(maxLen, info);
  }
  
  
  @Override
  public Date getDate(int hint, ExceptionFactory info) throws SQLException {
    if (isNull) {
      return null;
    }
    return delegate.getDate(hint, info);
  }
  
  
  @Override
  public Date getDate(int hint, Calendar cal, ExceptionFactory info)
      throws SQLException {
    if (isNull) {
      return null;
    }
    return delegate.getDate(hint, cal, info);
  }
  
  
  @Override
  public Time getTime(int hint, ExceptionFactory info) throws SQLException {
    if (isNull) {
      return null;
    }
    return delegate.getTime(hint, info);
  }
  
  
  @Override
  public Time getTime(int hint, Calendar cal, ExceptionFactory info) throws SQLException {
    if (isNull) {
      return null;
    }
    return delegate.getTime(hint, cal, info);
  }
  
  
  @Override
  public DateTimeValue getDateTimeValue(int hint, ExceptionFactory info) throws SQLException {
    if (isNull) {
      return null;
    }
    return delegate.getDateTimeValue(hint, info);
  }
  
  
  @Override
  public DateTimeValue getDateTimeValue(int hint, Calendar cal, ExceptionFactory info) throws SQLException {
    if (isNull) {
      return null;
    }
    return delegate.getDateTimeValue(hint, cal, info);
  }
  
  @Override
  public BaseData copy() throws SQLException {
    // The copy gets a delegate of its own through populate instead of sharing this one.
    SqlVariantData v = new SqlVariantData(connection);
    v.populate(this);
    return v;
  }
  
  @Override
  public void populate(BaseData o) throws SQLException {
    super.populate(o);
    // The type check and the field copy run only when isNull is false after super.populate.
    if (!isNull) {
      if (!(o instanceof SqlVariantData)) {
        throw new SQLException(
            "It is a development-time error to call 'populate' with this BaseData object.",
            "HY000");
      }
      SqlVariantData v = (SqlVariantData) o;
      System.arraycopy(v.collationBytes, 0, collationBytes, 0, 5);
      precision = v.precision;
      scale = v.scale;
      type = v.type;
      collation = v.collation;
      // A new delegate of the same base type is built from the copied header and filled from the
      // source's delegate, while the collation object itself is shared.
      delegate = createDelegate();
      delegate.populate(v.delegate);
    }
  }
  
  @Override
  public void writeTo(ValueWriter out) throws SQLException {
    // The order is null flag, type, 5 collation bytes, precision, scale, then the delegate.
    // readFrom reads in the same order, so the two must change together.
    out.writeNull(isNull);
    if (!isNull) {
      out.writeByte(type);
      out.writeBytes(collationBytes, 0, 5);
      out.writeInt(precision);
      out.writeInt(scale);
      delegate.writeTo(out);
    }
  }
  
  @Override
  public void readFrom(ValueReader in) throws SQLException {
    isNull = in.readNull();
    if (isNull) {
      delegate = null;
    } else {
      type = in.readByte();
      in.readBytes(collationBytes, 0, 5);
      precision = in.readInt();
      scale = in.readInt();
      
      // The collation is not serialized; it is looked up again from the collation bytes through
      // the TDS connection.
      SQLServerImplConnection c = (SQLServerImplConnection) connection.protocol;
      
      try {
        TdsConnection p = c.tdsConnection;
        collation = p.lookupCharset(p.getCodePageName(collationBytes));
      } catch (UtilException e) {
        throw connection.getExceptionFactory().translateException(e);
      }
      
      // Built after the header fields are restored, because createDelegate and the reader
      // constructors use them.
      delegate = createDelegate();
      delegate.readFrom(in);
    }
  }
  
  @Override
  public Object getObject() throws SQLException {
    if (isNull) {
      return null;
    }
    return delegate.getObject();
  }
  
  @Override
  public void onData(TdsTokenReader reader, byte[] aa) throws SQLException {
    // Always throws exception 7046 from the connection's exception factory.
    throw reader.connection.connection.getExceptionFactory().createException(7046);
  }
  
}
