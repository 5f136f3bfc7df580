package dratalix.jdbc.sqlserver.tds;

import java.sql.SQLException;

import dratalix.jdbc.sqlserver.PacketChannel;
import dratalix.jdbc.sqlserver.PacketStream;
import dratalix.jdbc.sqlserver.SqlServerStatement;
import dratalix.jdbc.sqlserverbase.WarningChain;
import dratalix.jdbc.sqlserverbase.ParameterCollection;
import dratalix.jdbc.sqlserverbase.ParameterValue;
import dratalix.sqlserverutil.ObjectList;

/**
 * Extends SQL request class for sending SQL statements as remote procedure call
 * (RPC) messages.
 */
public class RpcRequest extends SqlRequest {
	private static String footprint = "$Revision: #4 $";

	private String procName;

	private boolean hasReturnValue2;

	/*----------------------------------------------------------------
	 * Constructor
	 *----------------------------------------------------------------*/
	public RpcRequest(
			TdsConnection connection,
			PacketStream packetStream,
			PacketChannel packetChannel,
			String procName,
			boolean hasReturnValue) {
		super(connection, packetStream, packetChannel);
		this.procName = procName;
		this.hasReturnValue2 = hasReturnValue;
	}

	/**
	 * Set the parameters for this statement.
	 */
	public void setParams(ObjectList paramRows, int maxPrecision,
			boolean unicode, int queryStyle, int charType) {
		// The cursor and charType fields carry the last three arguments under different names;
		// writeParams passes them on to each bind.
		super.paramRows = paramRows;
		super.maxPrecision = maxPrecision;
		this.unicode = unicode;
		this.queryStyle = queryStyle;
		this.charType = charType;

		// Allow creation of empty request
		if (paramRows == null) {
			return;
		}


		// Bind the parameters for the first set/batch.
		int colCount = ((ParameterCollection) paramRows.get(0)).getCapacity();
		// Parameters are numbered from 1; with a return value, position 1 gets no TdsParameter of
		// its own, so paramList is one shorter.
		for (int i = 1; i <= colCount; i++) {
			// the return value gets no parameter of its own
			if (i == 1 && hasReturnValue2) {
				// do nothing
			} else {
				markParam(new TdsParameter(connection, maxPrecision), i);
			}
		}
	}

	/**
	 * Execute an SQL RPC request.
	 */
	@Override
	public void processCommand(
			SqlServerStatement stmt,
			WarningChain loginContext ) throws SQLException {
		// Advance sequence number and reset execution state.
		reset();

		// Send multiple sets of parameters/rows if we are batching or there
		// are multiple rows of streamed parameters.
		if ((paramRows != null && paramRows.size() > 1)) {
			// One lock covers the whole batch so that no other request can be written between its
			// rows.
			synchronized (connection) {
				for (int i = 0; i < paramRows.size(); i++) {
					setPendingSql(procName, 0);

					// Build an RPC packet from parameters obtained from the current
					// parameter row.
					try {
						writeParams((ParameterCollection) paramRows.get(i));
						rebindParams();

						// Only the first row is written as the start of the request.
						writeRequest(i == 0);
					} catch (SQLException e) {
						clearPendingSql();
						throw e;
					}
				}
			}
		}

		else {
			// Allow for no parameters on first set/only set.
			setPendingSql(procName, 0);

			// Build an RPC packet from parameters obtained from the current
			// parameter row.
			if (paramRows != null) {
				writeParams((ParameterCollection) paramRows.get(0));
			}
			rebindParams();
		}

		// Execute the command.
		executeCommand(stmt);
	}

	/**
	 * Construct and write RPC parameters.
	 */
	private final void writeParams(
			ParameterCollection params) throws SQLException {
		if (params == null) {
			return;
		}

		int colCnt = params.getCapacity();
		ParameterValue param = null;

		if (params.state == 2) {
			for (int i = 1; i <= colCnt; i++) {
				// if return value then bypass
				if (i == 1 && hasReturnValue2) {
					// do nothing
				} else {
					TdsParameter tdsParam = null;
					// positions shift by one when the return value is skipped
					if (hasReturnValue2) {
						// With a return value, position 2 maps to paramList index 0.
						tdsParam = (TdsParameter) paramList.get(i - 2);
					} else {
						tdsParam = (TdsParameter) paramList.get(i - 1);
					}

					tdsParam.bindFromParameters(
							i,
							params,
							unicode,
							queryStyle,
							charType);
				}
			}
		}
		else {
			// set to true on the return parameter; all later parameters
			// are one position behind since the return parameter is skipped
			boolean isReturnParamPos = false;

			for (int i = 1; i <= colCnt; i++) {

				// The search stops after the first return parameter is found; later positions are
				// shifted by one.
				if (hasReturnValue2 && isReturnParamPos == false) {
					param = params.getValueAt(i, 1);
					if (param == null) {
						// Looks the parameter up under the other binding kind when the first
						// lookup finds none.
						param = params.getValueAt(i, 2);
					}
					if (param != null
							&& (param.name.equalsIgnoreCase("@RETURN_VALUE") || param.name
									.equalsIgnoreCase("RETURN_VALUE"))) {
						isReturnParamPos = true;
						continue;
					}
				}

				TdsParameter tdsParam = null;
				// consume the relative position
				if (isReturnParamPos) {
					tdsParam = (TdsParameter) paramList.get(i - 2);
				} else {
					tdsParam = (TdsParameter) paramList.get(i - 1);
				}

				tdsParam.bindFromParameters(
						i,
						params,
						unicode,
						queryStyle,
						charType);
			}
		}
	}
}
