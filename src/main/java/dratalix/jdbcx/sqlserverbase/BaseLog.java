package dratalix.jdbcx.sqlserverbase;

import java.lang.reflect.Method;
import java.sql.SQLException;

/**
 * Reaches the optional spy-logging package by reflection, so this layer runs without it: when the
 * spy classes cannot be loaded there is no spy logger, and the data source logs nothing.
 */
abstract class BaseLog
{
  private static String footprint = "$Revision: #1 $";

  /**
   * The class is only named, never imported, so this layer compiles and runs without the spy
   * package.
   */
  static String dataSourceLoggerClassName = "dratalix.jdbcspysqlserver.SpyLoggerForDataSource";

  /**
   * A spy logger writing to the named log, or null if the spy package is absent or the log cannot
   * be opened.
   */
  static Object GetSpyLoggerForDataSource(BaseDataSource dataSource, String logName)
  {
    try
    {
      Class loggerClass = Class.forName(dataSourceLoggerClassName);
      // The logger class needs a public constructor taking the log name.
      return loggerClass.getConstructor(String.class).newInstance(logName);
    }
    catch (Exception | LinkageError e)
    {
      return null;
    }
  }

  /**
   * Writes one line to the spy log. Failures of the log are ignored.
   */
  static void Println(Object spyLogger, String line)
  {
    call(spyLogger, "println", String.class, line);
  }

  /**
   * Logs the exception and returns the one to throw.
   */
  static SQLException GetSqlException(Object spyLogger, SQLException e)
  {
    Object result = call(spyLogger, "logException", SQLException.class, e);
    // A null or other result, as when the call fails, gives back the original exception.
    return (result instanceof SQLException) ? (SQLException)result : e;
  }

  private static Object call(Object spyLogger, String name, Class type, Object argument)
  {
    try
    {
      // A null spyLogger throws NullPointerException here, caught below, so calls without a logger
      // do nothing.
      Method method = spyLogger.getClass().getMethod(name, type);
      return method.invoke(spyLogger, argument);
    }
    catch (Exception e)
    {
      return null;
    }
  }
}
