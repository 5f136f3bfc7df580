package dratalix.sqlserverutil;

abstract public class SecurityToken {
	private static String footprint = "$Revision: #1 $";

	protected String name;

	public SecurityToken(String name) throws NtlmException {
		this.name = name;
	}

	abstract public byte[] processToken(byte[] token) throws NtlmException;

	abstract public void dispose() throws NtlmException;
}
