package dratalix.jdbc.sqlserverbase;

import java.sql.ParameterMetaData;

/**
 * Factory class that creates a ParameterMetaData implementation.
 *
 */
public final class ParameterMetaDataImpl {
	static private String footprint = "$Revision: #1 $";
	
    /**
     * Return a implementation of ParameterMetaData.
     * @return ParameterMetaData object.
     */
    static ParameterMetaData create(ParameterCollection col) {
    	// The concrete class is chosen by DriverUtil.classCreator, not fixed here.
    	return DriverUtil.classCreator.createParameterMetaData(col);
    }
}
