package dratalix.jdbcspysqlserver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.transaction.xa.XAException;

/**
 * Wraps a connection so that every JDBC call made on it, and on the statements, metadata and
 * result sets it hands out, is written to a spy log; an XA connection's XA resource is spied the same way.
 */
public class SpyClassUtility
{
  private static String footprint = "$Revision: #1 $";

  // The interfaces whose objects are spied in turn; result sets become SpyResultSets.
  private static final List<Class<?>> SPIED = Arrays.<Class<?>>asList(Statement.class,
    PreparedStatement.class, CallableStatement.class, DatabaseMetaData.class);

  /**
   * Returns the logging connection. A null connection fails here with NullPointerException.
   */
  public static Connection wrapConnection(Connection connection, SpyLoggerForDriver logger)
  {
    return (Connection) spy(Objects.requireNonNull(connection), Connection.class, logger, null);
  }

  static Object spy(Object target, Class<?> type, SpyLoggerForDriver logger, Object connection)
  {
    // One counter serves all kinds, so names run "Connection[1]", then "Statement[2]".
    Handler handler = new Handler(target, logger.nextName(type.getSimpleName()), logger, connection);
    // The proxy implements only the declared type; a cast to any other interface or a driver class
    // fails.
    Object proxy = Proxy.newProxyInstance(SpyClassUtility.class.getClassLoader(), new Class<?>[] {type}, handler);
    // The connection is its own owner: its handler points at its own proxy, which close detection
    // and getConnection() rely on.
    if (connection == null)
    {
      handler.connection = proxy;
    }
    return proxy;
  }

  /**
   * Logs each call, passes it to the target and spies on what comes back.
   */
  private static final class Handler implements InvocationHandler
  {
    final Object target;
    final String name;
    final SpyLoggerForDriver logger;
    // The spied connection the object belongs to.
    Object connection;

    Handler(Object target, String name, SpyLoggerForDriver logger, Object connection)
    {
      this.target = target;
      this.name = name;
      this.logger = logger;
      this.connection = connection;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
      // Object methods never reach the target or the log; a proxy forwards only equals, hashCode
      // and toString, and toString gives the spied name.
      if (method.getDeclaringClass() == Object.class)
      {
        switch (method.getName())
        {
          case "equals":
            return proxy == args[0];
          case "hashCode":
            return System.identityHashCode(proxy);
          default:
            return name;
        }
      }
      // Unwrapped in place before logging, so the log line shows the target, not the spied name.
      for (int i = 0; args != null && i < args.length; i++)
      {
        // A spied object handed back in (XAResource.isSameRM) reaches the target as itself.
        if (args[i] != null && Proxy.isProxyClass(args[i].getClass()) && Proxy.getInvocationHandler(args[i]) instanceof Handler)
        {
          args[i] = ((Handler) Proxy.getInvocationHandler(args[i])).target;
        }
      }
      Object result;
      try
      {
        // method.invoke wraps the target's exception in InvocationTargetException; log unwraps it.
        result = logger.log(name, method.getName(), args, () -> spyResult(proxy, method, method.invoke(target, args)));
      }
      catch (SQLException e)
      {
        // An XA resource's refusal reaches the caller as the XAException it is.
        throw (e.getCause() instanceof XAException) ? e.getCause() : e;
      }
      // Only close on the connection itself reaches the logger, and only after it returned
      // normally.
      if (proxy == connection && method.getName().equals("close"))
      {
        logger.connectionClosed();
      }
      return result;
    }

    // What the call returned, as the application gets it: spied in turn where it is a JDBC object.
    private Object spyResult(Object proxy, Method method, Object result)
    {
      // Decided by the declared return type: a ResultSet from getObject or unwrap is passed
      // through unspied.
      Class<?> type = method.getReturnType();
      if (result == null)
      {
        return null;
      }
      if (type == Connection.class)
      {
        // Any Connection returned becomes the spied connection, so the application never gets the
        // unspied one.
        return connection;
      }
      if (type == ResultSet.class)
      {
        // A result set from metadata gets no statement, since only a Statement target supplies
        // one.
        return new SpyResultSet((ResultSet) result, logger, (target instanceof Statement) ? (Statement) proxy : null);
      }
      if (SPIED.contains(type))
      {
        // The new spy shares this object's connection, so every object under it reports the same
        // owner.
        return spy(result, type, logger, connection);
      }
      return result;
    }
  }
}
