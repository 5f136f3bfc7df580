/*
 * Part of the SQL Server stand-in used to run the driver here (see StandInServer); not part of
 * the driver jar.
 */
package stubs;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * An RPC that names a procedure of its own: it runs as a call of the H2 routine of that name
 * (CREATE ALIAS), with the parameters the client did not mark as output, in their order. A routine
 * that returns a result set sends its rows; the value of any other goes to the first output
 * parameter, or, when there is none, becomes the return status.
 */
final class NamedProcedures
{
	private NamedProcedures()
	{
	}

	/** Runs the procedure, adds the output parameters with their values to outputs and returns the return status. */
	static int call(SqlSession sql, TdsWriter out, String name, List<TdsSession.Param> params, List<TdsSession.Param> outputs)
		throws SQLException, IOException
	{
		// The schema and the ;number suffix are dropped, so any schema finds the routine, unlike
		// SQL Server.
		String bare = name.replaceAll("^.*\\.|[\\[\\]]|;\\d+$", "");
		Boolean table = null;
		try (PreparedStatement ps = sql.h2.prepareStatement(
			"SELECT DATA_TYPE IS NULL, ROUTINE_NAME FROM INFORMATION_SCHEMA.ROUTINES WHERE UPPER(ROUTINE_NAME) = UPPER(?)"))
		{
			ps.setString(1, bare);
			try (ResultSet rs = ps.executeQuery())
			{
				if (rs.next())
				{
					table = rs.getBoolean(1);
					bare = rs.getString(2);
				}
			}
		}
		if (table == null)
			throw SqlSession.error(2812, "Could not find stored procedure '" + name + "'.");
		List<TdsSession.Param> inputs = new ArrayList<>();
		for (TdsSession.Param p : params)
		{
			if (p.output)
				outputs.add(p);
			else
				inputs.add(p);
		}
		// Parameter names are ignored and inputs bind by position, unlike SQL Server, which binds
		// named RPC parameters by name.
		StringBuilder call = new StringBuilder("CALL \"" + bare.replace("\"", "\"\"") + "\"(");
		for (int i = 0; i < inputs.size(); i++)
			call.append((i == 0) ? "" : ", ").append(table ? "@P" + (i + 1) : "?");
		call.append(')');
		sql.beginTransaction();
		if (table)
		{
			for (int i = 0; i < inputs.size(); i++)
				sql.setVariable("@P" + (i + 1), inputs.get(i).value);
			sql.runBatch(call.toString(), out, true, false);
			return 0;
		}
		try (PreparedStatement ps = sql.h2.prepareStatement(call.toString()))
		{
			for (int i = 0; i < inputs.size(); i++)
				ps.setObject(i + 1, inputs.get(i).value);
			try (ResultSet rs = ps.executeQuery())
			{
				rs.next();
				if (!outputs.isEmpty())
				{
					outputs.get(0).value = outputs.get(0).type.fetch(rs, 1);
					return 0;
				}
				long status = rs.getLong(1);
				return rs.wasNull() ? 0 : (int) status;
			}
		}
	}
}
