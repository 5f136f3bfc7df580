/*
 * Declares a factory that returns an SLF4J Logger for a given name.
 */
package dratalix.sqlserver.externals.org.slf4j;

import org.slf4j.Logger;

public abstract interface ILoggerFactory
{
  public abstract Logger getLogger(String name);
}
