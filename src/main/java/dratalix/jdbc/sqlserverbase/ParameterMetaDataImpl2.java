package dratalix.jdbc.sqlserverbase;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

/**
 * A Java implementation of the ParameterMetaData.<br>
 * 
 */
public class ParameterMetaDataImpl2 implements ParameterMetaData {
	static private String footprint = "$Revision: #4 $";
	
    /**
     * This constructor leaves parameters null, so setParameters must run before any other method
     * is called.
     */
    public ParameterMetaDataImpl2() {
    }
    
    /**
     * Constructor.
     * 
     * @param collection An object holding prepared statement parameters
     */
    public ParameterMetaDataImpl2(ParameterCollection collection) {
        setParameters(collection);
    }

    public void setParameters(ParameterCollection col) {
    	this.parameters = col;
    }
    /**
     * The parameters for this object.
     */
    ParameterCollection parameters;
    
    /**
     * Returns the number of parameters.
     */
    @Override
    public int getParameterCount() throws SQLException {
        // Reports the collection's capacity, not the number of parameters set so far.
        return parameters.getCapacity();
    }

    /**
     * Returns the nullability for the parameter.
     */
    @Override
    public int isNullable(int param) throws SQLException {
        // JDBC numbers parameters from 1 while getInfo is 0-based, so param 1 reads infos[0]. A
        // position without recorded info raises error 6088.
        return parameters.getInfo(param - 1).nullable;
    }
    
    /**
     * Checks if the parameter is signed.
     */
    @Override
    public boolean isSigned(int param) throws SQLException {
        return parameters.getInfo(param - 1).signed;
    }
    
    /**
     * Returns the precision of the parameter.
     */
    @Override
    public int getPrecision(int param) throws SQLException {
    	return parameters.getInfo(param - 1).precision;
    }
    
    /**
     * Returns the scale of the parameter.
     */
    @Override
    public int getScale(int param) throws SQLException {
    	return parameters.getInfo(param - 1).scale;
    }
    
    /**
     * Returns the SQL type of the parameter.
     */
    @Override
    public int getParameterType(int param) throws SQLException {
        return parameters.getInfo(param - 1).jdbcType;
    }
    
    /**
     * Returns the type name for this parameter.
     */
    @Override
    public String getParameterTypeName(int param) throws SQLException {
        return parameters.getInfo(param - 1).typeName;
    }      
    
    /**
     * Returns the Java class name for this parameter.
     */
    @Override
    public String getParameterClassName(int param) throws SQLException {
    	return parameters.getInfo(param - 1).className;
    }
    
    /**
     * Returns the param mode
     */
    @Override
    public  int getParameterMode(int param) throws SQLException {
    	return parameters.getInfo(param - 1).mode;
    }

	@Override
	public boolean isWrapperFor(Class<?> arg0) {
		return WrapperSupport.isWrapperFor(arg0, this);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T unwrap(Class<T> iface) throws SQLException {
		Object obj = WrapperSupport.unwrap(iface, this);
		// A null result becomes an SQLException with state HY000 instead of being returned.
		if (obj == null)
			throw new SQLException("Cannot unwrap object to class " + iface.getCanonicalName(), "HY000");
		return (T) obj;
	}


}
