/*
 * Checks, as a connection is set up, whether the host's CPU count and the product version are
 * covered by a license file, and warns or fails over an evaluation period whose progress is kept
 * in a data file. The constructor derives the paths of ddjdbc.lic and ddjdbc.dat from where this
 * class was loaded. checkLicense and checkLicenseTerm then read those files, decode counts with
 * the modulus and divisor pair, and keep timestamps of the period start and the last warning in
 * the data properties. reportWhine and reportLicenseTerm record the warning time, save the data
 * file, add a warning to the connection and print it to both standard streams. When the
 * diagnose_lic system property is set, diagnostic text builds up and is thrown as error 6136
 * wherever a check ends in a warning or a failure.
 */
package dratalix.jdbc.sqlserverbase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.SQLException;
import java.util.Date;
import java.util.Properties;
import dratalix.sqlserverutil.DriverVersion;
import dratalix.sqlserverutil.UtilException;
import dratalix.sqlserverutil.ResourceLoader;

public class LicenseManager {


    private static String footprint = "$Revision: #9 $";

    // Encoding parameters
    // value % encodingModulus = cpuCount * encodingDivisor
    long    encodingDivisor = 270815413524L;
    /**
     * A stored value v is accepted only when v % encodingModulus is an exact multiple of
     * encodingDivisor, and the count is that quotient. For example, v = 812446240572 (3 times the
     * divisor) is below the modulus, so v % modulus = v and v / divisor = 3.
     */
    long    encodingModulus = 2708154135240077L;

    /**
     * cpuCount is filled in by checkLicense from the runtime, and licensedCpus is decoded from the
     * license file; the two are compared and also reported in warning messages.
     */
    int     cpuCount = 0;
    long    licensedCpus = 0;

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 is still within int range before it is widened to long;
     * hourMillis is 3,600,000.
     */
    long    dayMillis = 1000 * 60 * 60 * 24;
    long    hourMillis = 1000 * 60 * 60;

    /**
     * Both paths are set by the constructor and point into the same directory, differing only in
     * the ddjdbc.lic and ddjdbc.dat file names.
     */
    public String licFilePath = null;
    public String datFilePath = null;
    /**
     * Captured once in the constructor, so every date comparison made by one instance uses the
     * same instant, the time of construction.
     */
    Date    currentDate = null;
    BaseConnection connection = null;
    String  driverName = null;

    /**
     * checkLicense and checkLicenseTerm set these before calling reportWhine or reportLicenseTerm,
     * which read them to compute the remaining days, so those report methods must not run first.
     */
    Date    endWhineDate = null;
    Date    endTermDate = null;

    /**
     * Created empty by the constructor; the file-based loads add entries into these same objects
     * from inside privileged actions.
     */
    protected Properties licenseProperties = null;
    protected Properties dataProperties = null;

    boolean diagnose = false;
    /**
     * Stays true unless the constructor cannot find ddjdbc.lic as a class resource;
     * loadLicenseProperties uses it to choose between the classpath and licFilePath.
     */
    boolean licResourceFound = true;

    StringBuilder diagnostics = new StringBuilder();

    /**
     * Resolves both license file locations from the URL of this class file and fails the
     * connection if that URL cannot be obtained. Any value of diagnose_lic turns diagnostics on,
     * because only its presence is tested.
     */
    public LicenseManager(BaseConnection con) throws SQLException {

        if (System.getProperty("diagnose_lic") != null) {
            diagnose = true;
        }

        // get the location of the license file using the relative path
        // so that the file can be stored in an arbitrary location
        URL location = null;

        try {
            // Current location
            location = AccessController.doPrivileged(new PrivilegedExceptionAction<URL>() {
                public URL run() {
                    // getClass() here is the anonymous class, which lives in the same package, so
                    // the relative name resolves to ddjdbc.lic inside dratalix/jdbc/sqlserverbase.
                    return getClass().getResource("ddjdbc.lic");
                }
            });
        } catch (PrivilegedActionException pae) {
            throw con.getExceptionFactory().translateException(pae.getException());
        }

        // When the resource is absent, loadLicenseProperties later reads the file at licFilePath
        // instead.
        if (null == location) {
            // license file is not found in current location
            licResourceFound = false;
        }

        URL anchorLoc = null;

        try {
            anchorLoc = AccessController.doPrivileged(new PrivilegedExceptionAction<URL>() {
                public URL run() {
                    // The URL of LicenseManager.class itself acts as an anchor, and the directory
                    // that holds it (or holds its jar) is where both files are expected.
                    return getClass().getResource(LicenseManager.class.getSimpleName() + ".class");
                }
            });
        } catch (PrivilegedActionException pae) {
            throw con.getExceptionFactory().translateException(pae.getException());
        }

        if (diagnose) {
            diagnostics.append("location URL: " + location + "\n");
            diagnostics.append("anchorLoc URL: " + anchorLoc + "\n");
        }

        // With no anchor, no path can be derived. The code throws 6136 with the diagnostics when
        // diagnosing; otherwise it throws a translated UtilException 1028 with SQL state 08000.
        if (null == anchorLoc) {
            // can't load license file because no anchor points
            if (diagnose) {
                String[] msgArgs = {diagnostics.toString()};
                throw con.getExceptionFactory().createException(6136, msgArgs);
            }
            else {
                throw con.getExceptionFactory().translateExceptionWithState(new UtilException(1028, "ddjdbc.lic"), "08000");
            }
        }

        // A jar URL path has the form "file:/opt/lib/driver.jar!/dratalix/...", so a '!' means the
        // class was loaded from a jar.
        int idx = anchorLoc.getPath().indexOf("!");

        if (idx != -1) {
            // run driver in jar file
            // identify actual jar file name
            String locPath = anchorLoc.getPath().substring(0, idx);
            // use the last '/' character, or the last '\' character if there is none
            int subStrRightPtr = locPath.lastIndexOf('/');

            // When the path has no '/', the last backslash is taken instead, for Windows-style
            // separators.
            if (subStrRightPtr == -1)
            {
                subStrRightPtr = locPath.lastIndexOf('\\');
            }

            // For "file:/opt/lib/driver.jar" this yields "driver.jar", whose position in the full
            // path marks where the directory part ends.
            String jarFileName = locPath.substring(subStrRightPtr + 1);

            // Windows cuts 6 characters ("file:/"), so "file:/C:/lib/driver.jar!/..." gives
            // "C:/lib/ddjdbc.lic". Other systems cut 5 ("file:"), keeping the leading slash, so
            // "file:/opt/lib/driver.jar!/..." gives "/opt/lib/ddjdbc.lic".
            if (getOsName().indexOf("windows") != -1) {
                licFilePath = anchorLoc.getPath().substring(6,
                        anchorLoc.getPath().lastIndexOf(jarFileName))
                        + "ddjdbc.lic";

                datFilePath = anchorLoc.getPath().substring(6,
                        anchorLoc.getPath().lastIndexOf(jarFileName))
                        + "ddjdbc.dat";
            }
            else {
                licFilePath = anchorLoc.getPath().substring(5,
                        anchorLoc.getPath().lastIndexOf(jarFileName))
                        + "ddjdbc.lic";

                datFilePath = anchorLoc.getPath().substring(5,
                        anchorLoc.getPath().lastIndexOf(jarFileName))
                        + "ddjdbc.dat";
            }
        }
        else {
            // run driver without jar file
            if (getOsName().indexOf("windows") != -1) {
                // The class path here is a plain directory path such as
                // "/C:/classes/dratalix/jdbc/sqlserverbase/LicenseManager.class". Windows drops
                // the leading slash, and the files sit in the same package directory as the class
                // file.
                licFilePath = anchorLoc.getPath().substring(1,
                        anchorLoc.getPath().lastIndexOf("/") + 1)
                        + "ddjdbc.lic";

                datFilePath = anchorLoc.getPath().substring(1,
                        anchorLoc.getPath().lastIndexOf("/") + 1)
                        + "ddjdbc.dat";
            }
            else {
                licFilePath = anchorLoc.getPath().substring(0,
                        anchorLoc.getPath().lastIndexOf("/") + 1)
                        + "ddjdbc.lic";

                datFilePath = anchorLoc.getPath().substring(0,
                        anchorLoc.getPath().lastIndexOf("/") + 1)
                        + "ddjdbc.dat";
            }
        }

        if (diagnose) {
            diagnostics.append("licFileLoc: " + licFilePath + "\n");
            diagnostics.append("datFileLoc: " + datFilePath + "\n");
        }

        // Both check methods measure every elapsed period against this single timestamp.
        currentDate = new Date();

        this.connection = con;
        this.licenseProperties = new Properties();
        this.dataProperties = new Properties();
    }

    /**
     * Returns the lower-cased os.name system property; callers only test whether it contains
     * "windows".
     */
    private final String getOsName() throws SQLException {
        String osName = "";

        try {
            osName = AccessController.doPrivileged(new PrivilegedExceptionAction<String>() {
                public String run() {
                    return System.getProperty("os.name").toLowerCase();
                }
            });
        } catch (PrivilegedActionException pae) {
            throw connection.getExceptionFactory().translateException(pae.getException());
        }

        return osName;
    }


    /**
     * On the classpath, ResourceLoader replaces the properties object. Otherwise the file is
     * loaded into the existing object, and a missing or unreadable file leaves that object as it
     * was, possibly empty, rather than failing.
     */
    public Properties loadLicenseProperties() throws SQLException
    {
        if (licResourceFound)
        {
            // Load the license properties from the ddjdbc.lic resource.
            try {
                licenseProperties = (new ResourceLoader(getClass(), "ddjdbc.lic")).loadProperties();
            } catch (UtilException ne) {
                throw connection.getExceptionFactory().translateException(ne);
            }
        }
        else
        {
            // Load the license properties from a local file
            try {
                licenseProperties = AccessController.doPrivileged(new PrivilegedExceptionAction<Properties>() {
                    public Properties run() {
                        try
                        {
                            licenseProperties.load(new FileInputStream(licFilePath));
                        }
                        catch (IOException ioe)
                        {
                        }

                        return licenseProperties;
                    }
                });
            } catch (PrivilegedActionException pae) {
                throw connection.getExceptionFactory().translateException(pae.getException());
            }
        }

        return licenseProperties;
    }

    /**
     * Loads ddjdbc.dat into the existing object, so keys already present are kept or overwritten
     * but never cleared; a missing file leaves the object unchanged.
     */
    public Properties loadDataProperties() throws SQLException
    {
        try {
            dataProperties = AccessController.doPrivileged(new PrivilegedExceptionAction<Properties>() {
                public Properties run() {
                    try
                    {
                        dataProperties.load(new FileInputStream(datFilePath));
                    }
                    catch (IOException ioe)
                    {
                    }

                    return dataProperties;
                }
            });
        } catch (PrivilegedActionException pae) {
            throw connection.getExceptionFactory().translateException(pae.getException());
        }

        return dataProperties;
    }


    /**
     * Writes every entry of dataProperties to datFilePath. An I/O failure is ignored, so the
     * stored warning timestamps may simply not persist.
     */
    public void saveDataProperties() throws SQLException
    {
        try {
            dataProperties = AccessController.doPrivileged(new PrivilegedExceptionAction<Properties>() {
                public Properties run() {
                    try
                    {
                        dataProperties.store(new FileOutputStream(datFilePath), null);
                    }
                    catch (IOException ioe)
                    {
                    }

                    return dataProperties;
                }
            });
        } catch (PrivilegedActionException pae) {
            throw connection.getExceptionFactory().translateException(pae.getException());
        }
    }



    public String getLicFilePath() {
        return this.licFilePath;
    }

    public String getDatFilePath() {
        return this.datFilePath;
    }

    /**
     * Returns true only when the file did not exist and was created. It returns false both when
     * the file already exists and on any failure, which is why callers check for existence
     * afterwards.
     */
    public boolean createFile(String fileLoc)
    {
        File f = new File(fileLoc);

        try
        {
            return f.createNewFile();
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Returns quietly when both the CPU count and the version are licensed. Otherwise it runs the
     * evaluation period kept in ddjdbc.dat, warning at most hourly or daily and throwing 6135 or
     * 6114 once the period has ended. If the license file can neither be found nor created, it
     * only warns.
     */
    public void checkLicense() throws SQLException
    {
        long driverVersionInt = 0;

        // Retrieve the number of CPUS on the host
        if (DriverVersion.getJavaVersion() >= 1.4) {
            // availableProcessors exists only from Java 1.4 on, hence the version guard.
            cpuCount = Runtime.getRuntime().availableProcessors();
        }
        else {
            // if it could not be retrieved, assume it is a single CPU machine
            cpuCount = 1;
        }

        // Lower-cased, it is both the key looked up in ddjdbc.lic and the prefix of every key kept
        // in ddjdbc.dat.
        driverName = connection.getDriverName().toLowerCase();

        // Load the license properties
        licenseProperties = loadLicenseProperties();
        String encryptedCPUCountString = licenseProperties.getProperty(driverName);
        String encryptedVersionString = licenseProperties.getProperty("ProductVersion");

        if (diagnose) {
            diagnostics.append("detectedCPUs: " + cpuCount + "\n");
            diagnostics.append("driverName: " + driverName + "\n");
            diagnostics.append("encryptedCPUCountString: " + encryptedCPUCountString + "\n");
            diagnostics.append("encryptedVersionString: " + encryptedVersionString + "\n");
        }

        // If no license properties were loaded, or if properties are missing,
        // then try to read the CPU count from ddjdbc.lic through PropertyFile.
        if (licenseProperties == null || encryptedCPUCountString == null || encryptedVersionString == null)
        {

            try {
                encryptedCPUCountString = (new PropertyFile()).getValue("ddjdbc.lic", driverName);
            }
            catch (Exception e) {}

            // Not in the properties and not found through PropertyFile either. An empty ddjdbc.lic
            // is created so the file exists for later runs.
            if (encryptedCPUCountString == null)
            {
                if (!createFile(licFilePath))
                {
                    // createFile also returns false for an existing file, so warning 6116 is given
                    // only when the file is really absent; the check then ends without an
                    // exception and the connection goes on.
                    if (!new File(licFilePath).exists()) {
                        // Can't create ddjdbc.lic file
                        String msgArgs[] = new String[1];
                        msgArgs[0] = getLicFilePath();
                        connection.getWarningCollector().addWarning(6116, msgArgs);
                        // The message goes to both stdout and stderr as well as to the
                        // connection's warnings.
                        System.out.println(connection.getWarningCollector().getWarning().getMessage());
                        System.err.println(connection.getWarningCollector().getWarning().getMessage());
                        return;
                    }
                }

                licenseProperties = loadLicenseProperties();
            }
        }

        licensedCpus = 0;
        driverVersionInt = 0;

        if (encryptedCPUCountString != null)
        {
            // A non-numeric value throws NumberFormatException out of checkLicense. For v =
            // 812446240572, 812446240572 % modulus / divisor gives 3 licensed CPUs.
            long value = new Long(encryptedCPUCountString).longValue();
            licensedCpus = value % encodingModulus / encodingDivisor;

            // A value that is not an exact multiple is rejected: divisor * 3 + 1 gives quotient 3
            // but remainder 1, so the count becomes 0.
            if (value % encodingModulus % encodingDivisor != 0)
            {
                // something wrong with the cpuCount in license file
                licensedCpus = 0;
            }
        }
        else
        {
            licensedCpus = 0;
        }

        //check that product version matches driver version.
        driverVersionInt = 0;
        if (encryptedVersionString != null)
        {
            // The version uses the same encoding and must decode to exactly 600, the value written
            // to the diagnostics as PRODUCTVERSION.
            long retVal = new Long(encryptedVersionString).longValue();
            driverVersionInt = retVal % encodingModulus / encodingDivisor;

            if (retVal % encodingModulus % encodingDivisor != 0)
            {
                // something wrong with the version in license file
                driverVersionInt = 0;
            }
        }

        if (diagnose) {
            diagnostics.append("cpuCountLic: " + licensedCpus + "\n");
            diagnostics.append("productVersion: " + driverVersionInt + "\n");
            diagnostics.append("PRODUCTVERSION: 600\n");
        }

        // Both must hold: 8 detected CPUs against 8 licensed passes, while 16 against 8, or any
        // version other than 600, falls through to the evaluation period.
        if ( (cpuCount <= licensedCpus) && (driverVersionInt == 600L))
        {
            // CPU count and product version are both licensed
            return;
        }


        // Load the data property file
        dataProperties = loadDataProperties();

        if (dataProperties == null)
        {
            // ddjdbc.dat could not be loaded, create one.
            if (!createFile(datFilePath))
            {
                // cannot create the file
                String msgArgs[] = new String[1];
                msgArgs[0] = getDatFilePath();
                connection.getWarningCollector().addWarning(6116, msgArgs);
                System.out.println(connection.getWarningCollector().getWarning().getMessage());
                System.err.println(connection.getWarningCollector().getWarning().getMessage());
                return;
            }

            dataProperties = loadLicenseProperties();
        }

        // Under the driver-name prefix, the wdbgn key holds the period start and the dlw key holds
        // the time of the last warning, both as epoch milliseconds. The wdur key can override the
        // period length in milliseconds.
        String whineDateBeginKey = driverName.toLowerCase() + ".wdbgn";
        String dateOfLastWhineKey = driverName.toLowerCase() + ".dlw";
        String whineDurationKey = driverName.toLowerCase() + ".wdur";
        String whineDateBeginString = dataProperties.getProperty(whineDateBeginKey);
        String dateOfLastWhineString = dataProperties.getProperty(dateOfLastWhineKey);
        String whineDurationString = dataProperties.getProperty(whineDurationKey);

        // 15 * 86,400,000 = 1,296,000,000 ms. A wdur value that is not a number makes
        // Long.parseLong throw.
        long whineDuration = 15 * dayMillis; // default 15 days
        if (whineDurationString != null)
        {
            whineDuration = Long.parseLong(whineDurationString);
        }

        // Whole days with truncation: 1,296,000,000 ms gives "15", and 36 hours gives "1".
        String whineDurationDays = String.valueOf(whineDuration / 1000 / 60 / 60 / 24);

        if (diagnose) {
            diagnostics.append("whineDateBeginString: " + whineDateBeginString + "\n");
            diagnostics.append("dateOfLastWhineString: " + dateOfLastWhineString + "\n");
            diagnostics.append("whineDurationString: " + whineDurationString + "\n");
            diagnostics.append("whineDuration: " + whineDuration + "\n");
            diagnostics.append("whineDurationDays: " + whineDurationDays + "\n");
            diagnostics.append("currentDate: " + currentDate.toString() + "\n");
        }

        // Both timestamps exist only after a first warning has been saved, so this branch means
        // the period is already under way.
        if ((whineDateBeginString != null) && (dateOfLastWhineString != null))
        {
            // The end is counted from the recorded start, so with the default duration a start at
            // time T ends at T + 15 days, whatever the current date.
            endWhineDate = new Date(Long.parseLong(whineDateBeginString) + whineDuration);

            if (diagnose) {
                diagnostics.append("endWhineDate: " + endWhineDate.toString() + "\n");
            }

            // We have valid beginDate and dateOfLastWhine to work with
            if (currentDate.after(endWhineDate))
            {
                if (diagnose) {
                    String[] msgArgs = {diagnostics.toString()};
                    throw connection.getExceptionFactory().createException(6136, msgArgs);
                }

                // Has past end date, disable the driver.
                if (driverVersionInt != 600L) {
                    // product version of the license does not match driver version.
                    String msgArgs[] = new String[2];
                    msgArgs[0] = String.valueOf(driverVersionInt);
                    msgArgs[1] = "DriverVer:" + String.valueOf(600L);
                    throw connection.getExceptionFactory().createException(6135, msgArgs);
                }
                else {
                    // the whine period has elapsed without a sufficient CPU license
                    String msgArgs[] = new String[3];
                    msgArgs[0] = String.valueOf(licensedCpus);
                    msgArgs[1] = String.valueOf(cpuCount);
                    msgArgs[2] = whineDurationDays;
                    throw connection.getExceptionFactory().createException(6114, msgArgs);
                }
            }
            else
            {
                // Switch to the hourly whine
                // Hourly whine starts five days before the end date
                Date hourlyWhineDate = new Date(endWhineDate.getTime() - (5 * dayMillis));

                if (diagnose) {
                    diagnostics.append("hourlyWhineDate: " + hourlyWhineDate + "\n");
                }

                // Warns when more than an hour has passed since the last warning and either the
                // final five days have begun or no CPU license decoded at all. Otherwise it warns
                // once more than a day has passed; a connection 90 minutes after the last warning
                // with licensedCpus 0 therefore warns.
                if (((currentDate.after(hourlyWhineDate)) || (licensedCpus == 0)) &&
                         currentDate.after(new Date(Long.parseLong(dateOfLastWhineString) + hourMillis)))
                {
                    reportWhine();
                    // To here, we warned the user.
                }
                else if (currentDate.after(new Date(Long.parseLong(dateOfLastWhineString) + dayMillis)))
                {
                      reportWhine();
                      // To here, we warned the user.
                }
                else
                {
                    return;  // User has been warned, but within the daily period, skip whining...
                }
            }

        }
        else
        {
            // Only the start is stored here; reportWhine adds the last-warning time and saves
            // both, so the next check takes the branch above.
            this.dataProperties.setProperty(driverName + ".wdbgn", String.valueOf(currentDate.getTime()));  // record evaluation period start date
            endWhineDate = new Date(currentDate.getTime() + whineDuration);
            reportWhine();  // Issue first warning on evaluation period
        }

    }

    // Whine to stdout and stderr
    private final void reportWhine() throws SQLException
    {
        // Set before saving, so the saved file holds this warning time, which the hourly and daily
        // spacing is measured from.
        dataProperties.setProperty(driverName + ".dlw", String.valueOf(currentDate.getTime())); // record it

        saveDataProperties();

        // Truncated whole days until endWhineDate, for example "15" on the first warning with the
        // default period and "14" when 14.9 days remain.
        String remainingEvaluationDays = String.valueOf((endWhineDate.getTime() - currentDate.getTime()) / 1000 / 60 / 60 / 24);

        // Inform the user and notify period left
        String msgArgs[] = new String[3];
        msgArgs[0] = String.valueOf(licensedCpus);
        msgArgs[1] = String.valueOf(cpuCount);
        msgArgs[2] = remainingEvaluationDays;
        // Warning 6115 carries licensed CPUs, detected CPUs and the remaining days.
        connection.getWarningCollector().addWarning(6115, msgArgs);
        System.out.println(connection.getWarningCollector().getWarning().getMessage());
        System.err.println(connection.getWarningCollector().getWarning().getMessage());

        // With diagnostics on, the data file is already saved and the warning printed before 6136
        // is thrown.
        if (diagnose) {
            String[] diagArgs = {diagnostics.toString()};
            throw connection.getExceptionFactory().createException(6136, diagArgs);
        }
    }

    /**
     * Uses the expiration stored on the connection, where 0 means no term. Within the last 30 days
     * before it, the method warns at daily or hourly spacing; once its own warning period has
     * ended, it throws 6197.
     */
    public void checkLicenseTerm() throws SQLException
    {
        // If no expiration, just quit
        if (connection.getLicenseTermExpiration() == 0) {
            return;
        }

        // 30 * 86,400,000 = 2,592,000,000 ms; an expiration on day 100 means warnings start after
        // day 70.
        long termPeriod = 30 * dayMillis; // default is 30 days before expiration
        Date licenseTermStartDate = new Date(connection.getLicenseTermExpiration() - termPeriod);

        // License check start date has not occurred yet.. so don't bother the customer.
        if (!currentDate.after(licenseTermStartDate)) {
            return;
        }

        driverName = connection.getDriverName().toLowerCase();

        // Load the data property file
        this.dataProperties = loadDataProperties();

        if (dataProperties == null)
        {
            // ddjdbc.dat could not be loaded, create one.
            if (!createFile(datFilePath))
            {
                // cannot create the file
                String msgArgs[] = new String[1];
                msgArgs[0] = getDatFilePath();
                connection.getWarningCollector().addWarning(6116, msgArgs);
                System.out.println(connection.getWarningCollector().getWarning().getMessage());
                System.err.println(connection.getWarningCollector().getWarning().getMessage());
                return;
            }

            dataProperties = loadDataProperties();
        }

        // These keys are separate from the CPU check's keys, so the two warning periods are
        // recorded and spaced independently in the same file.
        String whineDateBeginKey = driverName.toLowerCase() + ".ltwdbgn";
        String dateOfLastWhineKey = driverName.toLowerCase() + ".ltdlw";
        String whineDurationKey = driverName.toLowerCase() + ".ltwdur";
        String whineDateBeginString = dataProperties.getProperty(whineDateBeginKey);
        String dateOfLastWhineString = dataProperties.getProperty(dateOfLastWhineKey);
        String whineDurationString = dataProperties.getProperty(whineDurationKey);
        String whineDurationDays;

        // The period is counted from the first recorded term warning, not from the expiration
        // value itself.
        long whineDuration = termPeriod; // default is same period as the check to license expiration started
        if (whineDurationString != null)
        {
            whineDuration = Long.parseLong(whineDurationString);
        }

        whineDurationDays = String.valueOf(whineDuration / 1000 / 60 / 60 / 24);

        if (diagnose) {
            diagnostics.append("whineDateBeginString: " + whineDateBeginString + "\n");
            diagnostics.append("dateOfLastWhineString: " + dateOfLastWhineString + "\n");
            diagnostics.append("whineDurationString: " + whineDurationString + "\n");
            diagnostics.append("whineDuration: " + whineDuration + "\n");
            diagnostics.append("whineDurationDays: " + whineDurationDays + "\n");
            diagnostics.append("currentDate: " + currentDate.toString() + "\n");
        }

        if ((whineDateBeginString != null) && (dateOfLastWhineString != null))
        {
            // For example, a first term warning at time S with the default period gives S + 30
            // days as the end.
            endTermDate = new Date(Long.parseLong(whineDateBeginString) + whineDuration);

            if (diagnose) {
                diagnostics.append("endWhineDateForLicenseTerm: " + endTermDate.toString() + "\n");
            }

            // We have valid beginDate and dateOfLastWhine to work with
            if (currentDate.after(endTermDate))
            {
                if (diagnose) {
                    String[] msgArgs = {diagnostics.toString()};
                    throw connection.getExceptionFactory().createException(6136, msgArgs);
                }

                // Has past end date, disable the driver.
                throw connection.getExceptionFactory().createException(6197);
            }
            else
            {
                // Switch to the hourly whine
                // Hourly whine starts five days before the end date
                Date hourlyWhineDate = new Date(endTermDate.getTime() - (5 * dayMillis));

                if (diagnose) {
                    diagnostics.append("hourlyWhineDate: " + hourlyWhineDate + "\n");
                }

                // Unlike checkLicense, hourly warnings here depend only on being in the final five
                // days and more than an hour past the last warning; otherwise the daily spacing
                // applies.
                if (currentDate.after(hourlyWhineDate) && currentDate.after(new Date(Long.parseLong(dateOfLastWhineString) + hourMillis)))
                {
                    reportLicenseTerm();
                    // To here, we warned the user.
                }
                else if (currentDate.after(new Date(Long.parseLong(dateOfLastWhineString) + dayMillis)))
                {
                      reportLicenseTerm();
                      // To here, we warned the user.
                }
                else
                {
                    return;  // User has been warned, but within the warning period, skip whining...
                }
            }

        }
        else
        {
            // Records the start; reportLicenseTerm then stores the last-warning time and saves, so
            // later checks see both keys.
            this.dataProperties.setProperty(driverName + ".ltwdbgn", String.valueOf(currentDate.getTime()));  // record term period start begindate
            endTermDate = new Date(currentDate.getTime() + whineDuration);

            // Inform the user and notify period left
            reportLicenseTerm();
            // To here, we warned the user.
        }
    }

    // Whine to stdout and stderr
    private final void reportLicenseTerm() throws SQLException
    {
        // Saved before the message is built, so the spacing of later warnings counts from this
        // moment.
        dataProperties.setProperty(driverName + ".ltdlw", String.valueOf(currentDate.getTime())); // record it

        saveDataProperties();

        // Truncated whole days until endTermDate; 29.5 days gives "29".
        String remainingTermDays = String.valueOf((endTermDate.getTime() - currentDate.getTime()) / 1000 / 60 / 60 / 24);

        // Inform the user of the days left in the license term
        String msgArgs[] = new String[1];
        msgArgs[0] = remainingTermDays;
        // Warning 6198 carries only the remaining days.
        connection.getWarningCollector().addWarning(6198, msgArgs);
        System.out.println(connection.getWarningCollector().getWarning().getMessage());
        System.err.println(connection.getWarningCollector().getWarning().getMessage());
        if (diagnose) {
            String[] diagArgs = {diagnostics.toString()};
            throw connection.getExceptionFactory().createException(6136, diagArgs);
        }
    }
}
