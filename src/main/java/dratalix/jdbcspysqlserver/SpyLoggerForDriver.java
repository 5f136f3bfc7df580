package dratalix.jdbcspysqlserver;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;

/**
 * The log of one spied connection. The SpyAttributes option "log" names it: System.out (also
 * when no log is named), System.err, or a file the lines are appended to. Every JDBC call is
 * written as "Object[n].method(arguments)" followed by "OK (result)" or the exception it threw.
 */
public class SpyLoggerForDriver
{
  private static String footprint = "$Revision: #1 $";

  private PrintWriter out;

  // True when out writes to a file of this logger's own.
  private boolean ownsFile;

  // True when the log serves several connections (a data source's) and outlives each of them.
  boolean shared;

  // Numbers the spied objects in the order they are created.
  private int lastId;

  // A call on a spied object.
  interface SpyCall<T>
  {
    T run() throws Exception;
  }

  public SpyLoggerForDriver()
  {
  }

  /**
   * Takes the options parsed from SpyAttributes ("log=..."); option names ignore case.
   */
  public void setOptions(Properties options) throws IOException
  {
    String log = null;
    for (String key : options.stringPropertyNames())
    {
      // Keys are trimmed and compared ignoring case; with several such keys, which one wins
      // depends on the set's iteration order.
      if (key.trim().equalsIgnoreCase("log"))
      {
        // The value is trimmed too: " log = x.txt " gives "x.txt".
        log = options.getProperty(key).trim();
      }
    }
    // No "log" option leaves null, which setLog sends to System.out.
    setLog(log);
  }

  void setLog(String log) throws IOException
  {
    if (log == null || log.length() == 0 || log.equalsIgnoreCase("System.out"))
    {
      // Autoflush: each println is flushed, so the log is complete up to the last call written.
      out = new PrintWriter(System.out, true);
    }
    else if (log.equalsIgnoreCase("System.err"))
    {
      out = new PrintWriter(System.err, true);
    }
    else
    {
      // Opened in append mode, so an existing file is extended, not truncated; an open failure
      // throws IOException to the caller.
      out = new PrintWriter(new FileWriter(log, true), true);
      ownsFile = true;
    }
  }

  /**
   * The spied connection is closed: a log file of its own is closed with it.
   */
  synchronized void connectionClosed()
  {
    // System.out and System.err are never closed here, and a shared log outlives each connection.
    if (ownsFile && !shared)
    {
      out.close();
    }
  }

  public synchronized void println(String line)
  {
    out.println(line);
  }

  /**
   * Logs an exception on its way to the application and returns it.
   */
  public SQLException logException(SQLException e)
  {
    println("*** SQLException caught: " + e.getMessage() + " (SQLState " + e.getSQLState() + ", vendor code " + e.getErrorCode() + ")");
    return e;
  }

  synchronized String nextName(String kind)
  {
    // For example, after three names the next "Statement" gives "Statement[4]".
    return kind + "[" + (++lastId) + "]";
  }

  /**
   * Logs one call and its outcome. The exception the call threw is passed on unchanged.
   */
  <T> T log(String target, String method, Object[] args, SpyCall<T> call) throws SQLException
  {
    StringBuilder line = new StringBuilder(target).append('.').append(method).append('(');
    for (int i = 0; args != null && i < args.length; i++)
    {
      line.append(i == 0 ? "" : ", ").append(format(args[i]));
    }
    // The call line and its outcome are separate printlns, so another thread's lines can come
    // between them.
    println(line.append(')').toString());
    try
    {
      T result = call.run();
      println("OK" + (result == null ? "" : " (" + format(result) + ")"));
      return result;
    }
    catch (Exception e)
    {
      // Unwrapping gives the exception the target threw; anything thrown elsewhere in the call is
      // used as it is.
      Throwable cause = (e instanceof InvocationTargetException) ? e.getCause() : e;
      if (cause instanceof SQLException)
      {
        // Logged, then rethrown as the same object.
        throw logException((SQLException) cause);
      }
      println("*** " + cause);
      if (cause instanceof RuntimeException)
      {
        throw (RuntimeException) cause;
      }
      if (cause instanceof Error)
      {
        throw (Error) cause;
      }
      // log declares only SQLException, so another checked exception, such as an XAException,
      // becomes the cause of a new SQLException.
      throw new SQLException(cause);
    }
  }

  static String format(Object value)
  {
    if (value instanceof byte[])
    {
      // A byte array shows only its length, for example "byte[16]".
      return "byte[" + ((byte[]) value).length + "]";
    }
    if (value instanceof int[])
    {
      return Arrays.toString((int[]) value);
    }
    if (value instanceof long[])
    {
      return Arrays.toString((long[]) value);
    }
    if (value instanceof Object[])
    {
      // Nested arrays are expanded too; String[] {"a", "b"} gives "[a, b]".
      return Arrays.deepToString((Object[]) value);
    }
    // Null gives "null".
    return String.valueOf(value);
  }
}
