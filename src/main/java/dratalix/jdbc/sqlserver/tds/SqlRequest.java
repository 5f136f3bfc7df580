/*
 * Builds one request, writes it to the server and reads back its output parameter values. A
 * request is started by setPendingOp (a procedure id) or setPendingSql (text), both of which empty
 * the outParams queue, and is then filled with addParam or rebindParams. writeRequest serializes
 * the name or id, the option flags and each queued parameter. executeCommand writes any
 * still-pending request, flushes it under the connection lock and resets the per-request return
 * state. While the response is read, readToken routes token -84 to readColumnMetadata, which
 * stores each returned value in the matching output parameter or directly in the bound row's
 * value.
 */
package dratalix.jdbc.sqlserver.tds;

import java.sql.SQLException;

import dratalix.jdbc.sqlserver.PacketChannel;
import dratalix.jdbc.sqlserver.PacketStream;
import dratalix.jdbc.sqlserver.SqlServerStatement;
import dratalix.jdbc.sqlserverbase.BaseData;
import dratalix.jdbc.sqlserverbase.ParameterValue;
import dratalix.jdbc.sqlserverbase.ParameterCollection;
import dratalix.jdbc.sqlserverbase.WarningChain;
import dratalix.sqlserverutil.ConversionContext;
import dratalix.sqlserverutil.ObjectList;
import dratalix.sqlserverutil.UtilException;

/**
 * SqlRequest extends TdsTokenReader by adding support for transmission of a request with
 * parameters to the server. It also reads the returned output parameter values.
 */
public class SqlRequest extends TdsTokenReader {
   private static String footprint = "$Revision: #6 $";

   /** SQL text written instead of a procedure id, if set. */
   public String pendingSql = null;
   /**
    * Procedure id for the next request, set by setPendingOp. writeRequest clears it to 0 after
    * use, and executeCommand writes a request only while it is above 0 or pendingSql is set.
    */
   public int sqlIndex;
   /**
    * Written as the 2-byte option field that follows the procedure name or id.
    */
   protected int outFlags = 0;

   /** The parameters written with the next request. */
   protected ObjectList outParams;
   /**
    * Every parameter of the statement, in order, built by markParam. It survives reset, whereas
    * outParams is emptied and refilled from it by rebindParams for each request.
    */
   public ObjectList paramList;

   /**
    * Rows of bound values; when output values are read, only the first row is consulted.
    */
   protected ObjectList paramRows;

   protected int maxPrecision;

   protected boolean unicode;

   protected int charType;
   protected int queryStyle;

   private int[] rowCounter;

   /** Counts the output parameter values read for the current request. */
   private int rowNumber;

   /**
    * Receives a value read without hasReturnValue when the first row has no value at position 1.
    */
   private BaseData pendingRow;

   public SqlRequest(TdsConnection conn, PacketStream in, PacketChannel out) {
      super(conn, in, out, 3);
      outParams = new ObjectList();
      paramList = new ObjectList();
      rowCounter = new int[1];
   }

   /**
    * paramList is left as it is, so the statement's parameters carry over to the next request.
    */
   public void reset() {
      outParams.clear();
      pendingSql = null;
      outFlags = 0;
      readState = 0;
   }

   /**
    * Appends in paramList order after whatever is already queued. On versions above 2,
    * readColumnMetadata can look up an unnamed value by its position in outParams, so the queue
    * order has to match what was written.
    */
   protected void rebindParams() {
      for (int i = 0; i < paramList.size(); i++)
         addParam((TdsParameter) paramList.get(i));
   }

   protected void markParam(TdsParameter pv, int i) {
      // pendingReset makes readColumnMetadata store a returned value directly into the bound row's
      // value at this index, when that value exists.
      pv.pendingReset = true;
      pv.index = i;
      paramList.add(pv);
   }

   public ObjectList getParamList() {
      return paramList;
   }

   /**
    * Serializes the queued request into valueSink without flushing; executeCommand or a batching
    * caller does the flush. tokenHeader is true for a standalone request or for the first request
    * of a batch.
    */
   public void writeRequest(boolean tokenHeader) throws SQLException {
      try {
         connection.setChannelMode(flags);

         // Separator before every request but the first of a batch.
         if (!tokenHeader)
            if (connection.getTdsVersion() > 2)
               valueSink.writeByte(-1);
            else
               valueSink.writeByte(-128);

         // Text set through setPendingSql wins over sqlIndex; it is written as a 2-byte character
         // count followed by the Unicode characters, and is then cleared.
         if (pendingSql != null) {
            valueSink.writeShort(pendingSql.length());
            valueSink.writeUnicode(pendingSql);

            pendingSql = null;
         } else if (connection.getTdsVersion() == 1) {
            // The procedure is written by name instead of by id.
            pendingSql = ProcedureNames.names[sqlIndex - 1];

            valueSink.writeShort(pendingSql.length());
            valueSink.writeUnicode(pendingSql);

            pendingSql = null;
            sqlIndex = 0;
         } else {
            // 65535 followed by the procedure id.
            valueSink.writeShort(65535);
            valueSink.writeShort(sqlIndex);
            sqlIndex = 0;
         }
         int n = outFlags;

         valueSink.writeShort(n);
         n = outParams.size();
         for (int i = 0; i < n; i++) {
            TdsParameter pv = (TdsParameter) outParams.valueAt(i);

            // A parameter carrying encryption metadata is written from getValueBytes through
            // writeBytesValue rather than through writeValue.
            if (pv.getEncryptionInfo() != null)
               pv.writeBytesValue(pv.getValueBytes(), valueSink);
            else
               pv.writeValue(valueSink);
         }
      } catch (UtilException e) {
         // A request cut short is ended so that the server discards it; the server's answer (a
         // DONE) is read and dropped.
         try {
            if (valueSink.abort()) {
               stream.resumeRead();
               stream.readByte();
               stream.resetState();
            }
         } catch (Exception ignored) {
            // the error reported is the one that cut the request
         }
         throw this.connection.errorFactory.translateException(e);
      }
   }

   /**
    * Starts a new request and drops any queued parameters, so addParam calls must come after this
    * one.
    */
   public void setPendingSql(String sql, int dirs) {
      pendingSql = sql;
      outFlags = dirs;
      outParams.clear();
   }

   /**
    * Works like setPendingSql but for a procedure id. pendingSql is left as it is, and
    * writeRequest writes a set pendingSql in preference to the id.
    */
   public void setPendingOp(int opcode, int dirs) {
      sqlIndex = opcode;
      outFlags = dirs;
      outParams.clear();
   }

   public void addParam(TdsParameter pv) {
      outParams.add(pv);
   }

   public void clearPendingSql() {
      pendingSql = null;
   }

   /**
    * Returns the rowNumber-th output parameter of the request, or null.
    */
   public TdsParameter getAggregateLabel(int rowNumber) {
      // Only output parameters are counted, and rowNumber is 1-based: with outParams [in, out A,
      // in, out B], rowNumber 2 returns B and rowNumber 3 returns null.
      TdsParameter pv;
      int n = outParams.size(), rn = 0, i;
      for (i = 0; i < n; i++) {
         pv = (TdsParameter) outParams.valueAt(i);
         if (pv.output) {
            rn++;
            if (rn == rowNumber)
               return pv;
         }
      }
      return null;
   }

   /**
    * Returns the output parameter of the request with the given name, or null.
    */
   public TdsParameter findOutParam(String paramName) {
      // Names are matched case-insensitively; input and unnamed parameters are skipped, and the
      // first hit is returned.
      int n = outParams.size();
      for (int i = 0; i < n; i++) {
         TdsParameter pv = (TdsParameter) outParams.valueAt(i);
         if (pv.output && pv.paramName != null && pv.paramName.equalsIgnoreCase(paramName))
            return pv;
      }
      return null;
   }

   /**
    * Reads a returned output parameter and stores its value in the matching parameter.
    */
   final void readColumnMetadata() throws SQLException {
      // Walks one returned-value token in order: header, name, three header fields, type byte with
      // its type-specific length fields, optional collation, then the value itself through
      // readSimpleValue or readLongValue. An unknown type byte throws 7005 instead.
      try {
         short ordinal = 0;
         short tokenLength = 0;
         // Versions above 2 start with a 2-byte ordinal; older ones start with a 2-byte token
         // length, which is used only to skip an unmatched value.
         if (connection.getTdsVersion() > 2)
            ordinal = stream.readShort();
         else
            tokenLength = stream.readShort();

         TdsParameter matchParam = null;
         // The name length byte counts characters and is doubled to a byte count, two bytes per
         // character: a 5-character name gives 10. A zero length means an unnamed value, which is
         // matched later by position.
         int nChars = stream.readByte() << 1;
         if (nChars != 0) {
            matchParam = findOutParam(stream.readString(nChars));

            // On older versions a value without a matching parameter is skipped.
            if (matchParam == null && connection.getTdsVersion() <= 2) {
               // tokenLength covers everything after the length field, and the length byte and the
               // name are already consumed: with tokenLength 30 and a 5-character name, 30 - 10 -
               // 1 = 19 bytes are skipped.
               stream.skip(tokenLength - nChars - 1);
               return;
            }
         }
         // Three header fields are read and ignored: one byte, then a 4-byte value on versions
         // above 2 or a 2-byte value otherwise, then a 2-byte value.
         stream.readByte();

         if (connection.getTdsVersion() > 2) {
            stream.readInt();
         } else {
            stream.readShort();
         }
         stream.readShort();

         byte srvType = stream.readByte();

         int paramLength = 0;
         short dataPrecision = 0;
         int dataLength = 0;

         // Each case consumes exactly the length fields its type carries; an unlisted type raises
         // error 7005 naming the type.
         switch (srvType) {
            case -91:
            case -89:
            case -83:
            case -81:
            case -25:
            case -17:
               // These types use a 2-byte length, and 65535 marks a long value that is read in
               // pieces.
               paramLength = stream.readUnsignedShort();
               dataLength = paramLength;
               break;

            case -15:
               // Three names follow if the flag is 1.
               if (stream.readByte() == 1) {
                  stream.readString(stream.readByte() << 1);
                  stream.readString(stream.readByte() << 1);
                  stream.readString(stream.readUnsignedShort() << 1);
               }
               break;

            // These types carry one unsigned length byte.
            case 36:
            case 38:
            case 104:
            case 109:
            case 111:
               dataLength = stream.readUnsignedByte();
               break;

            // No length fields follow for these types.
            case 40:
            case 48:
            case 50:
            case 52:
            case 56:
            case 61:
            case 62:
            case 127:
               break;

            // One unsigned byte follows, kept as dataPrecision.
            case 41:
            case 42:
            case 43:
               dataPrecision = stream.readUnsignedByte();
               break;

            // Three bytes follow, read into dataLength, paramLength and dataPrecision in that
            // order.
            case 106:
            case 108:
               dataLength = stream.readUnsignedByte();
               paramLength = stream.readUnsignedByte();
               dataPrecision = stream.readUnsignedByte();
               break;

            case 110:
               // dataPrecision is fixed at 4, and the single length byte goes to dataLength.
               dataPrecision = 4;
               dataLength = stream.readUnsignedByte();
               break;

            default: {
               String[] _args = new String[1];
               _args[0] = getDataTypeName(srvType);
               throw connection.errorFactory.createException(7005, _args);
            }
         }

         // The collation of character types comes in the next five bytes.
         ConversionContext ccx = null;
         // Only -89 and -81 turn these bytes into a charset; for -25 and -17 the bytes are read
         // and discarded. Before version 2 no bytes are read, and -81 or -89 use the connection's
         // current charset.
         if (connection.getTdsVersion() >= 2) {
            byte[] tmpBytes = new byte[5];

            switch (srvType) {
               case -89:
               case -81:
                  stream.readBytes(tmpBytes, 0, 5);
                  ccx = connection.lookupCharset(connection.getCodePageName(tmpBytes));
                  break;

               case -25:
               case -17:
                  stream.readBytes(tmpBytes, 0, 5);
                  break;

               default:
                  break;
            }
         } else if ((srvType == -81) || (srvType == -89)) {
            ccx = connection.currentCharset;
         }

         ParameterValue pendingValue;

         ParameterCollection pc = null;
         // Output values are taken from, and stored into, the first row's values only.
         if (paramRows != null)
            pc = (ParameterCollection) paramRows.get(0);

         if (hasReturnValue) {
            // rowNumber counts the values read since the last executeCommand and gives the
            // position used on versions up to 2.
            rowNumber++;

            // For an unnamed or unmatched value, versions above 2 take the outParams entry at its
            // ordinal and keep it only if it is an output parameter; older versions take the
            // rowNumber-th output parameter.
            if (matchParam == null) {
               if (connection.getTdsVersion() > 2) {
                  if (ordinal < outParams.size()) {
                     matchParam = (TdsParameter) outParams.valueAt(ordinal);

                     if (!matchParam.output)
                        matchParam = null;
                  }
               } else
                  matchParam = getAggregateLabel(rowNumber);
            }

            if (matchParam != null) {
               // A 65535 length on these types, or type -15, means a long value read by
               // readLongValue; every other value goes through readSimpleValue.
               if ((paramLength == 65535 && (srvType == -89 || srvType == -25 || srvType == -91))
                     || (srvType == -15)) {
                  // With pendingReset set and a value already present in the row at this
                  // parameter's index, the value is read straight into it with the final argument
                  // true. Otherwise it is read into matchParam.value, which getValueObject
                  // supplies from the type, the lengths and the current value.
                  if (matchParam.pendingReset) {
                     pendingValue = pc.getValueAt(matchParam.index, 2);

                     if (pendingValue != null) {
                        readLongValue(-1, pendingValue, srvType, ccx, true);
                        return;
                     }
                  }

                  matchParam.value = getValueObject(srvType, dataLength, paramLength, matchParam.value);
                  readLongValue(-1, matchParam.value, srvType, ccx, false);
                  return;
               }

               // Date and time types declared by name are read as those types.
               if (matchParam.typeName != null && connection.getBufferCode() >= 10
                     && connection.getTdsVersion() <= 3 && srvType == -25) {
                  // The type is renamed only when the parameter has a type name, getBufferCode is
                  // 10 or more, the TDS version is 3 or lower and the type byte is -25.
                  String name = matchParam.typeName.toLowerCase();

                  if (name.equals("date"))
                     srvType = 40;
                  else if (name.equals("time"))
                     srvType = 41;
                  else if (name.equals("datetime2"))
                     srvType = 42;
                  else if (name.equals("datetimeoffset"))
                     srvType = 43;
               }

               if (matchParam.pendingReset) {
                  pendingValue = pc.getValueAt(matchParam.index, 2);

                  if (pendingValue != null) {
                     readSimpleValue(-1, pendingValue, srvType, ccx, paramLength, dataPrecision, false, 0, true);
                     return;
                  }
               }

               matchParam.value = getValueObject(srvType, dataLength, paramLength, matchParam.value);
               readSimpleValue(-1, matchParam.value, srvType, ccx, paramLength, dataPrecision, false, 0, false);
               return;
            }

            // No parameter matched, so the value is still read, into a fresh object that is not
            // kept, and the stream moves past it.
            if ((paramLength == 65535 && (srvType == -89 || srvType == -25 || srvType == -91))
                  || (srvType == -15)) {
               readLongValue(-1, getValueObject(srvType, dataLength, paramLength, null), srvType, ccx, false);
               return;
            }

            readSimpleValue(-1, getValueObject(srvType, dataLength, paramLength, null), srvType, ccx, paramLength, dataPrecision, false, 0, false);
            return;
         }

         // Without hasReturnValue, the value goes to position 1 of the first row if that value
         // exists, or else into a new object stored in pendingRow.
         if ((paramLength == 65535 && (srvType == -89 || srvType == -25 || srvType == -91))
               || (srvType == -15)) {
            pendingValue = pc.getValueAt(1, 2);
            if (pendingValue != null) {
               readLongValue(-1, pendingValue, srvType, ccx, true);
               return;
            }
            pendingRow = getValueObject(srvType, dataLength, paramLength, null);
            readLongValue(-1, pendingRow, srvType, ccx, false);
            return;
         }

         pendingValue = pc.getValueAt(1, 2);

         if (pendingValue == null) {
            pendingRow = getValueObject(srvType, dataLength, paramLength, null);
            readSimpleValue(-1, pendingRow, srvType, ccx, paramLength, dataPrecision, false, 0, false);
            return;
         }

         readSimpleValue(-1, pendingValue, srvType, ccx, paramLength, dataPrecision, false, 0, true);
         return;
      } catch (UtilException e) {
         throw this.connection.errorFactory.translateException(e);
      }
   }

   @Override
   public void executeCommand(SqlServerStatement stmt) throws SQLException {
      // Sends whatever request is pending and prepares to read its response. A statement cancelled
      // before sending gets error 6078 with state HY008, its cancel flags are cleared, and nothing
      // is written.
      try {
         synchronized (connection) {
            // The statement was cancelled before it was sent.
            if (stmt != null && stmt.isCancelPending()) {
               // Same check as in processCommand: after a finished execution with no handle,
               // drainToEnd runs before the error is thrown.
               if (done && columnCodec.value.isNull())
                  drainToEnd(connection.messages);

               stmt.setCancelRequested(false);
               stmt.setCancelPending(false);

               throw connection.errorFactory.createException(6078, "HY008");
            }

            beginRead();

            // A batch written earlier by writeRequest has cleared both fields, so only the flush
            // below happens.
            if (pendingSql != null || sqlIndex > 0)
               writeRequest(true);

            valueSink.flush();

            // requestCount is raised once for each request that is sent.
            requestCount++;

            // The statement is flagged only after the flush, once the request has been handed to
            // the output.
            if (stmt != null)
               stmt.setCancelRequested(true);
         }
         // This step runs outside the connection lock.
         stream.resumeRead();

         // Per-request output state restarts here, so rowNumber positions and the return status
         // refer only to this request's response.
         rowNumber = 0;
         returnValue = 0;
         hasReturnValue = false;
      } catch (UtilException e) {
         throw this.connection.errorFactory.translateException(e);
      } catch (Error e) {
         // close the connection
         connection.connection.close();
         // An Error such as OutOfMemoryError propagates only after the connection has been closed.
         throw e;
      }
   }

   @Override
   public boolean readToken(byte token, WarningChain escaper) throws SQLException {
      // Only token -84, a returned output value, is handled here; all other tokens go to
      // TdsTokenReader.
      switch (token) {
         case -84:
            readColumnMetadata();
            return true;
         default:
            return super.readToken(token, escaper);
      }
   }

   /**
    * Passes the return status of the procedure (RETURNSTATUS) to the given parameter value.
    */
   public void writeFlags(ParameterValue dst) throws SQLException {
      // dst is left untouched when no return status was read for this request.
      if (hasReturnValue)
         dst.setInt(returnValue);
   }

   public void setMaxPrecision(int n) {
      maxPrecision = n;
   }

   /**
    * Builds the "name type, ..." list of the parameters.
    */
   public String buildParamSignature() throws SQLException {
      // Unlike buildParamDeclarations, this always uses getDeclaredType and fails with error 7079,
      // naming the parameter, when a type is missing; two parameters give "name1 type1,name2
      // type2".
      StringBuilder pnameList = new StringBuilder();

      for (int i = 0; i < paramList.size(); i++) {
         if (i > 0)
            pnameList.append(',');
         TdsParameter tp = (TdsParameter) paramList.get(i);
         String name = tp.getParamName();
         pnameList.append(name);
         pnameList.append(' ');
         String typeName = tp.getDeclaredType();
         if (typeName == null) {
            String[] s = new String[1];
            s[0] = name;
            throw connection.connection.getExceptionFactory().createException(7079, s);
         }
         pnameList.append(typeName);
      }

      return pnameList.toString();
   }

}
