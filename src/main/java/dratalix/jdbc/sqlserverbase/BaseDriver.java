package dratalix.jdbc.sqlserverbase;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Logger;

import dratalix.jdbcspysqlserver.SpyClassUtility;
import dratalix.jdbcspysqlserver.SpyLoggerForDriver;

/**
 * Base implementation of the java.sql.Driver methods shared by the
 * driver implementations.
 * 
 * These include:
 * get(Major|Minor)Version()
 * acceptsURL()
 * connect()
 * getPropertyInfo()
 * getParentLogger()
 * 
 */
public abstract class BaseDriver implements Driver {
	private static String footprint = "$Revision: #8 $";

	/** the driver error factory */
	public ExceptionFactory errors = null;

	/**
	 * Print the driver version.
	 */
	protected static void printDriverVersion(BaseDriver d) {	
		// Any failure, including a missing message bundle, is only printed to standard error so
		// that printing the version never throws.
		try {
			String driverName = DriverUtil.getDriverName(d);
			BaseMessages msgs = new BaseMessages(driverName);
			String arg[] = new String[1];
			BaseConnection dc = DriverUtil.newConnection(driverName);
			// A throwaway connection that is never opened is used only to reach the metadata that
			// reports the driver version.
			arg[0] = DriverUtil.classCreator.createDatabaseMetaData(dc, null).getDriverVersion();
			System.out.println(msgs.getMessage(6016,arg, false));
			System.out.flush();
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Register the driver with DriverManager.
	 */
	protected static void registerDriver(BaseDriver driver) {
		try {
			// A failed registration is ignored; the driver then just cannot be reached through
			// DriverManager.
			DriverManager.registerDriver(driver);
		} catch (Exception e) {		
		}
	}

	/**
	 * True if the driver recognizes the URL supplied.
	 */
	public final boolean acceptsURL(String u) throws SQLException {
		String driverName = DriverUtil.getDriverName(this);
		// Passing null as the attribute list makes the parser only check whether the URL is
		// accepted, without collecting properties.
		return DriverUtil.loadUrlParser(driverName).parseURL(driverName, u, null /* don't need attribute list */);
	}

	/**
	 * Connect to the specified URL, using the specified properties.
	 */
	public final Connection connect(String urlString, Properties suppliedProperties) throws SQLException {
		BaseConnection baseConnection = null;

		DriverProperties dp = null;

		String driverName = DriverUtil.getDriverName(this);
		baseConnection = DriverUtil.newConnection(driverName);
		DriverConnectionProperties attributes = new DriverConnectionProperties();

		try {
			// Each connect gets its own error factory built from the shared cached one.
			ExceptionFactory argError = getErrors();
			// Parse the URL into the attribute list.
			BaseURLParser up = DriverUtil.loadUrlParser(driverName);
			boolean isURL = up.parseURL(driverName, urlString, attributes);
			String spyAttributes = null;
			if (isURL) {
				String s1 = attributes.getSafeProperty("SpyAttributes");            
				String s2 = null;

				if (suppliedProperties != null) {
					Enumeration e = suppliedProperties.propertyNames();

					while (e.hasMoreElements()) {
						String key = (String) e.nextElement();

						// Keys are matched ignoring case and surrounding spaces; if several keys
						// match, the last one enumerated wins.
						if (key.trim().equalsIgnoreCase("SPYATTRIBUTES")) {
							s2 = suppliedProperties.getProperty(key);
						}
					}
				}

				// A SpyAttributes value in the supplied properties overrides the URL value, and
				// the URL entry is removed so only one copy reaches attribute processing.
				if (s1 == null) {
					spyAttributes = s2;
				} else {
					attributes.remove("SpyAttributes");

					if (s2 != null) {
						spyAttributes = s2;
					} else {
						spyAttributes = s1;
					}
				}

				// Add the specified properties.
				if (suppliedProperties != null) {
					attributes.loadProperties(suppliedProperties);
				} 
				spyAttributes = filterAttributes(spyAttributes,attributes);
				// Get the LoginTimeout property if present.  We'll need it later.
				String loginTimeout = attributes.getSafeProperty("loginTimeout");

				baseConnection.protocol.configure(attributes,baseConnection,argError);
				dp = baseConnection.getDriverProperties();
				//  Apply to java passed properties as defaults.
				attributes.applyDriverPropertyInfo(dp);                   
				// If the login timeout was not set by the user,
				// transfer the static driver value on the DriverManager
				// to the connection's property.
				if (loginTimeout == null) {
					// Only consulted when neither the URL nor the properties set loginTimeout; 0
					// means DriverManager has no timeout set.
					int defaultTimeout = DriverManager.getLoginTimeout();

					// If the static value is non-zero, explicitly set it
					// on the connection.
					if (defaultTimeout != 0) {
						attributes.putProperty("LOGINTIMEOUT", String.valueOf(defaultTimeout));
					} // Otherwise, if the driver default is not already set, set it.
					else if (dp.getProperty("loginTimeout") == null) {
						// Sets an explicit 0 only when the driver properties have no default of
						// their own.
						attributes.putProperty("loginTimeout", "0");
					}
				}

				try {
					// Validate the attributes against the driver properties.
					attributes.validateDriverProperties(dp, argError);

					// Open the connection.
					dratalix.sqlserverutil.Check dm = createStreamHandler(attributes);
					baseConnection.open(attributes, argError, dm);
				} catch (SQLException e) {
					// On a failed open the half-opened connection is closed; a second failure from
					// close is chained to the original exception, which is then rethrown.
					try {
						baseConnection.close();
					} catch (SQLException ee) {
						e.setNextException(ee);
					}

					baseConnection = null;
					throw e;
				}
			} // A URL that only the prefix check accepts is an error.
			else if (up.parseURL(driverName, urlString, null /* don't need attribute list */) == true) {
				throw argError.createException(6030);
			} // Otherwise the URL is not ours.
			else {
				// Returning null tells DriverManager this driver does not handle the URL, as the
				// Driver contract requires.
				baseConnection = null;
			}
			// Also reached when the URL is not ours; the wrapping then fails and the catch returns
			// the null connection.
			if (spyAttributes != null) {
				try {
					attributes.putProperty("SPYATTRIBUTES", spyAttributes);
					// One outer pair of parentheses is removed, so "(a=1)" becomes "a=1"; an empty
					// string makes charAt throw and the unwrapped connection is returned.
					if (spyAttributes.charAt(0) == '(')
						spyAttributes = spyAttributes.substring(1);
					if (spyAttributes.charAt(spyAttributes.length()-1) == ')')
						spyAttributes = spyAttributes.substring(0,spyAttributes.length()-1);
					SpyLoggerForDriver dst= new SpyLoggerForDriver();
					dst.setOptions(BaseConnection.parseOptions(spyAttributes));
					return SpyClassUtility.wrapConnection(baseConnection,dst);            
				} catch (Exception e){
					// Any failure while setting up spy logging falls back to the plain connection
					// instead of failing the connect.
					return baseConnection;
				}
			}
		} catch (SQLException e) {
			throw e;
		}
		return baseConnection;
	}

	/**
	 * Driver major version.
	 */
	public final int getMajorVersion() {
		return BaseDatabaseMetaData.getIntProperty("driverMajorVersion", this);
	}

	/**
	 * Driver minor version.
	 */
	public final int getMinorVersion() {
		return BaseDatabaseMetaData.getIntProperty("driverMinorVersion", this);
	}

	/**
	 * Get a list of DriverPropertyInfo objects.
	 */
	public final DriverPropertyInfo[] getPropertyInfo(String u, Properties p) throws SQLException {
		DriverPropertyInfo[] result = null;
		String driverName = DriverUtil.getDriverName(this);
		BaseURLParser up = DriverUtil.loadUrlParser(driverName);
		boolean isOurURL = up.parseURL(driverName, u, null /* don't need the properties*/);
		if (isOurURL) {
			// A connection that is never opened is built only to get the driver property list;
			// null is returned for a URL that is not ours.
			BaseConnection conn = DriverUtil.newConnectionFor(this);
			DriverProperties dp = conn.getDriverProperties();
			result = dp.getPropertyInfos();
		}
		return (result);
	}

	/**
	 * Report the driver as JDBC compliant.
	 */
	public final boolean jdbcCompliant() {
		return true;
	}

	/**
	 * Get a new error factory based on the driver's cached one.
	 */
	private synchronized ExceptionFactory getErrors()
	throws SQLException {
		// The cached factory is built once, guarded by synchronization, and reused for every
		// connection.
		if (errors == null) {
			try {
				errors = DriverUtil.classCreator.createErrorFactory(DriverUtil.getDriverName(this));
			} catch (SQLException e) {
				throw e;
			}
		}        
		try {
			return DriverUtil.classCreator.createErrorFactoryWithMessages(errors.getMessages(),errors.isReturnVendorCode());
		} catch (SQLException e) {
			throw e;
		}

	}

	public static dratalix.sqlserverutil.Check createStreamHandler(DriverConnectionProperties attributes) {
		// Always adds one StreamHandler; an exception while reading the attribute is ignored and
		// the Check is returned as built so far.
		dratalix.sqlserverutil.Check dm = new dratalix.sqlserverutil.Check();
		try {
			String wantsStdout  = attributes.getSafeProperty("debug_to_standard_out");
			if (wantsStdout != null && wantsStdout.equalsIgnoreCase("true")) {
			}
			dm.setWriter(new dratalix.sqlserverutil.NullPrintWriter());
		} catch (Exception e) {           
		}        
		return dm;
	}
	protected String filterAttributes(String spyAttributes, DriverConnectionProperties attributes) {
		// Hook for subclasses; the default returns the spy attributes unchanged.
		return spyAttributes;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
