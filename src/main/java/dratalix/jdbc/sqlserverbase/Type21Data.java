package dratalix.jdbc.sqlserverbase;

import java.math.BigDecimal;
import java.sql.SQLException;

import dratalix.sqlserverutil.ScaledDecimal;

/**
 * Type code 21: a scaled decimal (money, smallmoney, small decimal/numeric) held as the
 * BigDecimal it stands for. Unlike DecimalData it keeps code 21 after every assignment.
 */
public class Type21Data extends DecimalData
{
	private static String footprint = "$Revision: #1 $";

	public Type21Data()
	{
		type = 21;
	}

	@Override
	public void populate(BaseData source) throws SQLException
	{
		super.populate(source);
		// Set after the call, so whatever code the superclass leaves is replaced by 21.
		type = 21;
	}

	@Override
	public void setBigDecimal(BigDecimal input) throws SQLException
	{
		super.setBigDecimal(input);
		type = 21;
	}

	/** Takes a ScaledDecimal or a BigDecimal. */
	@Override
	public void setObject(int index, Object rhs) throws SQLException
	{
		if (rhs instanceof ScaledDecimal)
			rhs = BigDecimal.valueOf(((ScaledDecimal) rhs).getScaledValue(), ((ScaledDecimal) rhs).getScale());
		super.setObject(index, rhs);
		type = 21;
	}
}
