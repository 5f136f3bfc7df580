/*
 * Base class that keeps a name and requires subclasses to map an input token to an output token
 * and to implement dispose.
 */
package dratalix.sqlserverutil;

abstract public class SecurityToken {
	private static String footprint = "$Revision: #1 $";

	protected String name;

	public SecurityToken(String name) throws UtilException {
		this.name = name;
	}

	abstract public byte[] processToken(byte[] token) throws UtilException;

	abstract public void dispose() throws UtilException;
}
