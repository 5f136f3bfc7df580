/*
 * Hands out XA connections. Each request opens a fresh BaseConnection from this data source's
 * properties and wraps it as a PooledXAConnection through DriverUtil.classCreator. When spy
 * logging is configured, that connection is wrapped again in a logging connection. The spy logger
 * is created lazily by the first request that finds a log name set, and is then reused. Both
 * openConnection variants follow the same setup order; the variant with credentials sets user and
 * password before the stream handler is built.
 */
package dratalix.jdbcx.sqlserverbase;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.BaseDriver;
import dratalix.jdbc.sqlserverbase.DriverConnectionProperties;
import dratalix.jdbc.sqlserverbase.DriverProperties;
import dratalix.jdbc.sqlserverbase.DriverUtil;
import dratalix.jdbc.sqlserverbase.ExceptionFactory;

/**
 * XA extension to base datasource.
 */
public class XADataSourceImpl extends BaseDataSource implements XADataSource
{
  private static String footprint = "$Revision: #1 $";

  /**
   * Retrieves a connection to the data source.
   *
   * @return A connected XA connection
   */
  public XAConnection getXAConnection() throws SQLException
  {
    // Creates the logger once and caches it; later calls reuse it even if spyLogName changes.
    if ((this.spyLogger == null) && (this.spyLogName != null))
    {
      this.spyLogger = LoggingXAConnectionFactory.GetSpyLoggerForDataSource(this, this.spyLogName);
    }
    if (this.spyLogger != null)
    {
      LoggingXAConnectionFactory.Println(this.spyLogger, "\nDataSource.getXAConnection()");
    }
    PooledXAConnection connection;
    try
    {
      // Any SQLException from opening or wrapping the connection falls through to the catch below.
      final BaseConnection base = openConnection();
      connection = DriverUtil.classCreator.createXAConnection(this, base);
    }
    catch (final SQLException e)
    {
      if (this.spyLogger != null)
      {
        // With logging on, the logger is given the failure and supplies the exception that is
        // thrown.
        throw LoggingXAConnectionFactory.GetSqlException(this.spyLogger, e);
      }
      else
      {
        throw e;
      }
    }
    if (this.spyLogger == null)
    {
      return connection;
    }
    // wrapConnection returns null if the spy classes could not be loaded or instantiated, and that
    // null is then returned to the caller.
    final XAConnection spyxaconnection = LoggingXAConnectionFactory.wrapConnection(connection, this.spyLogger);
    LoggingXAConnectionFactory.Println(this.spyLogger, "OK (" + spyxaconnection + ")");
    return spyxaconnection;
  }

  /**
   * Establish a XA connection to the data source.
   *
   */
  public XAConnection getXAConnection(String user, String password) throws SQLException
  {
    if ((this.spyLogger == null) && (this.spyLogName != null))
    {
      this.spyLogger = LoggingXAConnectionFactory.GetSpyLoggerForDataSource(this, this.spyLogName);
    }
    if (this.spyLogger != null)
    {
      LoggingXAConnectionFactory.Println(this.spyLogger, "\nDataSource.getXAConnection(String user, String password)");
      LoggingXAConnectionFactory.Println(this.spyLogger, "user = " + user);
      // Only a fixed mask is written; the password value never reaches the log.
      LoggingXAConnectionFactory.Println(this.spyLogger, "password = ********");
    }
    PooledXAConnection conn;
    try
    {
      final BaseConnection base = openConnection(user, password);
      conn = DriverUtil.classCreator.createXAConnection(this, base);
    }
    catch (final SQLException e)
    {
      if (this.spyLogger != null)
      {
        throw LoggingXAConnectionFactory.GetSqlException(this.spyLogger, e);
      }
      else
      {
        throw e;
      }
    }
    if (this.spyLogger == null)
    {
      return conn;
    }
    final XAConnection spyxconn = LoggingXAConnectionFactory.wrapConnection(conn, this.spyLogger);
    LoggingXAConnectionFactory.Println(this.spyLogger, "OK (" + spyxconn + ")");
    return spyxconn;
  }

  /**
   * Returns null in this class. PooledXAConnection.initialize dereferences the result, so opening
   * an XA connection depends on an override that returns a real resource.
   */
  protected ConnectionXAResource createImplXAResource(BaseConnection connection) throws SQLException { return null; }

  /**
   * Open a connection based on the properties for this data source.
   *
   * @return A connected connection.
   * @throws SQLException Something bad happened.
   */
  private final BaseConnection openConnection() throws SQLException
  {
    // Exception handling is set up first so that every later step can report through exHandler.
    final ExceptionFactory exHandler = setupExceptionHandling();

    BaseConnection connection = DriverUtil.newConnection(getDriverName());

    // Generate the driver layer.
    DriverProperties driverProps = connection.getDriverProperties();
    DriverConnectionProperties connProps = getConnectionProperties(driverProps, connection, exHandler);
    // The stream handler is stored in the shared driver field, and each open overwrites it. The
    // connection is then initialized with the handler just built.
    this.driver = BaseDriver.createStreamHandler(connProps);
    connection.finishSetup();

    // Initialize our real connection.
    connProps.validateDriverProperties(driverProps, exHandler);
    // Runs after finishSetup and validation, with the validated properties, the exception factory
    // and the handler.
    connection.initialize(connProps, exHandler, this.driver);

    return connection;
  }

  /**
   * Open a connection based on the properties for this data source.
   *
   * @return A connected connection.
   * @throws SQLException Something bad happened.
   */
  private final BaseConnection openConnection(String user, String password) throws SQLException
  {
    final ExceptionFactory exHandler = setupExceptionHandling();

    BaseConnection connection = DriverUtil.newConnection(getDriverName());

    // Generate the driver layer.
    DriverProperties driverProps = connection.getDriverProperties();
    DriverConnectionProperties connProps = getConnectionProperties(driverProps, connection, exHandler);

    // user and password must be non-null; toCharArray on null throws NullPointerException before
    // the driver layer is built.
    connProps.setUser(user.toCharArray());
    connProps.setPassword(password.toCharArray());

    // Built after the credentials are set, so the handler is created from properties that already
    // include them.
    this.driver = BaseDriver.createStreamHandler(connProps);
    connection.finishSetup();

    // Initialize our real connection.
    connProps.validateDriverProperties(driverProps, exHandler);
    connection.initialize(connProps, exHandler, this.driver);

    return connection;
  }
}
