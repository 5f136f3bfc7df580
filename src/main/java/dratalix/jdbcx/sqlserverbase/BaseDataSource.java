package dratalix.jdbcx.sqlserverbase;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.CommonDataSource;

import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.DriverConnectionProperties;
import dratalix.jdbc.sqlserverbase.DriverProperties;
import dratalix.jdbc.sqlserverbase.DriverUtil;
import dratalix.jdbc.sqlserverbase.ExceptionFactory;

/**
 * JavaBean data source: its properties become the connection attributes of every connection it
 * opens, processed and validated as the driver does for URL attributes. The driver is named by
 * the concrete class, as for drivers ("SQLServerDataSource" gives "SQLServer").
 */
public class BaseDataSource implements CommonDataSource
{
  private static String footprint = "$Revision: #1 $";

  // The spy logger, created on first use when spyLogName is set.
  protected Object spyLogger;

  // The log spy logging writes to; null turns spy logging off.
  protected String spyLogName;

  // The stream handler of the connection opened last.
  protected dratalix.sqlserverutil.Check driver;

  // The bean properties, by connection attribute name.
  private final Properties properties = new Properties();

  /**
   * Zero means unset; see getConnectionProperties.
   */
  private int loginTimeout;

  private PrintWriter logWriter;

  // The data source's cached error factory; each connection gets its own copy.
  private ExceptionFactory errors;

  public String getUser()
  {
    return properties.getProperty("user");
  }

  public void setUser(String user)
  {
    set("user", user);
  }

  public void setPassword(String password)
  {
    set("password", password);
  }

  public String getServerName()
  {
    return properties.getProperty("serverName");
  }

  public void setServerName(String serverName)
  {
    set("serverName", serverName);
  }

  public int getPortNumber()
  {
    String port = properties.getProperty("portNumber");
    // An absent port reads as 0. A non-numeric value stored through setProperty throws
    // NumberFormatException here.
    return port == null ? 0 : Integer.parseInt(port);
  }

  /**
   * Zero removes the attribute, so 0 means no port is passed to the connection.
   */
  public void setPortNumber(int portNumber)
  {
    set("portNumber", portNumber == 0 ? null : String.valueOf(portNumber));
  }

  public String getDatabaseName()
  {
    return properties.getProperty("databaseName");
  }

  public void setDatabaseName(String databaseName)
  {
    set("databaseName", databaseName);
  }

  /**
   * Any other connection attribute the driver knows, by its name.
   */
  public String getProperty(String name)
  {
    return properties.getProperty(name);
  }

  public void setProperty(String name, String value)
  {
    set(name, value);
  }

  public String getSpyLogName()
  {
    return spyLogName;
  }

  /**
   * Names the log (System.out, System.err or a file) the JDBC calls on this data source's
   * connections are written to; null turns spy logging off.
   */
  public void setSpyLogName(String spyLogName)
  {
    this.spyLogName = spyLogName;
    // Dropped so that the next use creates a logger for the new log name.
    this.spyLogger = null;
  }

  private void set(String name, String value)
  {
    // Properties holds no null values, so null removes the attribute instead.
    if (value == null)
    {
      properties.remove(name);
    }
    else
    {
      properties.setProperty(name, value);
    }
  }

  public int getLoginTimeout() throws SQLException
  {
    return loginTimeout;
  }

  /**
   * Used for connections whose attributes set no loginTimeout, as DriverManager's is by the
   * driver.
   */
  public void setLoginTimeout(int seconds) throws SQLException
  {
    loginTimeout = seconds;
  }

  public PrintWriter getLogWriter() throws SQLException
  {
    return logWriter;
  }

  public void setLogWriter(PrintWriter out) throws SQLException
  {
    logWriter = out;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }

  protected String getDriverName()
  {
    return DriverUtil.extractName(getClass().getName(), "DataSource");
  }

  /**
   * A new error factory for one connection, built from the data source's cached one.
   */
  protected synchronized ExceptionFactory setupExceptionHandling() throws SQLException
  {
    // Built once under the lock, even when connections open concurrently. Each connection then
    // gets a new factory with the same messages and vendor-code setting.
    if (errors == null)
    {
      errors = DriverUtil.classCreator.createErrorFactory(getDriverName());
    }
    return DriverUtil.classCreator.createErrorFactoryWithMessages(errors.getMessages(), errors.isReturnVendorCode());
  }

  /**
   * The connection attributes for a new connection, taken from the bean properties the way
   * BaseDriver.connect takes them from a URL and its properties.
   */
  protected DriverConnectionProperties getConnectionProperties(DriverProperties dp, BaseConnection connection, ExceptionFactory errors) throws SQLException
  {
    DriverConnectionProperties attributes = new DriverConnectionProperties();
    attributes.loadProperties(properties);
    // Read before configure and applyDriverPropertyInfo, so it tells only whether the bean
    // properties set a login timeout, not anything those calls add.
    String timeout = attributes.getSafeProperty("loginTimeout");

    connection.protocol.configure(attributes, connection, errors);
    attributes.applyDriverPropertyInfo(dp);
    // With no loginTimeout among the bean properties, a nonzero setLoginTimeout value is used
    // (setLoginTimeout(30) gives "30"). Otherwise "0" is put, unless the driver properties supply
    // one.
    if (timeout == null)
    {
      if (loginTimeout != 0)
      {
        attributes.putProperty("LOGINTIMEOUT", String.valueOf(loginTimeout));
      }
      else if (dp.getProperty("loginTimeout") == null)
      {
        attributes.putProperty("loginTimeout", "0");
      }
    }
    return attributes;
  }
}
