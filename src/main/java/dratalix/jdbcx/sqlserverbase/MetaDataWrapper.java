/*
 * Presents database metadata for a ConnectionWrapper by forwarding each call to a driver-level
 * BaseDatabaseMetaData held in delegate. A wrapper becomes usable through bind, called either from
 * a constructor or later on an instance made with the package-private no-argument constructor, and
 * invalidate later nulls the delegate. Most methods share one shape: call the delegate, turn a
 * NullPointerException into the SQLException built by createClosedError, and pass any SQLException
 * to connection.handleException before rethrowing it. Methods that return a ResultSet also pass
 * the delegate's result, together with the same ConnectionWrapper, through
 * DriverUtil.classCreator.wrapResultSet, so callers receive the wrapped object rather than the
 * driver's own.
 */
package dratalix.jdbcx.sqlserverbase;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

import dratalix.jdbc.extensions.ExtDatabaseMetaData;
import dratalix.jdbc.sqlserverbase.BaseDatabaseMetaData;
import dratalix.jdbc.sqlserverbase.DriverUtil;
import dratalix.jdbc.sqlserverbase.WrapperSupport;

/**
 * Forwards every DatabaseMetaData call to a BaseDatabaseMetaData and reports failures through the
 * owning ConnectionWrapper. After invalidate the delegate is null, and each forwarding call
 * turns the NullPointerException from dereferencing it into the connection's closed error. The
 * connection field is kept after clearing because both the closed error and handleException need
 * it.
 */
public class MetaDataWrapper implements DatabaseMetaData, BaseDependent,
                                        ExtDatabaseMetaData {

  static private String footprint = "$Revision: #4 $";
  
  /**
   * Null before bind and after invalidate. The forwarding methods rely on the
   * NullPointerException this produces instead of testing for null first.
   */
  private BaseDatabaseMetaData delegate;
  /**
   * The owning ConnectionWrapper, set only by bind. Every failure path reads it: handleException
   * for driver errors and its exceptions factory in createClosedError. It is also handed to
   * wrapResultSet, so it must be non-null before any forwarding method runs.
   */
  private ConnectionWrapper connection;
  
  /**
   * Tells the owning connection that this dependent is finished, then runs Object's finalize
   * through super. The connection call comes first, so if it throws, super.finalize is not
   * reached. A wrapper that was never bound has a null connection and fails here with a
   * NullPointerException.
   */
  protected void finalizeWrapper() throws Throwable {
    connection.dependentFinalized();
    super.finalize();
  }

  @Override
  public void invalidate() {
    // Only the delegate is dropped. From here on, the forwarding methods reach the closed path on
    // their first dereference, and getConnection tests for null itself. A second call just assigns
    // null again, and a later bind makes the wrapper usable again.
    delegate = null;
  }
  // Non-locking. May or may not be null
  @Override
  public Object getDelegate() {
    return delegate;
  }
  

  /**
   * Leaves both fields null, so bind must run before any other method. Until then a forwarding
   * call reaches createClosedError, which dereferences the null connection, so a
   * NullPointerException escapes from the catch block instead of a SQLException.
   */
  MetaDataWrapper() {
  }

  /**
   * Binds at once. A null _delegate is accepted and yields a wrapper that starts in the closed
   * state. A non-null delegate that is not a BaseDatabaseMetaData makes bind throw
   * ClassCastException, so no wrapper is produced.
   */
  public MetaDataWrapper(DatabaseMetaData _delegate, 
      ConnectionWrapper connection) {
    bind(_delegate, connection);
  }

  /**
   * Wraps the metadata of a logical connection's physical connection. A closed connection or
   * metadata that cannot be read leaves the wrapper in the closed state.
   */
  public MetaDataWrapper(Connection connection) {
    // The cast is not guarded: a Connection that is not a ConnectionWrapper raises
    // ClassCastException, which the catch below does not cover, so the constructor fails instead
    // of producing a closed wrapper.
    ConnectionWrapper wrapper = (ConnectionWrapper)connection;
    try {
      // Follows handle to its physical connection and asks that connection for metadata. A null
      // handle or a null physical connection throws NullPointerException, and getMetaData may
      // throw SQLException; both land in the catch below. Unlike the forwarding methods, this path
      // does not call handleException.
      bind(wrapper.handle.connection.getMetaData(), wrapper);
    }
    catch (NullPointerException | SQLException e) {
      // The wrapper is still bound to the logical connection, so createClosedError has an
      // exceptions factory to use. Example: if handle's connection field is null, the getMetaData
      // step throws, delegate stays null, and a later getURL on the new wrapper throws the closed
      // error.
      bind(null, wrapper);
    }
  }

  /**
   * Replaces both fields at once. It serves both as the setup step for an instance made with the
   * no-argument constructor and as a way to point an existing wrapper at different metadata.
   */
  public void bind(DatabaseMetaData _delegate, 
      ConnectionWrapper _connection) {
    // The cast gives access to driver-specific members such as getClientApplicationNameLength,
    // which java.sql.DatabaseMetaData does not declare. Null passes the cast unchanged. Any other
    // implementation class throws ClassCastException before connection is assigned.
    delegate = (BaseDatabaseMetaData)_delegate;
    // Assigned after the delegate, so a failed cast in the previous step leaves the earlier
    // connection in place.
    this.connection = _connection;
  }
  
  /**
   * Template for nearly every method below. The delegate call is the only statement in the try. A
   * NullPointerException there comes either from a null delegate (never bound, failed constructor,
   * or invalidate) or from inside the delegate itself, and both cases are reported as the closed
   * error.
   */
  public boolean allProceduresAreCallable() throws SQLException {
    try {
      return delegate.allProceduresAreCallable();
    }
    catch (NullPointerException e) {
      // Trace after invalidate: delegate.allProceduresAreCallable() dereferences null, this catch
      // runs, and the caller receives the fresh SQLException from createClosedError.
      // handleException is not called on this path.
      throw createClosedError();
    }
    catch (SQLException e) {
      // The owning connection sees the driver's error before the caller does. The same exception
      // object is then rethrown rather than a new one being created.
      connection.handleException(e);
      // If handleException itself throws, that exception propagates instead and this rethrow is
      // not reached.
      throw e;
    }
  }

  /**
   * Same two catch paths as allProceduresAreCallable. The boolean comes unchanged from the
   * delegate, and nothing is cached, so each call asks the delegate again.
   */
  public boolean allTablesAreSelectable() throws SQLException {
    try {
      return delegate.allTablesAreSelectable();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * Returns whatever URL string the delegate reports, including null. Only a null delegate
   * triggers the closed error; a null return value reaches the caller as is.
   */
  public String getURL() throws SQLException {
    try {
      return delegate.getURL();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * The user name comes from the delegate at call time. This wrapper stores no user information of
   * its own and does not consult connection for it.
   */
  public String getUserName() throws SQLException {
    try {
      return delegate.getUserName();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }
  
  /**
   * Any read-only answer comes from the delegate. The wrapper keeps no read-only flag and does not
   * check the ConnectionWrapper's own state.
   */
  public boolean isReadOnly() throws SQLException {
    try {
      return delegate.isReadOnly();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * The four null-sorting queries from here on are independent delegate calls. The wrapper does
   * not check that their answers agree, so each is exactly what BaseDatabaseMetaData returns.
   */
  public boolean nullsAreSortedHigh() throws SQLException {
    try {
      return delegate.nullsAreSortedHigh();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean nullsAreSortedLow() throws SQLException {
    try {
      return delegate.nullsAreSortedLow();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean nullsAreSortedAtStart() throws SQLException {
    try {
      return delegate.nullsAreSortedAtStart();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean nullsAreSortedAtEnd() throws SQLException {
    try {
      return delegate.nullsAreSortedAtEnd();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * Product name and version pass through unchanged and are not cached. Once the wrapper is
   * invalidated, both report the closed error rather than an earlier value.
   */
  public String getDatabaseProductName() throws SQLException {
    try {
      return delegate.getDatabaseProductName();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public String getDatabaseProductVersion() throws SQLException {
    try {
      return delegate.getDatabaseProductVersion();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public String getDriverName() throws SQLException {
    try {
      return delegate.getDriverName();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public String getDriverVersion() throws SQLException {
    try {
      return delegate.getDriverVersion();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * The JDBC interface declares this method without throws SQLException, so the closed error
   * cannot be thrown here. With a null delegate, the NullPointerException from the dereference
   * reaches the caller directly, and handleException is not involved.
   */
  public int getDriverMajorVersion() {
    return delegate.getDriverMajorVersion();
  }

  /**
   * Same constraint as getDriverMajorVersion: no checked exception can be declared, so there is no
   * try block and no closed-error translation.
   */
  public int getDriverMinorVersion() {
    return delegate.getDriverMinorVersion();
  }

  /**
   * Back to the full shape. This method and usesLocalFilePerTable both turn a null delegate into
   * the closed error and report driver SQLExceptions to the connection.
   */
  public boolean usesLocalFiles() throws SQLException {
    try {
      return delegate.usesLocalFiles();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean usesLocalFilePerTable() throws SQLException {
    try {
      return delegate.usesLocalFilePerTable();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * The identifier-case queries that follow each make their own delegate call. None reads
   * another's answer, so after invalidate whichever is called first fails first.
   */
  public boolean supportsMixedCaseIdentifiers() throws SQLException {
    try {
      return delegate.supportsMixedCaseIdentifiers();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean storesUpperCaseIdentifiers() throws SQLException {
    try {
      return delegate.storesUpperCaseIdentifiers();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean storesLowerCaseIdentifiers() throws SQLException {
    try {
      return delegate.storesLowerCaseIdentifiers();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean storesMixedCaseIdentifiers() throws SQLException {
    try {
      return delegate.storesMixedCaseIdentifiers();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * The quoted-identifier variants mirror the unquoted ones above, with the same two catch paths
   * and no extra logic.
   */
  public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
    try {
      return delegate.supportsMixedCaseQuotedIdentifiers();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
    try {
      return delegate.storesUpperCaseQuotedIdentifiers();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
    try {
      return delegate.storesLowerCaseQuotedIdentifiers();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
    try {
      return delegate.storesMixedCaseQuotedIdentifiers();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * The quote string is returned exactly as the delegate gives it, with no default substituted.
   * Callers building SQL text from it depend entirely on the delegate's value.
   */
  public String getIdentifierQuoteString() throws SQLException {
    try {
      return delegate.getIdentifierQuoteString();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * The JDBC contract describes this result and the next four function lists as comma-separated
   * strings, but this wrapper neither splits nor checks them.
   */
  public String getSQLKeywords() throws SQLException {
    try {
      return delegate.getSQLKeywords();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public String getNumericFunctions() throws SQLException {
    try {
      return delegate.getNumericFunctions();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public String getStringFunctions() throws SQLException {
    try {
      return delegate.getStringFunctions();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public String getSystemFunctions() throws SQLException {
    try {
      return delegate.getSystemFunctions();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public String getTimeDateFunctions() throws SQLException {
    try {
      return delegate.getTimeDateFunctions();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * The escape string matters to callers that build name patterns for getTables, getColumns and
   * similar calls below. It is relayed without change.
   */
  public String getSearchStringEscape() throws SQLException {
    try {
      return delegate.getSearchStringEscape();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public String getExtraNameCharacters() throws SQLException {
    try {
      return delegate.getExtraNameCharacters();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * ALTER TABLE capability flags come straight from the delegate. This class itself issues no SQL
   * to answer them.
   */
  public boolean supportsAlterTableWithAddColumn() throws SQLException {
    try {
      return delegate.supportsAlterTableWithAddColumn();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean supportsAlterTableWithDropColumn() throws SQLException {
    try {
      return delegate.supportsAlterTableWithDropColumn();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean supportsColumnAliasing() throws SQLException {
    try {
      return delegate.supportsColumnAliasing();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean nullPlusNonNullIsNull() throws SQLException {
    try {
      return delegate.nullPlusNonNullIsNull();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * The no-argument form and the two-argument overload below are separate delegate calls. Neither
   * answer is derived from the other.
   */
  public boolean supportsConvert() throws SQLException {
    try {
      return delegate.supportsConvert();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * fromType and toType are passed on without validation. An unknown java.sql.Types code is left
   * for the delegate to handle, and any SQLException it raises goes through handleException before
   * being rethrown.
   */
  public boolean supportsConvert(int fromType, int toType) throws SQLException {
    try {
      return delegate.supportsConvert(fromType, toType);
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean supportsTableCorrelationNames() throws SQLException {
    try {
      return delegate.supportsTableCorrelationNames();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean supportsDifferentTableCorrelationNames() throws SQLException {
    try {
      return delegate.supportsDifferentTableCorrelationNames();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * The ORDER BY and GROUP BY capability queries that follow share the same two catch paths and
   * add nothing to the delegate's answers.
   */
  public boolean supportsExpressionsInOrderBy() throws SQLException {
    try {
      return delegate.supportsExpressionsInOrderBy();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean supportsOrderByUnrelated() throws SQLException {
    try {
      return delegate.supportsOrderByUnrelated();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean supportsGroupBy() throws SQLException {
    try {
      return delegate.supportsGroupBy();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean supportsGroupByUnrelated() throws SQLException {
    try {
      return delegate.supportsGroupByUnrelated();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean supportsGroupByBeyondSelect() throws SQLException {
    try {
      return delegate.supportsGroupByBeyondSelect();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * The LIKE escape answer belongs to the delegate. Callers that form patterns usually combine it
   * with getSearchStringEscape above.
   */
  public boolean supportsLikeEscapeClause() throws SQLException {
    try {
      return delegate.supportsLikeEscapeClause();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean supportsMultipleResultSets() throws SQLException {
    try {
      return delegate.supportsMultipleResultSets();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean supportsMultipleTransactions() throws SQLException {
    try {
      return delegate.supportsMultipleTransactions();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean supportsNonNullableColumns() throws SQLException {
    try {
      return delegate.supportsNonNullableColumns();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * The grammar-level flags here and the ANSI92 flags after them are each answered independently.
   * The wrapper enforces no ordering such as full implying intermediate.
   */
  public boolean supportsMinimumSQLGrammar() throws SQLException {
    try {
      return delegate.supportsMinimumSQLGrammar();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean supportsCoreSQLGrammar() throws SQLException {
    try {
      return delegate.supportsCoreSQLGrammar();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean supportsExtendedSQLGrammar() throws SQLException {
    try {
      return delegate.supportsExtendedSQLGrammar();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean supportsANSI92EntryLevelSQL() throws SQLException {
    try {
      return delegate.supportsANSI92EntryLevelSQL();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean supportsANSI92IntermediateSQL() throws SQLException {
    try {
      return delegate.supportsANSI92IntermediateSQL();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean supportsANSI92FullSQL() throws SQLException {
    try {
      return delegate.supportsANSI92FullSQL();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean supportsIntegrityEnhancementFacility() throws SQLException {
    try {
      return delegate.supportsIntegrityEnhancementFacility();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * supportsOuterJoins, supportsFullOuterJoins and supportsLimitedOuterJoins are three separate
   * calls. The wrapper does not enforce any relation among their results.
   */
  public boolean supportsOuterJoins() throws SQLException {
    try {
      return delegate.supportsOuterJoins();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean supportsFullOuterJoins() throws SQLException {
    try {
      return delegate.supportsFullOuterJoins();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean supportsLimitedOuterJoins() throws SQLException {
    try {
      return delegate.supportsLimitedOuterJoins();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * The schema, procedure and catalog terms are strings supplied by the delegate. Null or any
   * other value is returned unchanged.
   */
  public String getSchemaTerm() throws SQLException {
    try {
      return delegate.getSchemaTerm();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public String getProcedureTerm() throws SQLException {
    try {
      return delegate.getProcedureTerm();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public String getCatalogTerm() throws SQLException {
    try {
      return delegate.getCatalogTerm();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * This method and getCatalogSeparator together describe how qualified names are formed. Both are
   * read from the delegate at call time, so a caller combining them makes two calls that can fail
   * independently.
   */
  public boolean isCatalogAtStart() throws SQLException {
    try {
      return delegate.isCatalogAtStart();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public String getCatalogSeparator() throws SQLException {
    try {
      return delegate.getCatalogSeparator();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * The ten schema-usage and catalog-usage flags from here follow the same forwarding shape, with
   * no logic beyond the two catch paths.
   */
  public boolean supportsSchemasInDataManipulation() throws SQLException {
    try {
      return delegate.supportsSchemasInDataManipulation();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean supportsSchemasInProcedureCalls() throws SQLException {
    try {
      return delegate.supportsSchemasInProcedureCalls();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean supportsSchemasInTableDefinitions() throws SQLException {
    try {
      return delegate.supportsSchemasInTableDefinitions();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean supportsSchemasInIndexDefinitions() throws SQLException {
    try {
      return delegate.supportsSchemasInIndexDefinitions();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
    try {
      return delegate.supportsSchemasInPrivilegeDefinitions();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean supportsCatalogsInDataManipulation() throws SQLException {
    try {
      return delegate.supportsCatalogsInDataManipulation();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean supportsCatalogsInProcedureCalls() throws SQLException {
    try {
      return delegate.supportsCatalogsInProcedureCalls();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean supportsCatalogsInTableDefinitions() throws SQLException {
    try {
      return delegate.supportsCatalogsInTableDefinitions();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
    try {
      return delegate.supportsCatalogsInIndexDefinitions();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
    try {
      return delegate.supportsCatalogsInPrivilegeDefinitions();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * Positioned DELETE and UPDATE support, and SELECT FOR UPDATE support below, are reported by the
   * delegate. Nothing here checks cursor state.
   */
  public boolean supportsPositionedDelete() throws SQLException {
    try {
      return delegate.supportsPositionedDelete();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean supportsPositionedUpdate() throws SQLException {
    try {
      return delegate.supportsPositionedUpdate();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean supportsSelectForUpdate() throws SQLException {
    try {
      return delegate.supportsSelectForUpdate();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * Stored-procedure support is forwarded as given. getProcedures and getProcedureColumns further
   * down return wrapped result sets for the actual procedure lists.
   */
  public boolean supportsStoredProcedures() throws SQLException {
    try {
      return delegate.supportsStoredProcedures();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * The subquery flags that follow are each a single delegate call. Their results are not combined
   * or checked against one another.
   */
  public boolean supportsSubqueriesInComparisons() throws SQLException {
    try {
      return delegate.supportsSubqueriesInComparisons();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean supportsSubqueriesInExists() throws SQLException {
    try {
      return delegate.supportsSubqueriesInExists();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean supportsSubqueriesInIns() throws SQLException {
    try {
      return delegate.supportsSubqueriesInIns();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean supportsSubqueriesInQuantifieds() throws SQLException {
    try {
      return delegate.supportsSubqueriesInQuantifieds();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean supportsCorrelatedSubqueries() throws SQLException {
    try {
      return delegate.supportsCorrelatedSubqueries();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * UNION and UNION ALL support are asked separately, so one can succeed while the other fails
   * with a driver error.
   */
  public boolean supportsUnion() throws SQLException {
    try {
      return delegate.supportsUnion();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean supportsUnionAll() throws SQLException {
    try {
      return delegate.supportsUnionAll();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * The four open-cursor and open-statement flags describe the physical connection's behaviour
   * across commit and rollback. The wrapper only relays them.
   */
  public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
    try {
      return delegate.supportsOpenCursorsAcrossCommit();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
    try {
      return delegate.supportsOpenCursorsAcrossRollback();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
    try {
      return delegate.supportsOpenStatementsAcrossCommit();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
    try {
      return delegate.supportsOpenStatementsAcrossRollback();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * The int limits that follow come from the delegate. In the JDBC convention a zero result means
   * no limit or unknown, and the wrapper passes zero through without mapping it to anything else.
   */
  public int getMaxBinaryLiteralLength() throws SQLException {
    try {
      return delegate.getMaxBinaryLiteralLength();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public int getMaxCharLiteralLength() throws SQLException {
    try {
      return delegate.getMaxCharLiteralLength();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public int getMaxColumnNameLength() throws SQLException {
    try {
      return delegate.getMaxColumnNameLength();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public int getMaxColumnsInGroupBy() throws SQLException {
    try {
      return delegate.getMaxColumnsInGroupBy();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public int getMaxColumnsInIndex() throws SQLException {
    try {
      return delegate.getMaxColumnsInIndex();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public int getMaxColumnsInOrderBy() throws SQLException {
    try {
      return delegate.getMaxColumnsInOrderBy();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public int getMaxColumnsInSelect() throws SQLException {
    try {
      return delegate.getMaxColumnsInSelect();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public int getMaxColumnsInTable() throws SQLException {
    try {
      return delegate.getMaxColumnsInTable();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * The delegate's figure is reported as is. The wrapper does not count logical connections
   * itself.
   */
  public int getMaxConnections() throws SQLException {
    try {
      return delegate.getMaxConnections();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public int getMaxCursorNameLength() throws SQLException {
    try {
      return delegate.getMaxCursorNameLength();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public int getMaxIndexLength() throws SQLException {
    try {
      return delegate.getMaxIndexLength();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public int getMaxSchemaNameLength() throws SQLException {
    try {
      return delegate.getMaxSchemaNameLength();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public int getMaxProcedureNameLength() throws SQLException {
    try {
      return delegate.getMaxProcedureNameLength();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public int getMaxCatalogNameLength() throws SQLException {
    try {
      return delegate.getMaxCatalogNameLength();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * This method and doesMaxRowSizeIncludeBlobs are read separately. A caller combining them makes
   * two delegate calls, and each can fail on its own.
   */
  public int getMaxRowSize() throws SQLException {
    try {
      return delegate.getMaxRowSize();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
    try {
      return delegate.doesMaxRowSizeIncludeBlobs();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public int getMaxStatementLength() throws SQLException {
    try {
      return delegate.getMaxStatementLength();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public int getMaxStatements() throws SQLException {
    try {
      return delegate.getMaxStatements();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public int getMaxTableNameLength() throws SQLException {
    try {
      return delegate.getMaxTableNameLength();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public int getMaxTablesInSelect() throws SQLException {
    try {
      return delegate.getMaxTablesInSelect();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public int getMaxUserNameLength() throws SQLException {
    try {
      return delegate.getMaxUserNameLength();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * The delegate's answer is expected to be one of the Connection.TRANSACTION_ constants. It is
   * not compared with the logical connection's current isolation level.
   */
  public int getDefaultTransactionIsolation() throws SQLException {
    try {
      return delegate.getDefaultTransactionIsolation();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean supportsTransactions() throws SQLException {
    try {
      return delegate.supportsTransactions();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * level is forwarded unchecked. For example, Connection.TRANSACTION_SERIALIZABLE (8) reaches the
   * delegate as 8, and whether an out-of-range value is accepted or rejected is up to the
   * delegate.
   */
  public boolean supportsTransactionIsolationLevel(int level)
      throws SQLException {
    try {
      return delegate.supportsTransactionIsolationLevel(level);
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * The data-definition transaction flags from here through dataDefinitionIgnoredInTransactions
   * are independent delegate calls.
   */
  public boolean supportsDataDefinitionAndDataManipulationTransactions()
      throws SQLException {
    try {
      return delegate.supportsDataDefinitionAndDataManipulationTransactions();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
    try {
      return delegate.supportsDataManipulationTransactionsOnly();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
    try {
      return delegate.dataDefinitionCausesTransactionCommit();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
    try {
      return delegate.dataDefinitionIgnoredInTransactions();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * Result-set variant of the shape: the delegate's ResultSet is given to wrapResultSet together
   * with connection, and the wrapped object is returned. Wrapping happens inside the try, so a
   * NullPointerException or SQLException raised while wrapping takes the same catch paths as one
   * raised by the delegate.
   */
  public ResultSet getProcedures(String catalog, String schemaPattern,
      String procedureNamePattern) throws SQLException {
    try {
      // catalog, schemaPattern and procedureNamePattern reach the delegate untouched. Null and
      // pattern characters such as % keep whatever meaning the delegate gives them.
      ResultSet result = delegate.getProcedures(catalog, schemaPattern,
          procedureNamePattern);
      // wrapResultSet receives this same ConnectionWrapper, so the object handed back is built
      // with the owning connection rather than being the driver's ResultSet itself.
      return DriverUtil.classCreator.wrapResultSet(result, connection);
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public ResultSet getProcedureColumns(String catalog, String schemaPattern,
      String procedureNamePattern, String columnNamePattern)
      throws SQLException {
    try {
      ResultSet result = delegate.getProcedureColumns(catalog, schemaPattern,
          procedureNamePattern, columnNamePattern);
      return DriverUtil.classCreator.wrapResultSet(result, connection);
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * types may be null or an array of table-type names. This method passes the same array reference
   * it received straight to the delegate.
   */
  public ResultSet getTables(String catalog, String schemaPattern,
      String tableNamePattern, String[] types) throws SQLException {
    try {
      ResultSet result = delegate.getTables(catalog, schemaPattern,
          tableNamePattern, types);
      return DriverUtil.classCreator.wrapResultSet(result, connection);
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * The no-argument getSchemas and the two-argument overload later on are separate delegate calls,
   * and both wrap their results.
   */
  public ResultSet getSchemas() throws SQLException {
    try {
      ResultSet result = delegate.getSchemas();
      return DriverUtil.classCreator.wrapResultSet(result, connection);
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public ResultSet getCatalogs() throws SQLException {
    try {
      ResultSet result = delegate.getCatalogs();
      return DriverUtil.classCreator.wrapResultSet(result, connection);
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public ResultSet getTableTypes() throws SQLException {
    try {
      ResultSet result = delegate.getTableTypes();
      return DriverUtil.classCreator.wrapResultSet(result, connection);
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * Four arguments pass through in order to the delegate. A match with no rows is still wrapped
   * like any other result from the delegate.
   */
  public ResultSet getColumns(String catalog, String schemaPattern,
      String tableNamePattern, String columnNamePattern) throws SQLException {
    try {
      ResultSet result = delegate.getColumns(catalog, schemaPattern,
          tableNamePattern, columnNamePattern);
      return DriverUtil.classCreator.wrapResultSet(result, connection);
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public ResultSet getColumnPrivileges(String catalog, String schema,
      String table, String columnNamePattern) throws SQLException {
    try {
      ResultSet result = delegate.getColumnPrivileges(catalog, schema, table,
          columnNamePattern);
      return DriverUtil.classCreator.wrapResultSet(result, connection);
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public ResultSet getTablePrivileges(String catalog, String schemaPattern,
      String tableNamePattern) throws SQLException {
    try {
      ResultSet result = delegate.getTablePrivileges(catalog, schemaPattern,
          tableNamePattern);
      return DriverUtil.classCreator.wrapResultSet(result, connection);
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * scope and nullable pass straight through. scope is expected to be one of the bestRowTemporary,
   * bestRowTransaction or bestRowSession constants, and the wrapper does not check it.
   */
  public ResultSet getBestRowIdentifier(String catalog, String schema,
      String table, int scope, boolean nullable) throws SQLException {
    try {
      ResultSet result = delegate.getBestRowIdentifier(catalog, schema, table,
          scope, nullable);
      return DriverUtil.classCreator.wrapResultSet(result, connection);
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public ResultSet getVersionColumns(String catalog, String schema, String table)
      throws SQLException {
    try {
      ResultSet result = delegate.getVersionColumns(catalog, schema, table);
      return DriverUtil.classCreator.wrapResultSet(result, connection);
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public ResultSet getPrimaryKeys(String catalog, String schema, String table)
      throws SQLException {
    try {
      ResultSet result = delegate.getPrimaryKeys(catalog, schema, table);
      return DriverUtil.classCreator.wrapResultSet(result, connection);
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public ResultSet getImportedKeys(String catalog, String schema, String table)
      throws SQLException {
    try {
      ResultSet result = delegate.getImportedKeys(catalog, schema, table);
      return DriverUtil.classCreator.wrapResultSet(result, connection);
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public ResultSet getExportedKeys(String catalog, String schema, String table)
      throws SQLException {
    try {
      ResultSet result = delegate.getExportedKeys(catalog, schema, table);
      return DriverUtil.classCreator.wrapResultSet(result, connection);
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * All six arguments are passed to the delegate in the order received, parent table first and
   * foreign table second. Swapping the two groups would change which side of the key relation is
   * queried.
   */
  public ResultSet getCrossReference(String parentCatalog, String parentSchema,
      String parentTable, String foreignCatalog, String foreignSchema,
      String foreignTable) throws SQLException {
    try {
      ResultSet result = delegate.getCrossReference(parentCatalog, parentSchema,
          parentTable, foreignCatalog, foreignSchema, foreignTable);
      return DriverUtil.classCreator.wrapResultSet(result, connection);
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * Takes no arguments. The wrapped result lists the types the delegate reports as supported.
   */
  public ResultSet getTypeInfo() throws SQLException {
    try {
      ResultSet result = delegate.getTypeInfo();
      return DriverUtil.classCreator.wrapResultSet(result, connection);
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * unique and approximate are forwarded as given. For example, unique=true asks the delegate for
   * unique indexes only, and the wrapper does no row filtering of its own.
   */
  public ResultSet getIndexInfo(String catalog, String schema, String table,
      boolean unique, boolean approximate) throws SQLException {
    try {
      ResultSet result = delegate.getIndexInfo(catalog, schema, table, unique,
          approximate);
      return DriverUtil.classCreator.wrapResultSet(result, connection);
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * type is a ResultSet type constant forwarded unchecked. For example,
   * ResultSet.TYPE_FORWARD_ONLY (1003) reaches the delegate as 1003.
   */
  public boolean supportsResultSetType(int type) throws SQLException {
    try {
      return delegate.supportsResultSetType(type);
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * type and concurrency go to the delegate together as one question. The answer is not derived
   * from supportsResultSetType.
   */
  public boolean supportsResultSetConcurrency(int type, int concurrency)
      throws SQLException {
    try {
      return delegate.supportsResultSetConcurrency(type, concurrency);
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * The nine visibility and detection queries from here to insertsAreDetected each take a
   * result-set type and forward it unchanged.
   */
  public boolean ownUpdatesAreVisible(int type) throws SQLException {
    try {
      return delegate.ownUpdatesAreVisible(type);
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean ownDeletesAreVisible(int type) throws SQLException {
    try {
      return delegate.ownDeletesAreVisible(type);
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean ownInsertsAreVisible(int type) throws SQLException {
    try {
      return delegate.ownInsertsAreVisible(type);
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean othersUpdatesAreVisible(int type) throws SQLException {
    try {
      return delegate.othersUpdatesAreVisible(type);
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean othersDeletesAreVisible(int type) throws SQLException {
    try {
      return delegate.othersDeletesAreVisible(type);
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean othersInsertsAreVisible(int type) throws SQLException {
    try {
      return delegate.othersInsertsAreVisible(type);
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean updatesAreDetected(int type) throws SQLException {
    try {
      return delegate.updatesAreDetected(type);
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean deletesAreDetected(int type) throws SQLException {
    try {
      return delegate.deletesAreDetected(type);
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean insertsAreDetected(int type) throws SQLException {
    try {
      return delegate.insertsAreDetected(type);
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * Batch-update support is forwarded. No statement state is kept in this class.
   */
  public boolean supportsBatchUpdates() throws SQLException {
    try {
      return delegate.supportsBatchUpdates();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * types is an int array of java.sql.Types codes, or null, passed by the same reference to the
   * delegate. The result is wrapped with the owning connection.
   */
  public ResultSet getUDTs(String catalog, String schemaPattern,
      String typeNamePattern, int[] types) throws SQLException {
    try {
      ResultSet result = delegate.getUDTs(catalog, schemaPattern,
          typeNamePattern, types);
      return DriverUtil.classCreator.wrapResultSet(result, connection);
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }
  
  /**
   * There is no delegate call here that could fail, so the closed state has to be tested directly.
   * Without this test, an invalidated wrapper would still hand out its connection.
   */
  public Connection getConnection() throws SQLException {
    if (delegate == null)
      throw createClosedError();
    // Returns the logical ConnectionWrapper this metadata was bound to, not the physical
    // connection behind its handle.
    return connection;
  }
  
  /**
   * Builds a new SQLException on each call from the owning connection's exceptions factory but
   * does not throw it, which is why every catch writes throw createClosedError(). It needs
   * connection to be non-null.
   */
  final SQLException createClosedError() {
    // The same fixed code is passed to createException for every closed-state failure in this
    // class, so all of them produce the same kind of error.
    return connection.exceptions.createException(6009);
  }

  /**
   * Savepoint, named-parameter, multiple-result and generated-key support follow the same
   * forwarding shape from here on.
   */
  public boolean supportsSavepoints() throws SQLException {
    try {
      return delegate.supportsSavepoints();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean supportsNamedParameters() throws SQLException {
    try {
      return delegate.supportsNamedParameters();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean supportsMultipleOpenResults() throws SQLException {
    try {
      return delegate.supportsMultipleOpenResults();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean supportsGetGeneratedKeys() throws SQLException {
    try {
      return delegate.supportsGetGeneratedKeys();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * getSuperTypes and getSuperTables return wrapped result sets built from the delegate's answers
   * for the given patterns.
   */
  public ResultSet getSuperTypes(
      String catalog,
      String schemaPattern,
      String typeNamePattern) throws SQLException
  {
    try {
      ResultSet result = delegate.getSuperTypes(catalog, schemaPattern, typeNamePattern);
      return DriverUtil.classCreator.wrapResultSet(result, connection);
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public ResultSet getSuperTables(
      String catalog,
      String schemaPattern,
      String tableNamePattern) throws SQLException
  {
    try {
      ResultSet result = delegate.getSuperTables(catalog, schemaPattern, tableNamePattern);
      return DriverUtil.classCreator.wrapResultSet(result, connection);
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public ResultSet getAttributes(
      String catalog,
      String schemaPattern,
      String typeNamePattern,
      String attributeNamePattern) throws SQLException
  {
    try {
      ResultSet result = delegate.getAttributes(catalog, schemaPattern, 
        typeNamePattern, attributeNamePattern);
      return DriverUtil.classCreator.wrapResultSet(result, connection);
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * holdability is passed unchecked. For example, ResultSet.HOLD_CURSORS_OVER_COMMIT (1) reaches
   * the delegate as 1.
   */
  public boolean supportsResultSetHoldability(int holdability) throws SQLException
  {
    try {
      return delegate.supportsResultSetHoldability(holdability);
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * Reports whatever the delegate returns. This class keeps no holdability setting of its own.
   */
  public int getResultSetHoldability() throws SQLException
  {
    try {
      return delegate.getResultSetHoldability();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * Database version numbers are read from the delegate on each call. Unlike
   * getDriverMajorVersion, these methods declare SQLException, so a null delegate becomes the
   * closed error here.
   */
  public int getDatabaseMajorVersion() throws SQLException
  {
    try {
      return delegate.getDatabaseMajorVersion();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public int getDatabaseMinorVersion() throws SQLException
  {
    try {
      return delegate.getDatabaseMinorVersion();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * JDBC version numbers also come from the delegate rather than from any constant in this class.
   */
  public int getJDBCMajorVersion() throws SQLException
  {
    try {
      return delegate.getJDBCMajorVersion();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public int getJDBCMinorVersion() throws SQLException
  {
    try {
      return delegate.getJDBCMinorVersion();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * The int is relayed as is. Callers compare it with DatabaseMetaData.sqlStateXOpen or
   * sqlStateSQL.
   */
  public int getSQLStateType() throws SQLException
  {
    try {
      return delegate.getSQLStateType();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean locatorsUpdateCopy() throws SQLException
  {
    try {
      return delegate.locatorsUpdateCopy();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public boolean supportsStatementPooling() throws SQLException
  {
    try {
      return delegate.supportsStatementPooling();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * The getClient...Length methods are not declared by java.sql.DatabaseMetaData. They compile
   * because delegate has the BaseDatabaseMetaData type that bind casts to, and each returns the
   * delegate's int unchanged.
   */
  public int getClientApplicationNameLength() throws SQLException
  {
    try {
      return delegate.getClientApplicationNameLength();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public int getClientHostNameLength() throws SQLException
  {
    try {
      return delegate.getClientHostNameLength();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * Same forwarding shape as the other client-length queries. A zero or negative value from the
   * delegate is not adjusted here.
   */
  public int getClientUserLength() throws SQLException
  {
    try {
      return delegate.getClientUserLength();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public int getClientActionLength() throws SQLException
  {
    try {
      return delegate.getClientActionLength();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public int getClientIDLength() throws SQLException
  {
    try {
      return delegate.getClientIDLength();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public int getClientModuleLength() throws SQLException
  {
    try {
      return delegate.getClientModuleLength();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public int getClientProgramIDLength() throws SQLException
  {
    try {
      return delegate.getClientProgramIDLength();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public int getClientAccountingInfoLength() throws SQLException
  {
    try {
      return delegate.getClientAccountingInfoLength();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * Client-info properties come back as a result set wrapped with the owning connection, like the
   * catalog queries above.
   */
  public ResultSet getClientInfoProperties() throws SQLException
  {
    try {
      ResultSet result = delegate.getClientInfoProperties();
      return DriverUtil.classCreator.wrapResultSet(result, connection);
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * Whether an auto-commit failure closes all result sets is the delegate's answer, relayed
   * unchanged.
   */
  public boolean autoCommitFailureClosesAllResultSets() throws SQLException
  {
    try {
      return delegate.autoCommitFailureClosesAllResultSets();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * getFunctions and getFunctionColumns wrap their delegate results. Their pattern arguments pass
   * through unchanged.
   */
  public ResultSet getFunctions(String catalog, String schemaPattern,
      String functionNamePattern) throws SQLException
  {
    try {
      ResultSet result = delegate.getFunctions(catalog, schemaPattern, functionNamePattern);
      return DriverUtil.classCreator.wrapResultSet(result, connection);
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public ResultSet getFunctionColumns(String catalog, String schemaPattern,
      String functionNamePattern, String columnNamePattern) throws SQLException
  {
    try {
      ResultSet result = delegate.getFunctionColumns(catalog, schemaPattern,
          functionNamePattern, columnNamePattern);
      return DriverUtil.classCreator.wrapResultSet(result, connection);
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * Two-argument overload of getSchemas. It shares no code with the no-argument form, but both
   * wrap their results the same way.
   */
  public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException
  {
    try {
      ResultSet result = delegate.getSchemas(catalog, schemaPattern);
      return DriverUtil.classCreator.wrapResultSet(result, connection);
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * Forwarded with the usual two catch paths. A driver error reaches handleException before the
   * rethrow.
   */
  public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException
  {
    try {
      return delegate.supportsStoredFunctionsUsingCallSyntax();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }
  /**
   * Calls the delegate directly, outside the try-and-catch shape used by the other methods.
   * Whatever it returns or throws reaches the caller unchanged.
   */
  public RowIdLifetime getRowIdLifetime() throws SQLException
  {
    return delegate.getRowIdLifetime();
  }

  /**
   * Uses the full pattern again: a null delegate becomes the closed error, and driver errors are
   * reported to the connection.
   */
  public boolean generatedKeyAlwaysReturned() throws SQLException {
    try {
      return delegate.generatedKeyAlwaysReturned();
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  public ResultSet getPseudoColumns(String catalog, String schemaPattern,
      String tableNamePattern, String columnNamePattern) throws SQLException {
    try {
      // The delegate call is evaluated first, as the argument of wrapResultSet. Both steps sit
      // inside the try, so error handling matches the two-step form used by getColumns.
      return DriverUtil.classCreator.wrapResultSet(delegate.getPseudoColumns(catalog,
          schemaPattern, tableNamePattern, columnNamePattern), connection);
    }
    catch (NullPointerException e) {
      throw createClosedError();
    }
    catch (SQLException e) {
      connection.handleException(e);
      throw e;
    }
  }

  /**
   * The decision is left to WrapperSupport, given iface and this wrapper. The interface's throws
   * clause is narrowed, so this method cannot report the closed error even after invalidate.
   */
  public boolean isWrapperFor(Class<?> iface)  {
    return WrapperSupport.isWrapperFor(iface, this);        
  }

  public <T> T unwrap(Class<T> iface) throws SQLException  {
    // A null result from WrapperSupport.unwrap is the only failure signal checked here.
    Object result = WrapperSupport.unwrap(iface, this);
    // A null result becomes a SQLException with the general-error SQL state HY000 and the
    // requested class's canonical name in the message. For an anonymous or local class,
    // getCanonicalName returns null, and the message then ends with null.
    if (result == null)
      throw new SQLException(
          "Cannot unwrap object to class " + iface.getCanonicalName(),
          "HY000");
    // The cast is unchecked and relies on WrapperSupport returning an instance of iface. A
    // mismatch would appear as a ClassCastException where the caller assigns the result.
    return (T)result;
  }
}
