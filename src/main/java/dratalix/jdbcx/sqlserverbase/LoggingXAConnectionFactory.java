/*
 * Builds logging XA connections by reflection. The static block loads the spy connection class and
 * looks up its init method, which takes an XAConnection and a logger. wrapConnection then creates
 * a spy instance and calls init with the real connection and the logger. Exceptions in either step
 * are caught and dropped. As a result, wrapConnection returns null when the class could not be
 * loaded or instantiated, and returns the created but uninitialized instance when only init fails.
 */
package dratalix.jdbcx.sqlserverbase;

import java.lang.reflect.Method;

import javax.sql.XAConnection;

class LoggingXAConnectionFactory extends BaseLog
{
 static String spyConnectionClassName  = "dratalix.jdbcspysqlserver.SpyXAConnection";
 static String xaConnectionClassName   = "javax.sql.XAConnection";
 static String loggerClassName         = "dratalix.jdbcspysqlserver.SpyLoggerForDataSource";
 static String initMethodName          = "init";
 static Class spyConnectionClass = null;
 static Method initMethod        = null;

 static
 {
  try
  {
   spyConnectionClass = Class.forName(spyConnectionClassName);
   Class xaConnectionClass = Class.forName(xaConnectionClassName);
   Class loggerClass = Class.forName(loggerClassName);
   // The parameter types must match init's declared signature exactly, in this order, or getMethod
   // cannot find it.
   Class[] types = new Class[2];
   types[0] = xaConnectionClass;
   types[1] = loggerClass;
   initMethod = spyConnectionClass.getMethod(initMethodName, types);
  }
  catch (Exception e)
  {
  }
 }

 static XAConnection wrapConnection(XAConnection connection, Object spyLogger)
 {
  XAConnection spyconnection = null;
  try
  {
   // Needs a public no-argument constructor on the spy class.
   spyconnection = (XAConnection)spyConnectionClass.newInstance();
   Object[] arguments = new Object[2];
   arguments[0] = connection;
   arguments[1] = spyLogger;
   initMethod.invoke(spyconnection, arguments);
  }
  catch (Exception e)
  {
  }
  return spyconnection;
 }
}
