package dratalix.jdbc.extensions;

import java.sql.SQLException;

/**
 * Driver extension of java.sql.DatabaseMetaData: the maximum lengths the server accepts for the
 * client information values.
 */
public interface ExtDatabaseMetaData
{
  public static final String footprint = "$Revision: #1 $";

  /**
   * Each method gives the maximum length the server accepts for that client information value.
   */
  public int getClientApplicationNameLength() throws SQLException;

  public int getClientHostNameLength() throws SQLException;

  public int getClientUserLength() throws SQLException;

  public int getClientActionLength() throws SQLException;

  public int getClientIDLength() throws SQLException;

  public int getClientModuleLength() throws SQLException;

  public int getClientProgramIDLength() throws SQLException;

  public int getClientAccountingInfoLength() throws SQLException;
}
