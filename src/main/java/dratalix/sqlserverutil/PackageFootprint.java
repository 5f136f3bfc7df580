/*
 * Holds a private static revision string and nothing else.
 */
package dratalix.sqlserverutil;

public class PackageFootprint {
	private static String footprint = "$Revision: #1 $";
}
