/*
 * Declares the URL check that BaseDriver calls with a null list to test acceptance, or with one to
 * fill it.
 */
package dratalix.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * Interface for parsing urls.
 * 
 */
public interface BaseURLParser {
	
	/** revision information */
	public static final String footprint =
		"$Revision: #1 $";

	public boolean parseURL(String driverName, String url, DriverConnectionProperties p) throws SQLException;
}
