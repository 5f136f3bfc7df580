/*
 * Part of the SQL Server stand-in used to run the driver here (see StandInServer); not part of
 * the driver jar. The README's start command runs this class.
 */
package stubs;

import sqlline.SqlLine;

/**
 * Starts the stand-in on a loopback port and opens sqlline, the JDBC console, connected to it
 * through the driver: jdbc:dratalix:sqlserver://localhost:PORT;databaseName=NAME with the
 * stand-in's user and password. Settings as StandInServer.fromSettings takes them. Quitting
 * sqlline stops the stand-in.
 */
public final class StandInConsole
{
	public static void main(String[] args) throws Exception
	{
		int status;
		try (StandInServer server = StandInServer.fromSettings(args))
		{
			String url = "jdbc:dratalix:sqlserver://localhost:" + server.getPort() + ";databaseName=" + server.database;
			System.out.println("SQL Server stand-in on port " + server.getPort() + "; connecting sqlline to " + url);
			status = SqlLine.start(new String[] { "-d", "dratalix.jdbc.sqlserver.SQLServerDriver", "-u", url,
				"-n", server.user, "-p", server.password }, null, true).ordinal();
		}
		System.exit(status);
	}
}
