package dratalix.jdbc.sqlserverbase;

import dratalix.sqlserverutil.UtilLocalMessages;

/**
 * Localized messages of the base package.
 */
public class BaseLocalMessages extends UtilLocalMessages {
	
	/** revision information */
	private static String footprint =
		"$Revision: #3 $";
}
