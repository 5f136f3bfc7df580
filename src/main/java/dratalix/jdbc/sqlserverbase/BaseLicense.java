package dratalix.jdbc.sqlserverbase;

/**
 * License checks; both checks always pass.
 */
public class BaseLicense {
	private static String footprint = "$Revision: #2 $";
	
	/**
	 * Both checks return true with no condition.
	 */
	public boolean doCPUCheck(){
		return true;
	}
	
	public boolean doLicenseTermCheck(){
		return true;
	}
}
