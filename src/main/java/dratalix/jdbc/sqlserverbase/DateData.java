package dratalix.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * Holds a java.sql.Date (DATE, code 11); getObject and getString give the date alone.
 */
public class DateData extends TimestampData
{
	private static String footprint = "$Revision: #1 $";

	public DateData()
	{
		type = 11;
	}

	@Override
	public Object getObject() throws SQLException
	{
		return isNull ? null : value.toDate();
	}

	@Override
	protected String text()
	{
		return value.format("yyyy-MM-dd", -1);
	}
}
