package dratalix.jdbc.sqlserver;

import dratalix.jdbc.sqlserverbase.BaseDriver;

/**
 * The JDBC driver for SQL Server. Loading the class registers it with DriverManager; running it
 * prints the driver version.
 */
public class SQLServerDriver extends BaseDriver {
	private static String footprint = "$Revision: #1 $";

	static {
		// This runs once, when the class is first initialised, for example through Class.forName.
		registerDriver(new SQLServerDriver());
	}

	public static void main(String[] args) {
		printDriverVersion(new SQLServerDriver());
	}
}
