package dratalix.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * Holds a java.sql.Time (TIME, code 12); getObject and getString give the time of day alone.
 */
public class TimeData extends TimestampData
{
	private static String footprint = "$Revision: #1 $";

	public TimeData()
	{
		type = 12;
	}

	@Override
	public Object getObject() throws SQLException
	{
		return isNull ? null : value.toTime();
	}

	@Override
	protected String text()
	{
		return value.format("HH:mm:ss", -1);
	}
}
