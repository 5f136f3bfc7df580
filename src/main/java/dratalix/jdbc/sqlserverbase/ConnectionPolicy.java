package dratalix.jdbc.sqlserverbase;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.SQLException;
import java.util.Date;

/**
 * ConnectionPolicy is used for some methods that control the policy of checking different types
 * of licences and determining if things like ApplicationName use and bulk rowsets are allowed.
 */
public final class ConnectionPolicy {

    private static String footprint = "$Revision: #13 $";

    /**
     * Filled on the first matchesSpKey call that finds module.core.status set. It then replaces
     * that system property for all later calls.
     */
    protected static String coreStatus = null;

    /**
     * Zero means "not yet computed", so a computed limit of 0 is recomputed on every call.
     */
    private static long cachedBulkRowLimit = 0;

    /**
     * Returns false once a license is accepted, either through a driver-specific license class or
     * through the fallback keys. It stays true only when the fallback accepts nothing. An expired
     * evaluation or an expired term throws instead.
     */
    public static boolean verifyLicense(BaseConnection conn) throws SQLException
    {
        String driverName = (conn.driverName);

        boolean isLicenseValid = true;

        // Load the driver-specific license class by name
        try {
            // For example, a driver name "Foo" loads dratalix.jdbc.foo.FooLicense.
            String licenseCheckerClassName = "dratalix.jdbc." + driverName.toLowerCase() + "." + driverName + "License";
            BaseLicense licenseChecker = (BaseLicense) Class.forName(licenseCheckerClassName).newInstance();

            conn.cpuCheckEnabled = licenseChecker.doCPUCheck();

            if (licenseChecker.doLicenseTermCheck()) {
                // will throw exception if the license term is missing or has passed
                checkTermExpiration(conn, driverName);
            }

            isLicenseValid = false; // there is a valid license.
        }
        catch (ClassNotFoundException cnfe) {
            // No license class for this driver falls back to the evaluation date and application
            // keys in connectjdbc.properties.
            isLicenseValid = checkFallbackLicense(conn, driverName, isLicenseValid);
        }
        catch (InstantiationException ie) {
                throw conn.exceptionTranslator.translateException(ie);
        }
        catch (IllegalAccessException iae) {
                throw conn.exceptionTranslator.translateException(iae);
        }

        return isLicenseValid;
    }

   private static boolean checkFallbackLicense(BaseConnection conn, String driverName, boolean isLicenseValid) throws SQLException
//------------------------------------------------------------------------------
// Verify the keys when secure alternate is needed.
//------------------------------------------------------------------------------
    {
        // 0 means still in evaluation, 1 means expired, and 2 means no evaluation date set.
        int evalStatus = getEvalStatus(driverName);

        if (evalStatus == 0)
        {
            /* evaluation in effect */
          conn.evaluationLicense = true;
          isLicenseValid = false;
        }
        else if (evalStatus == 1)
        {
              throw conn.exceptionTranslator.createException(6044);
        }
        else
        {
            /* fallback security model in effect  -- check classkey/spkey / or connection option */
            if ( matchesClassKey())
            {
                conn.applicationKeyLicensed = true;
                isLicenseValid = false;
            }
            else if (ConnectionPolicy.matchesSpKey())
            {
                conn.applicationKeyLicensed = true;
                isLicenseValid = false;
            }
            else
            {
                if (ConnectionPolicy.matchesConnOptKey(conn))
                {
                    conn.applicationKeyLicensed = true;
                    isLicenseValid = false;
                }
            }
        }
        return isLicenseValid;
    }

    /**
     * The given key is prefixed with the same "sp:" or "connopt:" tag as the stored value, so both
     * compare in the same form. A null key never matches.
     */
    static boolean matchesApplicationKey(String connectionOptionKey)
//------------------------------------------------------------------------------
// Check set applicationKey in connectjdbc.properties with the given key
//------------------------------------------------------------------------------
    {
        String applicationKeyFromFile = (new PropertyFile()).getValue("connectjdbc.properties", "applicationKey");

        if (applicationKeyFromFile != null)
        {
            if (applicationKeyFromFile.startsWith("sp:"))
            {
                if (connectionOptionKey != null)
                {
                    connectionOptionKey = "sp:" + connectionOptionKey;
                }
            }
            else if (applicationKeyFromFile.startsWith("connopt:"))
            {
                if (connectionOptionKey != null)
                {
                    connectionOptionKey = "connopt:" + connectionOptionKey;
                }
            }

            if (applicationKeyFromFile.equals(connectionOptionKey))
                {
                    return true;
                }

        }

        return false;
    }

   static boolean isKeepAliveEnabled()
//------------------------------------------------------------------------------
// Check set keepAliveSQLKey in connectjdbc.properties exists and set to 1
//------------------------------------------------------------------------------
    {
        String keepAliveSQLKeyFromFile = (new PropertyFile()).getValue("connectjdbc.properties", "keepAliveSQLKey");

        if (keepAliveSQLKeyFromFile != null && keepAliveSQLKeyFromFile.equals("1"))
            {
                return true;
            }

        return false;
    }

    public static long getBulkLoadRowLimit() {
        // A value of -1 returned here means no row limit, as tested by isBulkLoadUnlimited.
        if (cachedBulkRowLimit == 0) {
            cachedBulkRowLimit = computeBulkLoadRowLimit();
        }
        return cachedBulkRowLimit;
    }

    public static boolean isBulkLoadUnlimited() {
        return getBulkLoadRowLimit() == -1;
    }

    /**
     * Falls back to 10000 whenever the key cannot be encoded, the value is absent, cannot be
     * decoded, or is not a number.
     */
    private static long computeBulkLoadRowLimit() {
        long   enteredRowsetSize = 10000;  //default assume not set
        ValueDecoder decoder = new ValueDecoder();
        PropertyFile propertyFile = new PropertyFile();

        decoder.encode(Long.toString(Integer.MAX_VALUE));
        decoder.encode(Long.toString(-1));
        decoder.encode(Long.toString(0));

        // Get the key
        String rowSizeKey = decoder.encode("BulkLoadRowLimit");

        if (rowSizeKey == null)
            return enteredRowsetSize;

        // Get the encoded property value
        String rowSizeValue = null;
        String decodedValue = null;

        try
        {
            rowSizeValue = propertyFile.getValue("connectjdbc.properties", rowSizeKey);
        }
        catch (Exception e)
        {
        }

        if (rowSizeValue == null)
        {
            // there is no "BulkLoadRowLimit" key value pair in connectjdbc.properties
            // this is acceptable; driver will use default 10000 limit
            return enteredRowsetSize;
        }

        // The stored value is encoded, just as the key is, and must be decoded before parsing.
        decodedValue = decoder.decode(rowSizeValue);
        if (decodedValue == null)
            return enteredRowsetSize;

        try
        {
            return Long.parseLong(decodedValue);
        }
        catch (Exception e)
        {
        }

        return enteredRowsetSize;
    }

    /**
     * The expiration value is parsed as epoch milliseconds. A non-numeric value throws
     * NumberFormatException to the caller.
     */
    private static int getEvalStatus(String driverName)
//------------------------------------------------------------------------------
// Get the evaluation status for the given driverName
//------------------------------------------------------------------------------
    {
        int status = 0;
        String evalExpirationString = driverName.toLowerCase() + ".eval.expiration";

        PropertyFile evalExpiration = new PropertyFile();
        String dateString = evalExpiration.getValue("connectjdbc.properties", evalExpirationString);
        Date date = new Date();

        if (dateString != null)
        {
            /* evalExpiration found */
            Date expirationDate = new Date(Long.parseLong(dateString));
            if (date.after(expirationDate))
            {
                status = 1;  /* expired */
            }
            else
            {
                status = 0; /* in evaluation period */
            }
        }
        else
        {
            status = 2; /* no evaluation expiration set */
        }

        return status;
    }

    /**
     * An applicationKey of the form "class:<name>" matches when that class can be loaded. The
     * prefix is compared ignoring case.
     */
    private static boolean matchesClassKey()
//------------------------------------------------------------------------------
// Get the class key from applicationKey and check if the class exists
//------------------------------------------------------------------------------
    {
        String classKey = (new PropertyFile()).getValue("connectjdbc.properties", "applicationKey");

        if (classKey != null)
        {
            String classKeyCheck = "class:";

            if (classKey.regionMatches(true, 0, classKeyCheck, 0, classKeyCheck.length()))
            {
                int startIndex = classKeyCheck.length();
                int endIndex = classKey.length();
                String className = classKey.substring(startIndex, endIndex);

                try {

                    Class clazz = Class.forName(className);

                    if (clazz == null)
                        return false;

                    return true;
                }
                catch (ClassNotFoundException cnf)
                {
                     // not found by our classloader.  Possibly by some other classloader in the thread
                    ClassLoader cl = Thread.currentThread().getContextClassLoader();

                    // Tries the thread's context class loader, since the class may be visible only
                    // there.
                    try
                    {
                        cl.loadClass(className);
                        return true;
                    }
                    catch (ClassNotFoundException cnf2)
                    {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Compares an "sp:" applicationKey with the module.core.status value captured on first use.
     * Any failure during the check yields false.
     */
    protected static boolean matchesSpKey() {
        Boolean isValid = new Boolean(false);

        final String classKey = (new PropertyFile()).getValue("connectjdbc.properties", "applicationKey");

        if (classKey != null)
        {
                String classKeyCheck = "sp:";

                if (!classKey.regionMatches(true, 0, classKeyCheck, 0, classKeyCheck.length())) {
                    return false;
                }
        }
        else {
            return false;
        }

        // Compare the key against the module.core.status system property
        PrivilegedAction action = new PrivilegedAction() {
            public Object run() {

               if (coreStatus != null)
                {
                    if (("sp:"+coreStatus).equals(classKey))
                    {
                        return new Boolean(true);
                    }
               }
                else
                {
                    String coreString = System.getProperty("module.core.status");

                    if ((coreString != null) && (coreString.length() > 0))
                    {
                        ConnectionPolicy.coreStatus = coreString;
                        // The property is overwritten after being captured. Later calls then rely
                        // only on coreStatus, and the recursive call below takes the comparison
                        // branch.
                        System.setProperty("module.core.status", "running");

                        return new Boolean(matchesSpKey());
                    }
                }
                return new Boolean(false);
            }
        };

        try
        {
            // Auto-unboxed on return; the action never returns null.
            isValid = (Boolean)AccessController.doPrivileged(action);
        }
        catch (Throwable t)
        {
        }

        return isValid;
    }

    protected static boolean matchesConnOptKey(final BaseConnection con) {
        final String connOptKey = con.connectionProperties.getProperty("applicationKey");
        if (connOptKey != null) {
            if (connOptKey.length() >= 3) {
                // The connection option must be wrapped in single quotes, as in 'abc', which is
                // compared as "connopt:abc". This is why at least 3 characters are required.
                if ((connOptKey.charAt(0) == '\'') && (connOptKey.charAt(connOptKey.length() - 1) == '\'')) {
                    String substring = connOptKey.substring(1, connOptKey.length() - 1);

                    if (("connopt:" + substring).equals((new PropertyFile()).getValue("connectjdbc.properties", "applicationKey"))) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns the term expiration in epoch milliseconds. It throws 6199 when
     * connectjdbc.properties is missing, the encoded key has no value, or the decoded value is not
     * a number.
     */
    private static long getTermExpiration(BaseConnection conn, String driverName) throws SQLException
//------------------------------------------------------------------------------
// Method that retrieves the term date expiration property
// for the given driverName
//------------------------------------------------------------------------------
    {
        String dateString = null;

        long termDate = -1; // Assume no date set.

        // build key used to retrieve term date from property file
        String termExpirationString = driverName.toLowerCase() + ".term.expiration";
        String termExpirationKeyEncoded;

        PropertyFile termExpiration = new PropertyFile();

        // throw exception
        if (!termExpiration.hasFile("connectjdbc.properties"))
            throw conn.exceptionTranslator.createException(6199);

        ValueDecoder vdecoder = new ValueDecoder();
        termExpirationKeyEncoded = vdecoder.encode(termExpirationString);
        String termExpirationValueEncoded = null;
        try
        {
            termExpirationValueEncoded = termExpiration.getValue("connectjdbc.properties", termExpirationKeyEncoded);
        }
        catch (Exception e)
        {
        }

        if (termExpirationValueEncoded == null)
        {
            /* evalTerm expiration notExists - PropertyFile exists */
             throw conn.exceptionTranslator.createException(6199);
        }

        dateString = vdecoder.decode(termExpirationValueEncoded);

        try
        {
            return Long.parseLong(dateString);
        }
        catch (Exception e)
        {
             throw conn.exceptionTranslator.createException(6199);
        }
    }

    /**
     * A term of 0 is ignored. A past term throws 6197; a future one is stored on the connection
     * for checkLicenseTerm.
     */
    private static void checkTermExpiration(BaseConnection conn, String driverName) throws SQLException
//------------------------------------------------------------------------------
// Method that records the license term on the connection, if a term date
// is set for the given driverName.
//------------------------------------------------------------------------------
    {
        long termDate = getTermExpiration(conn, driverName);

        // Set the term when one is given
        if (termDate != 0)
        {
            /* now check to see if its expired... */
            Date expirationDate = new Date(termDate);

            if (new Date().after(expirationDate))
            {
                throw conn.exceptionTranslator.createException(6197);
            }
            else
            {
                // licensed with term date: later to be warned if necessary...
                conn.licenseTermExpiration = termDate;
                conn.hasLicenseTerm = true;
            }
        }
    }

    /**
     * A connection is blocked when verifyLicense found no licence for it (the "no licence" answer
     * kept on the connection).
     */
    public static boolean isBlocked(BaseConnection conn)
    {
        return conn.unlicensed;
    }

    /**
     * The policy that holds for every connection: an application key in connectjdbc.properties
     * that names a loadable class or matches the module status.
     */
    public static boolean isAllowed()
    {
        return matchesClassKey() || matchesSpKey();
    }

    /**
     * Client-side batches of statements the server cannot batch follow the same global policy.
     */
    public static boolean allowsClientBatch()
    {
        return isAllowed();
    }

    /**
     * The default row limit of a bulk operation, -1 meaning no limit.
     */
    public static long getDefault()
    {
        return getBulkLoadRowLimit();
    }
}
