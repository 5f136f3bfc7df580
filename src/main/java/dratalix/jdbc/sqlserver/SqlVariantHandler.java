/*
 * Declares two ways to produce a BaseData from a TdsTokenReader, one given a length and one given
 * an already read byte buffer of base type data. Implementers also take on Releasable.
 */
package dratalix.jdbc.sqlserver;

import java.sql.SQLException;

import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.jdbc.sqlserverbase.BaseData;
import dratalix.jdbc.sqlserverbase.Releasable;

public interface SqlVariantHandler extends Releasable
{

	public abstract BaseData 	getValue(TdsTokenReader protocol, int length) throws SQLException;

	public abstract BaseData 	getValueFromBytes(TdsTokenReader protocol, byte[] basetypebuffer) throws SQLException;

}
//----------------------------------------------------------------------------------
//				END OF FILE             
//----------------------------------------------------------------------------------
