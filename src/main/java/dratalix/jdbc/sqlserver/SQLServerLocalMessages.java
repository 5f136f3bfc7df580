package dratalix.jdbc.sqlserver;

import dratalix.jdbc.sqlserverbase.BaseLocalMessages;

/**
 * Localized messages of the SQL Server driver, read from the SQLServerLocal bundle.
 */
public class SQLServerLocalMessages extends BaseLocalMessages {
	/**
	 * Revision tag of this file, held as a string constant.
	 */
	private static String footprint = "$Revision: #1 $";
}
