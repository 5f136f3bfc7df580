/*
 * Scans the SQL text of a call with a token state machine to find each exec or execute (or
 * dd_exec) statement, its procedure name and its parameter markers. For each statement,
 * runMetadataQuery asks the server for that procedure's parameter metadata and keeps the request
 * open. Each row that applyTypeName, applyTypeAndPrecision or finishRequest later reads stands for
 * one parameter, taken in order; type names, and lengths when getTdsVersion is 3 or more, are
 * copied onto the matching TdsParameter entries. Markers are numbered across the whole text, so
 * the parameter list is indexed by a running count that is never reset between statements. The
 * open request is released before the next query is sent and when fetchParameters returns or
 * throws SQLException.
 */
package dratalix.jdbc.sqlserver;

import java.sql.SQLException;

import dratalix.jdbc.sqlserver.tds.TdsConnection;
import dratalix.jdbc.sqlserver.tds.TdsParameter;
import dratalix.jdbc.sqlserver.tds.TdsSqlCommand;
import dratalix.jdbc.sqlserverbase.ExceptionFactory;
import dratalix.jdbc.sqlserverbase.SqlToken;
import dratalix.jdbc.sqlserverbase.SqlTokenizer;
import dratalix.sqlserverutil.ObjectList;

// This class reads procedure parameter information from SQL Server using
// sp_sproc_columns or sys.sp_procedure_params_*.
public class ProcedureParamReader
{
    private static String footprint="$Revision: #3 $";
    public ExceptionFactory errorFactory;

    // the command we're retrieving parameter metadata for
    private String sqlText;
    /**
     * Parameters of the whole text, 0-based: row data for the marker counted as n goes to entry
     * n-1.
     */
    ObjectList params;
    /**
     * Set from the constructor's getParameterType flag. When true, a marker placed just after exec
     * is not counted, and the procedure's first metadata row is read and dropped.
     */
    boolean skipMetadata;
    TdsConnection tdsConnection;

    // context for this command
    PacketStream context;
    /**
     * context and settings are handed to every TdsSqlCommand this reader creates.
     */
    PacketChannel settings;
    
    // the active request to the server. If you want to check on how things are
    // going, look here.
    TdsSqlCommand request;
    
    // constructor
    public ProcedureParamReader (ExceptionFactory errorFactory, TdsConnection tdsconnection, PacketStream context, PacketChannel per, String cmd, ObjectList parameters, boolean getParameterType)
    {
        this.errorFactory = errorFactory;
        tdsConnection=tdsconnection;
        this.context = context;
        settings = per;
        sqlText = cmd;
        params = parameters;
        skipMetadata = getParameterType;
    }

    // This method does the work of fetching parameters for the
    // given procedure from the server, and applying parameter
    // information that we obtain.
    protected void fetchParameters () throws SQLException
    {
        SqlToken token;
        SqlTokenizer tknzr;
        // 1-based count of the markers seen so far in the whole text; a new exec does not reset
        // it.
        int param_count = 0;
        String proc_name = "";
        int current_state=1;
        int action = 10;
        // Set to 1 when a marker comes directly after exec, before the procedure name; only then
        // may the first metadata row be applied to that marker.
        int multi_param = 0;
                
        try
        {
            tknzr = new SqlTokenizer();
            tknzr.setInput(sqlText,'\'','\"');

            // The tokens are scanned by a state machine: each state picks the
            // next state and the action to perform on the token. State 11 ends
            // the scan on an unexpected token, state 12 ends it normally.
            while ((current_state != 12) && (current_state != 11))
            {
                token = tknzr.nextToken();
                // Type 17 tokens are skipped without running either switch, so the state is
                // unchanged.
                if (token.type == 17)
                    continue;
                
                // lookup the action and next state using current state and token class
                switch (current_state) {

                    case 1:
                        // In state 1, before any exec, type 8 markers are only counted (action 5)
                        // so that later parameter indexes allow for them. dd_exec is accepted like
                        // exec and its token text is rewritten to exec.
                        if (token.type == 9 && (token.text.equalsIgnoreCase("execute") || token.text.equalsIgnoreCase("exec"))) {
                            current_state = 2;
                            action=1;
                        }
                        else if (token.type==9 && token.text.equalsIgnoreCase("dd_exec")){
                            token.text="exec";
                            current_state = 2;
                            action=1;
                        }
                        else if (token.type == 8) {
                            current_state = 1;
                            action=5;
                        }
                        else if (token.type == 6) {
                            current_state = 12;
                            action = 10;
                        }
                        else {
                            current_state = 1;
                            action = 10;
                        }
                        break;

                    case 2:
                        // State 2 follows exec. A name token starts the procedure name. A marker
                        // instead goes first through states 3 and 4, which require a type 7 token
                        // and then the name.
                        if (token.type == 9 || token.type == 4) {
                            action = 8;
                            current_state = 5;
                        }
                        else if (token.type==8) {
                            current_state = 3;
                            action=6;
                        }
                        else {
                            current_state = 11;
                            action=10;
                        }
                        break;

                    case 3:
                        if (token.type == 7) {
                            current_state = 4;
                            action=10;
                        }
                        else {
                            current_state = 11;
                            action=10;
                        }
                        break;

                    case 4:
                        if (token.type == 9 || token.type==4) {
                            current_state = 5;
                            action=8;
                        }
                        else {
                            current_state = 11;
                            action=10;
                        }
                        break;

                    case 5:
                        // State 5 follows a name part. A type 5 token continues the name through
                        // state 6. A type 15 token must be followed by a type 16 token whose text
                        // parses as an int (states 7 and 8). Any other token ends the name and
                        // sends the metadata query.
                        if (token.type == 6) {
                            action = 3;
                            current_state = 12;
                        }
                        else if (token.type == 9 && (token.text.equalsIgnoreCase("execute") || token.text.equalsIgnoreCase("exec"))) {
                            current_state = 2;
                            action=2;
                        }
                        else if (token.type == 5) {
                            current_state = 6;
                            action=8;
                        }
                        else if (token.type == 15) {
                            current_state = 7;
                            action = 8;
                        } 
                        else if (token.type == 8) {
                            current_state = 9;
                            action=4;
                        }
                        else if (token.type == 14 || token.type == 16) {
                            current_state = 10;
                            action=11;
                        }
                        else {
                            current_state = 10;
                            action=3;
                        }
                        break;

                    case 6:
                        if (token.type==9 || token.type==4){
                            current_state = 5;
                            action=8;
                        }
                        else if (token.type==5) {
                            current_state = 6;
                            action=8;
                        }
                        else{
                            current_state = 11 ;
                            action=10;
                        }
                        break;

                    case 7:
                        if (token.type==16) {
                            current_state = 8;
                            action=7;
                        }
                        else {
                            current_state = 11;
                            action=10;
                        }
                        break;

                    case 8:
                        if (token.type == 6) {
                            current_state = 12;
                            action=3;
                        }
                        else if (token.type == 9 && (token.text.equalsIgnoreCase("execute") || token.text.equalsIgnoreCase("exec"))) {
                            current_state = 2;
                            action=2;
                        }
                        else if (token.type == 8) {
                            current_state = 9;
                            action=4;
                        }
                        else {
                            current_state = 10;
                            action=3;
                        }
                        break;
                        
                    // State 9 is entered right after a marker; unless its next token ends the text
                    // or starts another exec, that token only moves the scan to state 10, with no
                    // action.
                    case 9:
                        if (token.type == 6) {
                            current_state = 12;
                            action=10;
                        }
                        else if (token.type == 9 && (token.text.equalsIgnoreCase("execute") || token.text.equalsIgnoreCase("exec"))) {
                            current_state = 2;
                            action=1;
                        }
                        else {
                            current_state = 10;
                            action=10;
                        }
                        break;

                    // In state 10 each marker is counted and takes the next metadata row (action
                    // 9). Each type 14 or 16 token reads and drops one row (action 12) so that
                    // later markers stay aligned. Other tokens are passed over.
                    case 10:
                        if (token.type == 6) {
                            current_state = 12;
                            action=10;
                        }
                        else if (token.type == 9 && (token.text.equalsIgnoreCase("execute") || token.text.equalsIgnoreCase("exec"))) {
                            current_state = 2;
                            action=1;
                        }
                        else if (token.type == 8) {
                            current_state = 9;
                            action=9;
                        }
                        else if (token.type == 14 || token.type==16) {
                            current_state = 10;
                            action=12;
                        }
                        else {
                            current_state = 10;
                            action=10;
                        }
                        break;

                }
                
                //Perform Action
                switch (action)
                {
                    case 1:
                        // A new statement starts here: the name and the leading-marker flag are
                        // reset and any request left open by the previous statement is released,
                        // while param_count carries on.
                        multi_param=0;
                        proc_name = "";
                        if (request != null)
                        {
                            request.releaseConnection();
                            request = null;
                        }
                        break;

                    case 2:
                        // Queries the name collected so far. The first row goes to the leading
                        // marker's entry when one was counted; otherwise it is read and dropped,
                        // so that the rows that follow are taken by the markers that follow.
                        runMetadataQuery(proc_name);
                        if (!skipMetadata && multi_param != 0)
                        {
                            if (tdsConnection.getTdsVersion() < 3)
                                applyTypeName(param_count);
                            else
                                applyTypeAndPrecision(param_count);
                        }
                        else{
                            finishRequest();
                        }
                        // Unlike action 3, the request is released here, because state 2 now
                        // begins another statement.
                        proc_name = "";
                        if (request != null)
                        {
                            request.releaseConnection();
                            request = null;
                        }
                        break;

                    case 3:
                        runMetadataQuery(proc_name);
                        if (!skipMetadata && multi_param != 0)
                        {
                            if (tdsConnection.getTdsVersion() < 3)
                                applyTypeName(param_count);
                            else
                                applyTypeAndPrecision(param_count);
                        }
                        else{
                            finishRequest();
                        }
                        break;

                    case 4:
                        // A marker ended the name: after the first row is handled, the marker is
                        // counted and given the next row, whatever skipMetadata is.
                        runMetadataQuery(proc_name);
                        if (!skipMetadata && multi_param != 0)
                        {
                            if (tdsConnection.getTdsVersion() < 3)
                                applyTypeName(param_count);
                            else
                                applyTypeAndPrecision(param_count);
                        }
                        else{
                            finishRequest();
                        }
                        param_count += 1;
                        if (tdsConnection.getTdsVersion() < 3)
                            applyTypeName(param_count);
                        else
                            applyTypeAndPrecision(param_count);
                        break;

                    case 5:
                        param_count += 1;
                        break;

                    case 6:
                        // Counted only when metadata is wanted; multi_param is set either way, and
                        // with skipMetadata the first row is still dropped.
                        if (!skipMetadata)
                            param_count += 1;
                        multi_param = 1;
                        break;
                        
                    case 7:
                        try{
                            // Only a numeric suffix is accepted; otherwise state 11 ends the scan
                            // after this pass.
                            Integer.parseInt(token.text);
                            proc_name+=token.text;
                        }
                        catch(Exception e){
                            current_state=11;
                        }
                        break;
                        
                    case 8:
                        // Each name token's text is appended as it stands, separators included.
                        proc_name += token.text;
                        break;

                    case 9:
                        param_count += 1;
                        if (tdsConnection.getTdsVersion() < 3)
                            applyTypeName(param_count);
                        else
                            applyTypeAndPrecision(param_count);
                        break;

                    case 11:

                        // A type 14 or 16 token right after the name: the first row is handled as
                        // in action 3, then one more row is dropped for that token itself.
                        runMetadataQuery(proc_name);
                        if (!skipMetadata && multi_param != 0)
                        {
                            if (tdsConnection.getTdsVersion() < 3)
                                applyTypeName(param_count);
                            else
                                applyTypeAndPrecision(param_count);
                        }
                        else{
                            finishRequest();
                        }

                        finishRequest();

                        break;
                                 
                    case 12:
                        finishRequest();
                        break;
                }
            }

            // Releases the request left open by the last statement once the scan stops in state 11
            // or 12.
            if (request != null)
            {
                request.releaseConnection();
                request = null;
            }
            
            return;
        }
        catch (SQLException e)
        {
            // Any SQLException inside the scan is wrapped as error 7021, with proc_name as its
            // argument, after the open request is released.
            if (request != null)
            {
                request.releaseConnection();
                request = null;
            }
            String[] args = { proc_name };
            throw errorFactory.createException(e, 0, 7021, args);
        }
    }

    private final void runMetadataQuery (String name) throws SQLException
    {
         // Precondition: any earlier request has already been released, as every calling path
         // does, because the field is overwritten here.
         request = new TdsSqlCommand(tdsConnection, context, settings);
         if (tdsConnection.getTdsVersion() < 3) {
             // Single quotes in the name are doubled so that it stays inside the string literal;
             // the whole name, dots included, goes to sp_sproc_columns.
             request.setSql("sp_sproc_columns @procedure_name = '" + name.replace("'", "''") + "'");
         } else {
             // The name is split at its first and last dots. "p" sends only p. "dbo.p" gives owner
             // == catalog == 3, so catalog becomes -1 and the schema is dbo. "db.dbo.p" gives
             // schema dbo and drops db. "db..p" has owner == catalog + 1 and sends only p.
             int owner = name.lastIndexOf('.');
             int catalog = name.indexOf('.');
             String procName = "sys.sp_procedure_params_managed ";
             // The connection chooses between the rowset and managed procedures;
             // applyTypeAndPrecision uses the same test before it sets lengths.
             if (((SQLServerImplConnection) tdsConnection.connection.protocol).useRowsetParamMetadata())
                 procName = "sys.sp_procedure_params_rowset ";
             if (owner != -1 && owner != catalog + 1) {
            	 if (owner == catalog) catalog = -1;
                 request.setSql(procName + " @procedure_name = '" + name.substring(owner+1).replace("'", "''") + "',@procedure_schema = '" + name.substring(catalog+1,owner).replace("'", "''") + "'");
             }
             else {
                 request.setSql(procName + " @procedure_name = '" + name.substring(owner+1).replace("'", "''") + "'");
             }
         }
         // Sends the query and reads its leading tokens; rows are then taken one per readNextRow
         // call.
         request.executeCommand((SqlServerStatement)null);
         request.readTokens(1, null);
    }
    
    /**
     * Reads one metadata row and discards it; used where a row belongs to no marker or is not
     * wanted.
     */
    private final void finishRequest() throws SQLException
    {
        // consume the next row of the response
        request.readNextRow(null);
    }

    // Read the parameter information from the result set and apply
    // it to the parameter list.
    private final void applyTypeName (int paramNumber) throws SQLException
    {
        // SQL Server returns the stored procedure parameter metadata
        // as a result set. Here we fetch the next row of the result set
        // and retrieve the values we want from its columns.
        // Specifically, we want to get the data type name for this
        // parameter and apply it to the TdsParameter.
    	   
    	 if( request.readNextRow(null) == true){

        // When a row exists, columns 5 and 7 are read. The type name is applied to the 1-based
        // paramNumber only when column 5 holds 5 or 2, so other rows advance the position without
        // changing any parameter. Without a row, nothing happens.
        request.readRowsUpTo( 7, 10 );
        int type = request.getColumn(5).valueType.getInt();
            
        if ((type == 5) || (type == 2)) {
        	((TdsParameter) params.get(paramNumber - 1)).typeName = request.getColumn(7).valueType.getStringValue();
        }
    	 }
    	 
    }
    
    /**
     * Form of applyTypeName used when getTdsVersion is 3 or more: the type code is in column 6,
     * the precision in column 12 and the type name in column 16. They are applied to the 1-based
     * paramNumber only when the code is 5 or 2.
     */
    private final void applyTypeAndPrecision (int paramNumber) throws SQLException
    {
        if( request.readNextRow(null) == true)
        {

            request.readRowsUpTo( 16, 10 );
        		int type = request.getColumn(6).valueType.getInt();
        		int precision = request.getColumn(12).valueType.getInt();
   	        
            if ((type == 5) || (type == 2)) {
            	TdsParameter param = (TdsParameter) params.get(paramNumber - 1);
            	param.typeName = request.getColumn( 16 ).valueType.getStringValue();
            	// Precision -1 with varchar, nvarchar or varbinary becomes the (max) form with
            	// length 65535; for example nvarchar gives nvarchar(max). Other type names are
            	// kept as they are.
            	if (precision == -1)
            	{
            		if ( param.typeName.equalsIgnoreCase("varchar"))
            		{ 
            			param.typeName=param.typeName+"(max)";
             			param.length = 64 * 1024 - 1; // storage - 64K -1
            		}
            		else if ( param.typeName.equalsIgnoreCase("nvarchar"))
            		{ 
                    param.typeName=param.typeName+"(max)";
             			param.length = 64 * 1024 - 1; // storage - 64K -1
            		}
            		else if ( param.typeName.equalsIgnoreCase("varbinary"))
            		{
                    param.typeName=param.typeName+"(max)";
             			param.length = 64 * 1024 - 1; // storage - 64K -1
            		}
            	}
            	else if ( ((SQLServerImplConnection) tdsConnection.connection.protocol).useRowsetParamMetadata() && (param.typeName.equalsIgnoreCase("varchar") || param.typeName.equalsIgnoreCase("nvarchar") || param.typeName.equalsIgnoreCase("varbinary") || param.typeName.equalsIgnoreCase("char") || param.typeName.equalsIgnoreCase("nchar") || param.typeName.equalsIgnoreCase("binary")))
            	{ 
            		// Otherwise a length is taken from the precision column only for the six
            		// character and binary types and only with rowset metadata; for example char
            		// with precision 10 gets length 10.
            		param.length = precision;
            	}
            }
        }    	 
    }
}
