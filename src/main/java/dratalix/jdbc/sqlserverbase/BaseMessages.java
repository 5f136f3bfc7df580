package dratalix.jdbc.sqlserverbase;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Gets the appropriate error message string based on
 * the error key supplied.  If no driver-specific message
 * is found, the messages in the BaseLocal bundle are used.
 * 
 */
public final class BaseMessages {

	/**
	 * The error messages available to the driver.
	 */
	private static BaseLocalMessages localMessages;
	/**
	 * Messages specific to a driver implementation (if they exist)
	 */
	private  BaseLocalMessages specificMessages;

	/**
	 * Driver name
	 */
	private  String driverName;

	/**
	 * Prefix for driver errors
	 */
	private String prefix = null;

	/**
	 * Get the generic Base messages.
	 */
	static {
		// Loaded once per class load; a missing base bundle makes class initialization fail for
		// every BaseMessages.
		ResourceBundle baseMessages = ResourceBundle.getBundle("dratalix.jdbc.sqlserverbase.BaseLocal");
		localMessages = new BaseLocalMessages();
		localMessages.setResourceBundle(baseMessages);
	}

	/**
	 * Get the driver-specific messages.
	 */
	public BaseMessages(String name) throws SQLException {
		driverName = name;
		// Three names get fixed prefixes; every other name gives "[<name> JDBC Driver]".
		if (driverName.equals("DDCloud"))
			prefix = "[JDBC Cloud driver]";
		else if (driverName.equals("DDForge"))
			prefix = "[JDBC Forge driver]";
		else if (driverName.equals("DDHybrid"))
			prefix = "[JDBC Hybrid driver]";
		else
			prefix = "["+name+" JDBC Driver]";
		loadMessages();
	}

	/**
	 * Load the Base Messages. 
	 */
	public BaseMessages() throws SQLException {
		// The empty driver name only appears inside brackets when vendor codes are shown; prefix
		// stays null in this constructor.
		driverName = "";
		String basePackageName = "dratalix.jdbc.sqlserverbase";
		String stem = basePackageName+".BaseLocal";
		try {
			ResourceBundle resources = ResourceBundle.getBundle(stem);
			Class localClass = Class.forName(stem+"Messages");
			specificMessages = (BaseLocalMessages) localClass.newInstance();
			specificMessages.setResourceBundle(resources); 
		} catch (Exception e) {
			throw new SQLException(e.getMessage());
		}           
	}

	/**
	 * Load the driver-specific messages.
	 */
	private final void loadMessages() throws SQLException {
		String toLowerCase = driverName.toLowerCase();
		// The bundle and class names come from the driver name, for example "Foo" gives
		// dratalix.jdbc.foo.FooLocal and FooLocalMessages.
		String basePackageName = "dratalix.jdbc."+toLowerCase;
		String stem = basePackageName+"."+driverName+"Local";
		try {
			ResourceBundle resources = ResourceBundle.getBundle(stem);
			Class localClass = Class.forName(stem+"Messages");
			specificMessages = (BaseLocalMessages) localClass.newInstance();
			specificMessages.setResourceBundle(resources); 
		} catch (Exception e) {
			throw new SQLException(e.getMessage());
		}
	}

	/**
	 * Get the generic Base messages.
	 */
	public final BaseLocalMessages getLocalMessages() {
		return localMessages;
	}

	/**
	 * Format an error string in the following format:
	 * [vendor][Driver info][Message String]
	 */
	public String getMessage(int key, String arg[], boolean vendorCode) {
		String rawMessage = null;

		if (specificMessages != null)
			try {
				rawMessage = specificMessages.getMessage(key, arg);
			} catch (MissingResourceException e) {
				rawMessage = null;
			}

		// If no driver-specific message was found, fall back on the base messages.
		if (rawMessage == null)
			try {
				rawMessage = localMessages.getMessage(key, arg);
			} catch (MissingResourceException e) {
				// Arguments are dropped, so MessageFormat is not applied to the fallback text.
				rawMessage = "(Internal Error) Message " + key + " not found.";
				arg = null;
			}

		return formatMessage(rawMessage, arg, vendorCode);
	}

	protected String formatMessage(String rawMessage, String arg[], boolean vendorCode) {
		// The prefix and driver name are joined before formatting, so braces or quotes in them are
		// read as MessageFormat syntax whenever args are present.
		String msg =  "[Acme]"+prefix; 
		if (vendorCode)
			msg += "["+driverName+"]";
		msg += rawMessage;         
		if (arg != null)
			msg = MessageFormat.format(msg, arg);
		return msg;
	}    
}
