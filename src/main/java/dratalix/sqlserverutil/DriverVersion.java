package dratalix.sqlserverutil;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
* Determines the Java specification version of the running JVM.
*
*/

public class DriverVersion
{
   private static String footprint="$Revision: #4 $";
   private static boolean atLeast12;

   private static double  javaVersion;

   static
   {
      // Read inside a privileged block so a security manager that denies property access to
      // callers does not stop class loading.
      String jvSpecVersion=(String) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run(){return System.getProperty("java.specification.version");}
			});

      // A null version counts as 1.2 or higher.
      if (jvSpecVersion !=null && "1.2".compareTo(jvSpecVersion)>0)
      {
          atLeast12=false;  // we know its not 1.2 or higher.
      }else
      {
           atLeast12=true; // 1.2 or higher, or the version is unknown
      }

			// A version string might look like:
			// 1.2.2
			// 1.3.1
			//   create a double value consisting of all but the 2nd '.'
			try{
				// "1.3.1" becomes 1.3, and a version with one dot or none parses whole ("11"
				// becomes 11.0). A null or unparsable string falls to the catch and gives 1.2.
				String versionString=jvSpecVersion;
				int index1=versionString.indexOf('.');
				int index2=versionString.indexOf('.',index1 +1);
				if (index2 ==-1) javaVersion=Double.parseDouble(versionString);
				else
				{
					String subString=versionString.substring(0,index2);
					javaVersion=Double.parseDouble(subString);
				}
			} 
			catch (Exception any)
			{
				// Well if we can't figure out the version
				// will assume its 1.2
				javaVersion=1.2;
			}

   }

   /**
     * Returns true if the JVM is at least at the 1.2 level,
     * false otherwise.
     *
     * @return true if JVM is 1.2 or higher, false otherwise.
     */

    static public boolean isAtLeast12() {
        return atLeast12;
    }


    static public double getJavaVersion()
    {
      return javaVersion;
    }
}
