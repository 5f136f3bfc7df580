/*
 * Binds each row of parameter values into the statement's TdsParameter list and chooses, per
 * execution, how the SQL is sent: prepared to get a handle and then run through it, run through an
 * existing handle, or sent unprepared with its parameter declarations. The handle lives in
 * columnCodec.value, where a null value means nothing is prepared yet. The parameter types saved
 * at prepare time decide whether the handle can be reused. Several rows are written as one batch
 * under the connection lock and flushed by a single executeCommand. With column encryption on, the
 * server is first asked through sp_describe_parameter_encryption how each parameter is encrypted,
 * and the row is bound again.
 */
package dratalix.jdbc.sqlserver.tds;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import dratalix.jdbc.sqlserver.PacketChannel;
import dratalix.jdbc.sqlserver.PacketStream;
import dratalix.jdbc.sqlserver.SQLServerImplConnection;
import dratalix.jdbc.sqlserver.SqlServerStatement;
import dratalix.jdbc.sqlserver.columnencryption.CekValueList;
import dratalix.jdbc.sqlserver.columnencryption.ColumnEncryptionUtil;
import dratalix.jdbc.sqlserver.columnencryption.EncryptionMetadata;
import dratalix.jdbc.sqlserverbase.WarningChain;
import dratalix.jdbc.sqlserverbase.ParameterCollection;
import dratalix.jdbc.sqlserverbase.ServerResultSet;
import dratalix.jdbc.sqlserverbase.TypeCodes;
import dratalix.sqlserverutil.ObjectList;

/**
 * Base class for requests that send a SQL statement with one or more rows of parameters,
 * either prepared (using a statement handle) or unprepared.
 */
public abstract class AbstractSqlRequest extends SqlRequest {

   private static String footprint = "$Revision: #4 $";

   /**
    * Only when true can a single-row execution use a handle; when false, processCommand always
    * sends it unprepared through executeDefault.
    */
   protected boolean batchMode;
   protected String sql;
   protected TdsParameter paramBuffer;
   protected TdsParameter textParam;
   /**
    * forBrowse and forXml are read only by stripForClause, to trim the SQL text passed to
    * sp_describe_parameter_encryption.
    */
   protected boolean forBrowse;
   protected boolean forXml;

   /**
    * Limits the encryption describe call to the first single-row execution of this request; the
    * multi-row path checks the row index instead and leaves this flag alone.
    */
   private boolean firstExecution = true;

   public AbstractSqlRequest(TdsConnection conn, PacketStream in, PacketChannel out, boolean batchMode) {
      super(conn, in, out);
      this.batchMode = batchMode;
      done = false;
      sql = null;
      // createParams runs before configure, so the three fixed parameters are built with
      // maxPrecision still at its initial value.
      createParams();
   }

   /**
    * Must run before processCommand, because it builds paramList, which bindRow, paramsChanged and
    * the declaration builders all walk.
    */
   public void configure(ObjectList pRows, int maxPrecision, boolean unicode, int queryStyle, int charType) {
      paramRows = pRows;
      this.maxPrecision = maxPrecision;
      this.unicode = unicode;
      this.queryStyle = queryStyle;
      this.charType = charType;

      // "paramRows" may be null if parameters are not used.
      if (pRows == null)
         return;

      // One parameter for each value of the first row.
      int n = ((ParameterCollection) pRows.get(0)).getCapacity();
      // Indexes are 1-based to match ParameterCollection positions: a first row of capacity 3
      // gives parameters 1, 2 and 3, and every later row is bound into these same objects.
      for (int i = 1; i <= n; i++)
         markParam(new TdsParameter(connection, maxPrecision), i);
   }

   /**
    * Only records the text; nothing is sent until processCommand, and the subclasses read sql when
    * they build the text parameter.
    */
   public final void executeIntQuery(String sql) {
      this.sql = sql;
   }

   protected void createParams() {
      // textParam carries the SQL text, paramBuffer the parameter declarations and
      // columnCodec the handle of the prepared statement.
      textParam = new TdsParameter(connection, maxPrecision);
      columnCodec = new TdsParameter(connection, maxPrecision);
      // A 4-byte value set to null; processCommand, paramsChanged and the drain checks read a null
      // value here as no prepared handle yet.
      columnCodec.value = connection.connection.protocol.createValue(4, TypeCodes.DEFAULT);
      columnCodec.value.setNull();
      paramBuffer = new TdsParameter(connection, maxPrecision);
   }

   @Override
   public void reset() {
      super.reset();
      // The superclass clears the queued request; done is cleared as well, so the next
      // processCommand does not drain because of this execution.
      done = false;
   }

   protected void dispatchExecute(SqlServerStatement stmt, WarningChain escaper)
   throws SQLException {
      // On TDS version 1, preparing and running are two steps, executeFirst then executeAlt; other
      // versions use the single executeNonFirst step.
      if (connection.getTdsVersion() == 1) {
         executeFirst(stmt, escaper);
         executeAlt(stmt, escaper);
      } else {
         executeNonFirst(stmt, escaper);
      }
   }

   /**
    * sendRequest and sendFallbackRequest only queue a request, run by handle or unprepared with
    * declarations; the batch loop writes it itself with writeRequest, so they must not send it.
    */
   protected abstract void sendRequest(WarningChain escaper) throws SQLException;

   protected abstract void sendFallbackRequest(WarningChain escaper) throws SQLException;

   /**
    * The execute methods do send: executeFirst is the prepare round trip that yields the handle,
    * executeAlt runs through the handle, executeDefault runs unprepared, and executeNonFirst is
    * the one-step path of dispatchExecute.
    */
   protected abstract void executeFirst(SqlServerStatement stmt, WarningChain escaper) throws SQLException;

   protected abstract void executeNonFirst(SqlServerStatement stmt, WarningChain escaper) throws SQLException;

   protected abstract void executeAlt(SqlServerStatement stmt, WarningChain escaper) throws SQLException;

   protected abstract void executeDefault(SqlServerStatement stmt, WarningChain escaper) throws SQLException;

   @Override
   public void processCommand(SqlServerStatement stmt, WarningChain escaper) throws SQLException {
      // done is set once a single-row prepare path has run; if it is set while no handle is held,
      // drainToEnd runs before any new request goes out.
      if (done && columnCodec.value.isNull())
         drainToEnd(escaper);

      // Several parameter rows are written as one batch of requests.
      if ((paramRows != null) && (paramRows.size() > 1)) {
         // Only the multi-row case is batched; a single row, or no rows at all, takes the else
         // branch below.
         SQLException pendingException = null;
         // Holding the connection monitor keeps the rows' requests contiguous in the output;
         // executeCommand locks the same monitor again, which Java allows because the lock is
         // reentrant.
         synchronized (connection) {
            int n = paramRows.size();
            int i;
            for (i = 0; i < n; i++) {
               ParameterCollection paramSet = (ParameterCollection) paramRows.get(i);

               try {
                  bindRow(paramSet);

                  // With column encryption, ask the server how the parameters are encrypted
                  // and bind the row again.
                  if (((SQLServerImplConnection) connection.connection.protocol).columnEncryptionSetting == 1
                        && (i == 0)) {
                     // Describe runs only for row 0; its metadata then stays on the shared
                     // TdsParameter objects that the following rows are bound into.
                     describeParams(sql);
                     bindRow(paramSet);
                  }
               } catch (SQLException e) {
                  // A bind failure stops the loop but not the batch: rows written so far are still
                  // flushed, and the exception is thrown after the lock is released. If row 2
                  // fails, rows 0 and 1 are executed first.
                  pendingException = e;
                  break;
               }

               // executeFirst is a separate round trip that obtains the handle. Flag 0 also saves
               // each parameter's type for paramsChanged, and reset drops the prepare call's
               // queued parameters before this row's run-by-handle request is queued.
               if (columnCodec.value != null && columnCodec.value.isNull()) {
                  // Not prepared yet: prepare first, then execute the handle.
                  String decls = buildParamDeclarations(0);
                  paramBuffer.bindStringValue((byte) 99, true, false, decls.length(), decls.length(), 0, decls);
                  executeFirst(stmt, escaper);
                  reset();
                  sendRequest(escaper);
               } else if (paramsChanged()) {
                  // The parameter types changed, so the statement is sent unprepared.
                  String decls = buildParamDeclarations(1);
                  // Flag 1 leaves the saved types as they were, so each later row is still
                  // compared with the types captured at prepare time.
                  paramBuffer.bindStringValue((byte) 99, true, false, decls.length(), decls.length(), 0, decls);
                  sendFallbackRequest(escaper);
               } else
                  sendRequest(escaper);

               // The first row is written without a leading separator; each later row gets the
               // batch separator byte from writeRequest.
               writeRequest(i == 0);
            }
            // writeRequest has already cleared sqlIndex and pendingSql, so executeCommand writes
            // nothing more here: it flushes the batch and counts it as one request. With i at 0
            // nothing was written and nothing is sent.
            if (i > 0)
               executeCommand(stmt);
         }
         if (pendingException != null)
            throw pendingException;
      } else {
         // Single row or no rows: with batchMode the handle path is used, otherwise the statement
         // always goes unprepared.
         if (batchMode) {
            if (paramRows != null)
               bindRow((ParameterCollection) paramRows.get(0));

            // With column encryption, ask the server how the parameters are encrypted
            // and bind the row again.
            if (((SQLServerImplConnection) connection.connection.protocol).columnEncryptionSetting == 1
                  && firstExecution) {
               describeParams(sql);
               if (paramRows != null)
                  bindRow((ParameterCollection) paramRows.get(0));
               firstExecution = false;
            }

            // No handle yet, so the statement is prepared and run through dispatchExecute, its
            // types are saved with flag 0, and done is set.
            if (columnCodec.value == null || columnCodec.value.isNull()) {
               String decls = buildParamDeclarations(0);
               paramBuffer.bindStringValue((byte) 99, true, false, decls.length(), decls.length(), 0, decls);
               dispatchExecute(stmt, escaper);
               done = true;
            } else {
               // With a handle, a type change in any parameter sends the statement unprepared with
               // fresh declarations; otherwise it runs through the handle.
               if (paramsChanged()) {
                  String decls = buildParamDeclarations(1);
                  paramBuffer.bindStringValue((byte) 99, true, false, decls.length(), decls.length(), 0, decls);
                  executeDefault(stmt, escaper);
               } else
                  executeAlt(stmt, escaper);
            }
         } else
            executeDefault(stmt, escaper);
      }
   }

   /**
    * A null row is a no-op. Parameter i takes position i of the row, so paramList must hold at
    * least as many entries as the row's capacity; configure sized it from the first row.
    */
   private final void bindRow(ParameterCollection params) throws SQLException {
      if (params == null)
         return;

      int n = params.getCapacity();

      for (int i = 1; i <= n; i++) {
         ((TdsParameter) paramList.get(i - 1)).bindFromParameters(i, params, unicode, queryStyle, charType);
      }
   }

   // True if there is no statement handle or a parameter's type has changed.
   private final boolean paramsChanged() {
      // The rest of the method stops at the first parameter whose type differs from the one saved
      // by buildParamDeclarations(0).
      if (columnCodec.value.isNull())
         return true;

      int n = paramList.size();

      for (int i = 1; i <= n; i++) {
         if (((TdsParameter) paramList.get(i - 1)).hasTypeChanged())
            return true;
      }

      return false;
   }

   // Builds the "name type, ..." declarations of the parameters; flag 0 also saves their types.
   private final String buildParamDeclarations(int flag) {
      // Entries are joined by a bare comma, so two parameters give "name1 type1,name2 type2". With
      // column encryption on, a parameter that has encryption metadata is declared with
      // getDeclaredType instead of sqlTypeName.
      int n = paramList.size();

      StringBuilder decls = new StringBuilder();

      for (int i = 1; i <= n; i++) {
         TdsParameter param = (TdsParameter) paramList.get(i - 1);

         if (flag == 0)
            param.saveTypeIndex();

         if (i != 1)
            decls.append(",");
         decls.append(param.paramName);
         decls.append(" ");

         if (((SQLServerImplConnection) connection.connection.protocol).columnEncryptionSetting == 1
               && param.getEncryptionInfo() != null)
            decls.append(param.getDeclaredType());
         else
            decls.append(param.sqlTypeName);
      }

      return decls.toString();
   }

   /**
    * Runs sp_describe_parameter_encryption with the SQL text and the parameter signature and reads
    * two result sets. The first is grouped into CekValueList objects in cekMap, and the second
    * attaches EncryptionMetadata to the parameters it names and fetches each key. Any SQLException
    * is rethrown as error 7077 carrying the original message, and 7078 is raised when the second
    * result set is missing.
    */
   private final void describeParams(String sql) throws SQLException {
      ServerResultSet cekList = null;
      CallableStatement stmt = null;
      CekValueList currentList = null;
      try {
         // Nothing to describe without parameters.
         if (paramList.size() == 0)
            return;

         // buildParamSignature throws 7079 for a parameter without a declared type; since it is
         // inside this try, that error is rethrown as 7077.
         String procedure = buildParamSignature();
         String tsql = stripForClause(sql);

         stmt = connection.connection.prepareCall("exec sp_describe_parameter_encryption ?,?");
         stmt.setNString(1, tsql);
         stmt.setNString(2, procedure);
         if (stmt.execute())
            cekList = (ServerResultSet) stmt.getResultSet();
      } catch (SQLException e) {
         String[] args = new String[]{e.getMessage()};
         throw connection.connection.getExceptionFactory().createException(7077, args);
      }

      Map<Integer, CekValueList> cekMap = new HashMap<Integer, CekValueList>();

      // First result set: the column encryption keys.
      try {
         while (cekList.next()) {
            int ordinal = cekList.getInt(1);
            CekValueList valueList;
            // The first row seen for an ordinal creates a new list; later rows with that ordinal
            // are added to the list already stored.
            if (!cekMap.containsKey(ordinal)) {
               valueList = new CekValueList(ordinal);
               cekMap.put(valueList.getCapacity(), valueList);
            } else
               valueList = cekMap.get(ordinal);

            valueList.addValue(cekList.getBytes(6), cekList.getInt(2),
                  cekList.getInt(3), cekList.getInt(4), cekList.getBytes(5),
                  cekList.getString(8), cekList.getString(7), cekList.getString(9));
         }
      } catch (SQLException e) {
         String[] args = new String[]{e.getMessage()};
         throw connection.connection.getExceptionFactory().createException(7077, args);
      }

      // Per-parameter details come only in the second result set, so its absence is an error of
      // its own.
      if (!stmt.getMoreResults())
         throw connection.connection.getExceptionFactory().createException(7078);

      // Second result set: the encryption of each parameter.
      try {
         cekList = (ServerResultSet) stmt.getResultSet();
         while (cekList.next()) {
            int ordinal = cekList.getInt(5);
            currentList = cekMap.get(ordinal);
            if (currentList != null && cekMap.size() < ordinal)
               throw new SQLException("Invalid key ordinal" + ordinal);
            String paramName = cekList.getString(2);
            byte isEncrypted = cekList.getByte(4);
            TdsParameter p = findParam(paramName);
            // Only parameters the server reports as encrypted, with column 4 non-zero, get
            // metadata. The alias is the parameter's own name, and fetchCek then loads the key
            // from that metadata through the connection.
            if (p != null && isEncrypted != 0) {
               p.setEncryptionInfo(new EncryptionMetadata(currentList, (short) ordinal, cekList.getByte(3), null, isEncrypted, cekList.getByte(6)));
               p.getEncryptionInfo().setAlias(p.getParamName());
               ColumnEncryptionUtil.fetchCek(p.getEncryptionInfo(), connection);
            }
            if (p != null)
               p.setEncrypted(true);
         }
      } catch (SQLException e) {
         String[] args = new String[]{e.getMessage()};
         throw connection.connection.getExceptionFactory().createException(7077, args);
      } finally {
         if (cekList != null)
            cekList.close();
         if (stmt != null)
            stmt.close();
      }
   }

   /**
    * Names are compared case-insensitively and the first match wins; parameters with a null name
    * are passed over, and null is returned when nothing matches.
    */
   private final TdsParameter findParam(String paramName) {
      for (Object o : paramList) {
         String pName = ((TdsParameter) o).getParamName();
         if (pName != null && pName.equalsIgnoreCase(paramName))
            return (TdsParameter) o;
      }

      return null;
   }

   // For FOR BROWSE / FOR XML queries, drops the text after the last "FOR".
   protected String stripForClause(String query) {
      if (!forBrowse && !forXml)
         return query;
      // Because the text is upper-cased before splitting, the result is upper case too. For
      // "select a from t for xml auto" the parts are "SELECT A FROM T " and " XML AUTO", so
      // "SELECT A FROM T " is returned.
      String[] splits = query.toUpperCase().split("FOR");
      // Without any "FOR" the split yields a single part, and the original query is returned as it
      // was, not upper-cased.
      if (splits.length < 2)
         return query;
      StringBuilder sb = new StringBuilder();
      // All parts but the last two are rejoined with "FOR", and the last part, the text after the
      // final FOR, is dropped: "A FOR B FOR C" becomes "A FOR B ".
      for (int i = 0; i < splits.length - 2; ++i) {
         sb.append(splits[i]);
         sb.append("FOR");
      }
      sb.append(splits[splits.length - 2]);

      return sb.toString();
   }

}
