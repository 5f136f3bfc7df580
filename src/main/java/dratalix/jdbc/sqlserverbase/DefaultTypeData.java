package dratalix.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * Fallback handler for type codes without a handler of their own (ARRAY, STRUCT, unknown codes):
 * it keeps the object as given and the code it was made for; conversions are not supported.
 */
public class DefaultTypeData extends BaseData
{
	private static String footprint = "$Revision: #1 $";

	protected Object value;

	public DefaultTypeData(int typeId)
	{
		type = typeId;
		// A new handler holds no value until populate or setObject gives it one.
		isNull = true;
	}

	@Override
	public void populate(BaseData source) throws SQLException
	{
		super.populate(source);
		// super.populate sets isNull first, so the object is copied only from a source that is not
		// null.
		value = isNull ? null : source.getObject();
	}

	@Override
	public void setNull()
	{
		super.setNull();
		value = null;
	}

	@Override
	public void setObject(int code, Object o) throws SQLException
	{
		value = o;
		isNull = (o == null);
		// Cached forms are cleared so they are not built from the old value. The code argument is
		// ignored, and type stays as constructed.
		cached = false;
		values = null;
	}

	@Override
	public Object getObject() throws SQLException
	{
		return isNull ? null : value;
	}
}
