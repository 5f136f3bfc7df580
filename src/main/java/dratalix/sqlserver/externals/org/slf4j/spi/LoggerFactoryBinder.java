/*
 * Declares access to an ILoggerFactory, plus a method that returns a String.
 */
package dratalix.sqlserver.externals.org.slf4j.spi;

import dratalix.sqlserver.externals.org.slf4j.ILoggerFactory;

public abstract interface LoggerFactoryBinder
{
  public abstract ILoggerFactory getLoggerFactory();
  
  public abstract String getLoggerFactoryClassStr();
}
