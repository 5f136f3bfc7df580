package dratalix.jdbcspysqlserver;

import java.io.IOException;

/**
 * The spy log of a data source's connections, named by the data source's spy log name.
 */
public class SpyLoggerForDataSource extends SpyLoggerForDriver
{
  private static String footprint = "$Revision: #1 $";

  public SpyLoggerForDataSource(String logName) throws IOException
  {
    setLog(logName);
    // Shared: closing one of the data source's connections leaves the log file open.
    shared = true;
  }
}
