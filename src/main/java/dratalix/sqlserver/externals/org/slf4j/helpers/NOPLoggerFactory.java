/*
 * Implements the logger factory by returning the shared SLF4J NOPLogger for every name. Loggers
 * from this factory therefore discard all output.
 */
package dratalix.sqlserver.externals.org.slf4j.helpers;

import dratalix.sqlserver.externals.org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.helpers.NOPLogger;

public class NOPLoggerFactory
  implements ILoggerFactory
{
  public Logger getLogger(String name)
  {
    return NOPLogger.NOP_LOGGER;
  }
}
