/*
 * Holds the described metadata of one statement parameter and exposes its type, precision, scale
 * and conversion source through ColumnMetaData; setJdbcType derives the dependent fields from the
 * JDBC type.
 */
package dratalix.jdbc.sqlserverbase;

import java.util.Properties;
import dratalix.sqlserverutil.ConversionContext;

public class ParameterInfo implements ColumnMetaData {
	 static private String footprint = "$Revision: #1 $";
	public int jdbcType;
	public int mode;
	public int nullable;
	public boolean signed;
	public int precision;
	public int scale;
	public String typeName;
	public ConversionContext source;
	public String className;
	
	public void setJdbcType(int typ) {
		this.jdbcType = typ;
		int[] props = BaseData.typeInfo( typ );
		// Entries 1 and 2 of the type table give precision and scale; a -1 entry leaves the
		// current field untouched.
		if(props[1] !=-1)
			precision = props[1];
		if(props[2] !=-1)
			scale = props[2];
		className = BaseData.getJavaClassName( typ );
		
	}

	@Override
	public int getScale() {
		return scale;
	}

	@Override
	public int getType() {
		return jdbcType;
	}

	@Override
	public int getPrecision() {
		return precision;
	}

	@Override
	public ConversionContext resolveSource(Properties props) {
		return source;
	}
	
	
}
