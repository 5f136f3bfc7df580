/*
 * JDBC column metadata over a column list taken from its source, which is either a server result
 * set or a statement. Each accessor first runs checkOpen and checkColumnIndex, then reads the
 * matching ColumnInfo. Table, schema and catalog names are filled lazily: when one is empty,
 * loadSchema runs at most once per instance and may reparse the statement's SQL. It then fires
 * zero-row probe queries per select item, copying table, schema and catalog onto consecutive
 * columns. Auto-increment is also resolved lazily through the connection's protocol and cached on
 * the column.
 */
package dratalix.jdbc.sqlserverbase;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class ResultSetMetaDataImpl implements ResultSetMetaData
{
    private static String footprint = "$Revision: #5 $";
    /**
     * Anything that is not a ServerResultSet is cast to BaseStatement by every method that
     * branches on the source.
     */
    protected Object source; // ServerResultSet or BaseStatement
    protected ColumnList columns;
    ExceptionFactory errors;
    /**
     * Set on the first load attempt, so a load that found nothing is never repeated.
     */
    boolean schemaLoaded;

    /**
     * Leaves source and columns unset; init must run before any accessor is used.
     */
    protected ResultSetMetaDataImpl()
    {}

    protected ResultSetMetaDataImpl(Object source, ExceptionFactory errors)
    {
	init(source, errors);
    }

    protected void init(Object source, ExceptionFactory errors)
    {
	this.source = source;
	this.errors = errors;
	resolveColumns();
    }

    /**
     * The column list is shared with the source, not copied, so schema names filled in later are
     * seen by the source too.
     */
    private final void resolveColumns()
    {
	if(source instanceof ServerResultSet)
	{	
	    columns = ((ServerResultSet)source).columns;
	}	
	else
	{
	    columns = ((BaseStatement)source).resultMetaData;
	}
    }
	
    public int getColumnCount() throws SQLException
    {
	checkOpen();
	return columns.getCount(1);
    }

    public boolean isAutoIncrement(int column) throws SQLException
    {
	checkOpen();
	checkColumnIndex(column);
	ColumnInfo ci = columns.getColumn(column);
	// readOnlyDefault marks a column whose auto-increment state has not been asked yet. The first
	// call asks the protocol by table and column name, stores the answer and clears the mark, so
	// later calls return the cached value.
	if(ci.readOnlyDefault)
	{
	    AbstractProtocol proto = null;
	    if(source instanceof ServerResultSet)
	    {
		proto = ((ServerResultSet)source).connection.protocol;
	    }
	    else
	    {
		proto = ((BaseStatement)source).connection.protocol;
	    }
	    ci.setAutoIncrement(proto.isAutoIncrementColumn(ci.tableName, ci.name));
	    ci.readOnlyDefault = false;
	}
	return ci.isAutoIncrement();
    }

    public boolean isCaseSensitive(int column) throws SQLException
    {
	checkOpen();
	checkColumnIndex(column);
	return columns.getColumn(column).isCaseSensitive();
    }

    public boolean isSearchable(int column) throws SQLException
    {
	checkOpen();
	checkColumnIndex(column);
	// Any searchable code other than 1 counts as searchable, so both 0 and 2 give true.
	return (columns.getColumn(column).getSearchable() != 1);
    }

    public boolean isCurrency(int column) throws SQLException
    {
	checkOpen();
	checkColumnIndex(column);
	return columns.getColumn(column).isCurrency();
    }

    public int isNullable(int column) throws SQLException
    {
	checkOpen();
	checkColumnIndex(column);
	return columns.getColumn(column).getNullable();
    }

    public boolean isSigned(int column) throws SQLException
    {
	checkOpen();
	checkColumnIndex(column);
	return columns.getColumn(column).isSigned();
    }

    public int getColumnDisplaySize(int column) throws SQLException
    {
	checkOpen();
	checkColumnIndex(column);
	return columns.getColumn(column).getDisplaySize();
    }

    public String getColumnLabel(int column) throws SQLException
    {
	checkOpen();
	checkColumnIndex(column);
	return columns.getColumn(column).label;
    }

    public String getColumnName(int column) throws SQLException
    {
	checkOpen();
	checkColumnIndex(column);
	return columns.getColumn(column).name;
    }

    public String getSchemaName(int column) throws SQLException
    {
	checkOpen();
	checkColumnIndex(column);
	String name = columns.getColumn(column).schemaName;
	// One load fills every column it can, so an empty name after that is returned as is.
	if((name == null || name.length() == 0 ) && !schemaLoaded)
	{
	    loadSchema();
	    name = columns.getColumn(column).schemaName;
	}
	return name;	
    }

    public int getPrecision(int column) throws SQLException
    {
	checkOpen();
	checkColumnIndex(column);
	return columns.getColumn(column).getPrecision();
    }

    public int getScale(int column) throws SQLException
    {
	checkOpen();
	checkColumnIndex(column);
	return columns.getColumn(column).getScale();
    }

    public String getTableName(int column) throws SQLException
    {
	checkOpen();
	checkColumnIndex(column);
	String name = columns.getColumn(column).tableName;

	if((name == null || name.length() == 0 ) && !schemaLoaded)
	{
	    loadSchema();
	    name = columns.getColumn(column).tableName;
	}

	return name;
    }

    public String getCatalogName(int column) throws SQLException
    {
	checkOpen();
	checkColumnIndex(column);
	String catalog = columns.getColumn(column).catalog;
	if((catalog == null || catalog.length() == 0) && !schemaLoaded)
	{
	    loadSchema();
	    catalog = columns.getColumn(column).catalog;
	}
	return catalog;
    }

    public int getColumnType(int column) throws SQLException
    {
	checkOpen();
	checkColumnIndex(column);
	return columns.getColumn(column).getSqlTypeCode();
    }

    public String getColumnTypeName(int column) throws SQLException
    {
	checkOpen();
	checkColumnIndex(column);
	return columns.getColumn(column).getTypeName();
    }

    public dratalix.sqlserverutil.ConversionContext getColumnInfo(int column) throws SQLException
    {
	checkOpen();
	checkColumnIndex(column);
	return columns.getColumn(column).charsetMapping;
    }

    /**
     * The name of the character set a column's data is stored in; columns without one (national,
     * binary and numeric columns) report "UTF-8", which needs no translation.
     */
    public String getCharsetName(int column) throws SQLException
    {
	checkOpen();
	checkColumnIndex(column);
	String name = columns.getColumn(column).charsetName;
	return (name == null) ? "UTF-8" : name;
    }

    public boolean isReadOnly(int column) throws SQLException
    {
	checkOpen();
	checkColumnIndex(column);
	return columns.getColumn(column).isReadOnly();
    }

    public boolean isWritable(int column) throws SQLException
    {
	checkOpen();
	checkColumnIndex(column);
	return columns.getColumn(column).isWritable();
    }

    public boolean isDefinitelyWritable(int column) throws SQLException
    {
	checkOpen();
	checkColumnIndex(column);
	return columns.getColumn(column).isDefinitelyWritable();
    }

    public String getColumnClassName(int col) throws SQLException
    {
	checkOpen();
	checkColumnIndex(col);
	// The Java class name is derived only from the SQL type code.
	return BaseData.getJavaClassName(columns.getColumn(col).getSqlTypeCode());
    }

    /**
     * A result set source counts as closed when its cursor is gone, its protocol is gone or the
     * protocol mode is 1. A statement source counts as closed when its statementImpl is gone.
     * Either way error 6009 is raised.
     */
    protected void checkOpen() throws SQLException
    {
	if(source instanceof ServerResultSet)
	{
	    ServerResultSet serverRS = (ServerResultSet)source;
	    if(serverRS.cursor == null || serverRS.connection.protocol == null || serverRS.connection.protocol.mode == 1)
	    {
		throw errors.createException(6009);
	    }
	}
	else
	{
	    BaseStatement dde = (BaseStatement)source;
	    if(dde.statementImpl == null || dde.connection.protocol == null || dde.connection.protocol.mode == 1)
	    {
		throw errors.createException(6009);
	    }
	}
    }

    /**
     * An index that is not a visible column raises error 6006, with the index text as its single
     * argument.
     */
    protected void checkColumnIndex(int column) throws SQLException
    {
	if (!columns.isVisibleColumn(column))
	{
	    Integer colInt = new Integer(column);
	    String msg[] = new String[1];
	    msg[0] = colInt.toString();
	    throw errors.createException(6006,
		msg);
	}
    }

    // retrieves schemaname, tablenames,label etc.
    private final void loadSchema() throws SQLException
    {
	// Set before any work, so an exception or a failed probe does not trigger probing again on the
	// next call.
	schemaLoaded = true; // don't try this again next time
		
	BaseStatement dd =  null;
	if(source instanceof ServerResultSet)
	    dd = ((ServerResultSet)source).statement;
	else
	    dd = (BaseStatement)source;

	// Only metadata modes 1 and 2 probe; in any other mode the names stay empty.
	if(dd.connection.metadataMode == 1 ||
		dd.connection.metadataMode == 2)
	    fillColumnInfo(dd);
    }

    private final void fillColumnInfo(BaseStatement st) throws SQLException
    {
	SqlCommand sqlCommand = st.statementImpl.sqlCommand;
	if (sqlCommand == null)
	    return;
	// Works on a fresh command built from the same SQL, so parsing for tables and select items
	// does not touch the statement's own command.
	SqlCommand clone = new SqlCommand(sqlCommand.getSql(), sqlCommand);
	int startColNumber = 0;
	dratalix.sqlserverutil.ObjectList tablenames = clone.getTables();
	SelectItem[] selectItems = clone.getSelectItems();
	if (tablenames == null || selectItems == null)
	{
	    return;
	}

	// startColNumber is a running 1-based result column index. An item that needs no lookup
	// advances it by one. A probe advances it by the number of columns the probe returned:
	// starting at 2, a probe returning 3 columns fills columns 2, 3 and 4 and leaves 5.
	startColNumber = 1;
	int numTabs = tablenames.size();
	int x = 0;
	while (x < selectItems.length)
	{
	    SelectItem item = selectItems[x];
	    if (item.isWildcard()) // "*"
	    {
		// this is one of two cases
		// 1- <table>.* or * on singleton table list
		// 2- multiple table names
		if (numTabs == 1) 
		    startColNumber = probeColumns(st.connection, tablenames, item, true, startColNumber);
		else 
		    startColNumber = probeColumns(st.connection, tablenames, item, true, startColNumber);
	    }
	    else if (item.needsAllTables())
	    {
		startColNumber = probeColumns(st.connection, tablenames, item, true, startColNumber);
	    }
	    else if (item.needsAnyTable())
	    {
		startColNumber = probeColumns(st.connection, tablenames, item, false, startColNumber);
	    }
	    else
		startColNumber++;

	    // not all schema may be found
	    if (startColNumber == -1)
		return;
	    x++;
	}
	return;
    }

    // tablenames must be non null
    private final int probeColumns(BaseConnection conn, dratalix.sqlserverutil.ObjectList tablenames, SelectItem item, boolean countAll, int startColNumber)
    {
	// With countAll true, tables are tried in order until one answers, and -1 comes back only if
	// the last one also fails. With countAll false, every table is probed, each adding its
	// columns, and any failure returns -1.
	int numTabs = tablenames.size();
	int x = 0;
	while (x < numTabs)
	{
	    TableReference tabI = (TableReference) tablenames.itemAt(x);
	    StringBuilder buff = new StringBuilder(5);
	    buff.append("SELECT " );
	    buff.append(item.getText());
	    buff.append(" FROM ");
	    buff.append(tabI.getQualifiedName() + " " + tabI.getAlias());
	    // The false condition returns no rows, so only the result's column count is used.
	    buff.append(" WHERE 0 = 1");
	    Statement stmt = null;
	    ResultSet rs = null;
	    try
	    {
		stmt = conn.createStatement();
		rs = stmt.executeQuery(buff.toString());
		int colCount = rs.getMetaData().getColumnCount();
		for (int y = 0; y < colCount; y++)
		{
		    // Each probe column is mapped onto the next consecutive column of this result.
		    applyMetadata(tabI, startColNumber++, conn);
		}

		if (countAll)
		    return startColNumber; // otherwise keep going
	    }
	    catch (SQLException e)
	    {
		// on the last table, or when not counting all, stop and return -1; otherwise try the next table
		if(x == numTabs - 1 || !countAll)
		    return -1;
	    }
	    finally
	    {
		// Statement and result set are closed on every exit path, including the early returns;
		// errors while closing are ignored.
		try
		{
		    if(rs != null)
			rs.close();
		    if(stmt != null)
			stmt.close();
		}
		catch (SQLException e)
		{}
	    }

	    x++;
	}

	// Reached only when countAll is false and every table answered, or when the table list is
	// empty.
	return startColNumber;
    }

    private final void applyMetadata(TableReference tabI, int column, BaseConnection conn)
    {
	// Missing columns are skipped, and only non-empty table, schema and catalog values overwrite
	// existing ones.
	ColumnInfo ci = columns.getColumn(column);
	if(ci == null)
	    return;
	String tbl = tabI.getTableName(conn);
	String schema = tabI.getSchema();
	String catalog = tabI.getCatalog();

	if(tbl != null && tbl.length() > 0)
	    ci.tableName = tbl;
	if(schema != null && schema.length() > 0)
	    ci.schemaName = schema;
	if(catalog != null && catalog.length() > 0)
	    ci.catalog = catalog;
    }
	
    /**
     *
     * Not part of the JDBC ResultSetMetaData interface.
     *
     */
    final String getColumnTitle(int columnIndex) throws SQLException
    {
	checkOpen();
	checkColumnIndex(columnIndex);
	return columns.getColumn(columnIndex).getCatalog();
    }

    public boolean isWrapperFor(Class<?> iface) {
	    return WrapperSupport.isWrapperFor(iface, this);
	}

    public <T> T unwrap(Class<T> iface) throws SQLException {
	Object obj = WrapperSupport.unwrap(iface, this);
	// No match in WrapperSupport becomes an SQLException with SQLState HY000.
	if (obj == null)
	    throw new SQLException ("Cannot unwrap object to class " + iface.getCanonicalName (), "HY000");
	return (T) obj;

    }
}
