/*
 * Holds connection settings in a Properties table whose keys are trimmed and upper-cased on the
 * way in and upper-cased on lookup, so names match regardless of case. putProperty and the setters
 * keep user names and passwords out of the table as text. The table gets an empty placeholder,
 * while the value is trimmed, stripped of braces and XOR-masked with a process-wide random key
 * into a char array field, which the *2 getters unmask. Values arrive through putProperty and
 * loadProperties, and through applyDriverPropertyInfo for entries still unset.
 * validateDriverProperties then checks required entries and allowed choices. The first
 * getSafeProperty call also pulls DDTDBG.* settings from an attributes file and from system
 * properties.
 */
package dratalix.jdbc.sqlserverbase;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Random;

import dratalix.jdbcsnoopsqlserver.TracingSocket;
import dratalix.sqlserverutil.ConnectionProperties;

public class DriverConnectionProperties extends java.util.Properties implements Cloneable, ConnectionProperties {
    private static String footprint = "$Revision: #17 $";
    private static final long serialVersionUID = 1L;
    private boolean encryptionEnabled;
    /**
     * Credential fields hold the masked form produced by encrypt, not the clear text; null means
     * the setting was never given or was cleared.
     */
    private char[] password;
    private char[] newPassword;
    private char[] user;
    private char[] proxyUser;
    private char[] proxyPassword;
    /**
     * Shared by all instances and created once by initRandomKey; masked values only decode while
     * this same key is in place.
     */
    private static byte[] randomKey;
    /**
     * Handed to RandomFactory when the shared key is created. Because the key is made only on the
     * first encrypt or decrypt call, later changes do not alter it.
     */
    private String randomGenerator;
    private String secureRandomAlgorithm;
    /**
     * Parallel to ddtdbgMixedCaseKeys: entry i of both arrays names the same setting, and a hit is
     * always stored under the upper-case name.
     */
    private static final String[] ddtdbgKeys = { "DDTDBG.PROTOCOLTRACEENABLE", "DDTDBG.PROTOCOLTRACELOCATION",
        "DDTDBG.PROTOCOLTRACEPREFIX", "DDTDBG.PROTOCOLTRACESHOWTIME", "DDTDBG.PROTOCOLTRACEMAXBYTES",
        "DDTDBG.PROTOCOLTRACEMAXLINE", "DDTDBG.PROTOCOLTRACEEBCDIC", "DDTDBG.PROTOCOLTRACESCOPE",
        "DDTDBG.PROTOCOLTRACESCOPEEXIT", "DDTDBG.PROTOCOLTRACEFILE", "DDTDBG.JITENABLE", "DDTDBG.JITTRACEFILE",
        "DDTDBG.JITMAXELEMENTS", "DDTDBG.JITMAXBYTES", "DDTDBG.JITBYTESPERLINE", "DDTDBG.JITLOGLEVEL",
        "DDTDBG.JITALERTEXCEPTMSGS", "DDTDBG.JITALERTERRORCODES", "DDTDBG.JITALERTSQLSTATES", "DDTDBG.JITEBCDIC" };
    private static final String[] ddtdbgMixedCaseKeys = { "ddtdbg.ProtocolTraceEnable", "ddtdbg.ProtocolTraceLocation",
        "ddtdbg.ProtocolTracePrefix", "ddtdbg.ProtocolTraceShowTime", "ddtdbg.ProtocolTraceMaxBytes",
        "ddtdbg.ProtocolTraceMaxLine", "ddtdbg.ProtocolTraceEBCDIC", "ddtdbg.ProtocolTraceScope",
        "ddtdbg.ProtocolTraceScopeExit", "ddtdbg.ProtocolTraceFile", "ddtdbg.JitEnable", "ddtdbg.JitTraceFile",
        "ddtdbg.JitElements", "ddtdbg.JitMaxbytes", "ddtdbg.JitMaxLine", "ddtdbg.JitLogLevel",
        "ddtdbg.JitAlertExceptMsgs", "ddtdbg.JitAlertErrorCodes", "ddtdbg.JitAlertSqlStates", "ddtdbg.JitEbcdic" };

    public DriverConnectionProperties() {
    }

    /**
     * Returns this object itself rather than a copy, so changes made through the result affect
     * these settings.
     */
    public Properties asProperties() {
        return this;
    }

    public boolean isSnoopEnabled() {
        return TracingSocket.isTraceRequested(this);
    }

    /**
     * The clone shares the masked credential arrays with this instance. The setters replace those
     * arrays rather than editing them, so a later set on either copy leaves the other alone.
     */
    public DriverConnectionProperties copy() {
        return (DriverConnectionProperties) super.clone();
    }

    /**
     * Null keys or values are ignored. Credential names go to the masking setters; DATABASE and
     * its two aliases land under DATABASENAME; anything else is stored after one pair of enclosing
     * braces is removed. For example, key ' database ' with value '{sales}' stores
     * DATABASENAME=sales.
     */
    public void putProperty(String _k, String _v) {
        if (_v == null || _k == null) return;
        _v = _v.trim();
        String _t = _k.toUpperCase().trim();

        if (_t.equals("PASSWORD")) {
            setPassword(_v.toCharArray());
        } else if (_t.equals("NEWPASSWORD")) {
            setNewPassword(_v.toCharArray());
        } else if (_t.equals("USER")) {
            setUser(_v.toCharArray());
        } else if (_t.equals("PROXYUSER")) {
            setProxyUser(_v.toCharArray());
        } else if (_t.equals("PROXYPASSWORD")) {
            setProxyPassword(_v.toCharArray());
        } else if (_t.equals("DATABASE")
                   || _t.equals("DDCLOUDDATASOURCE")
                   || _t.equals("HYBRIDDATAPIPELINEDATASOURCE")) {
            // Strip enclosing braces

            if (_v.startsWith("{") && _v.endsWith("}")) _v = _v.substring(1, _v.length() - 1);

            // All of these names are stored under DATABASENAME
            super.put("DATABASENAME", _v);

        }

        else {
            if (_v.startsWith("{") && _v.endsWith("}")) _v = _v.substring(1, _v.length() - 1);

            super.put(_t, _v);
            // The generator settings are also copied into fields, because the masking calls read
            // them from there. They only shape the shared key if set before the first credential
            // is masked.
            if (_t.equals("RANDOMGENERATOR"))
                setRandomGenerator(_v);
            else if (_t.equals("SECURERANDOMALGORITHM")) setSecureRandomAlgorithm(_v);
        }
    }

    /**
     * Runs initialize lazily, once per instance, so DDTDBG settings appear only after the first
     * call. Credential names get a fixed notice instead of a value. A null name throws
     * NullPointerException.
     */
    public String getSafeProperty(String name) {
        if (!encryptionEnabled) initialize();

        name = name.toUpperCase();

        if (name.equals("PASSWORD")) {
            return "Clear text passwords not allowed. Use getPassword()";
        } else if (name.equals("NEWPASSWORD")) {
            return "Clear text passwords not allowed. Use getNewPassword()";
        } else if (name.equals("USER")) {
            return "Clear text user names not allowed. Use getUser()";
        } else if (name.equals("PROXYUSER")) {
            return "Clear text user names not allowed. Use getProxyUser()";
        } else if (name.equals("PROXYPASSWORD")) {
            return "Clear text passwords not allowed. Use getProxyPassword()";
        } else
            return (String) super.get(name);
    }

    /**
     * Upper-cases the name to match the keys putProperty stores; a null name throws
     * NullPointerException.
     */
    @Override
    public String getProperty(String name) {
        return super.getProperty(name.toUpperCase());
    }

    @Override
    public String getProperty(String name, String defaultValue) {
        return super.getProperty(name.toUpperCase(), defaultValue);
    }

    /**
     * The table entry becomes an empty placeholder so the name still shows up as present. Only the
     * masked chars are kept in the field.
     */
    public void setPassword(char[] _v) {
        if (_v == null) {
            super.put("PASSWORD", null);
            password = null;
        } else {
            super.put("PASSWORD", "");
            password = encrypt(trimWhitespace(_v), getRandomGenerator(), getSecureRandomAlgorithm());
        }
    }

    /**
     * Only non-null is required, so an empty password counts as present, unlike in hasNewPassword.
     */
    public boolean hasPassword() {
        return password != null;
    }

    /**
     * Each call builds a fresh unmasked array, so callers can wipe it after use without touching
     * the stored value.
     */
    public char[] getPassword2() {
        if (password == null) return null;

        return decrypt(password, getRandomGenerator(), getSecureRandomAlgorithm());
    }

    public void setNewPassword(char[] _v) {
        if (_v == null) {
            super.put("NEWPASSWORD", null);
            newPassword = null;
        } else {
            super.put("NEWPASSWORD", "");
            newPassword = encrypt(trimWhitespace(_v), getRandomGenerator(), getSecureRandomAlgorithm());
        }
    }

    /**
     * An empty new password masks to a zero-length array and reports false here; ' ' trims to
     * empty and is treated as absent.
     */
    public boolean hasNewPassword() {
        return (newPassword != null && newPassword.length != 0);
    }

    public char[] getNewPassword2() {
        if (newPassword == null) return null;

        return decrypt(newPassword, getRandomGenerator(), getSecureRandomAlgorithm());
    }

    public char[] getUser2() {
        if (user == null) return null;

        return decrypt(user, getRandomGenerator(), getSecureRandomAlgorithm());
    }

    public void setUser(char[] _v) {
        if (_v == null) {
            super.put("USER", null);
            user = null;
        } else {
            super.put("USER", "");
            user = encrypt(trimWhitespace(_v), getRandomGenerator(), getSecureRandomAlgorithm());
        }
    }

    @Override
    public char[] getProxyUser2() {
        if (proxyUser == null) return null;
        // Reads the generator fields directly; they hold the same values the public getters
        // return.
        return decrypt(proxyUser, randomGenerator, secureRandomAlgorithm);
    }

    public void setProxyUser(char[] _v) {
        if (_v == null) {
            super.put("PROXYUSER", null);
            proxyUser = null;
        } else {
            super.put("PROXYUSER", "");
            proxyUser = encrypt(trimWhitespace(_v), randomGenerator, secureRandomAlgorithm);
        }
    }

    @Override
    public char[] getProxyPassword2() {
        if (proxyPassword == null) return null;
        return decrypt(proxyPassword, randomGenerator, secureRandomAlgorithm);
    }

    public void setProxyPassword(char[] _v) {
        if (_v == null) {
            super.put("PROXYPASSWORD", null);
            proxyPassword = null;
        } else {
            super.put("PROXYPASSWORD", "");
            proxyPassword = encrypt(trimWhitespace(_v), randomGenerator, secureRandomAlgorithm);
        }
    }

    public void setRandomGenerator(String _g) {
        randomGenerator = _g;
    }

    public String getRandomGenerator() {
        return randomGenerator;
    }

    public void setSecureRandomAlgorithm(String _g) {
        secureRandomAlgorithm = _g;
    }

    public String getSecureRandomAlgorithm() {
        return secureRandomAlgorithm;
    }

    public boolean hasUser() {
        return user != null;
    }

    /**
     * Looks up the key exactly as given, without upper-casing. loadProperties stores the
     * credential object under GSSCREDENTIAL, so that spelling finds it. A value of another type
     * fails the cast with ClassCastException.
     */
    public org.ietf.jgss.GSSCredential getGssCredential(String tgt) {
        Object t1 = null;
        t1 = this.get(tgt);
        return ((org.ietf.jgss.GSSCredential) t1);
    }

    /**
     * Fills in defaults only. Credentials are set when their has* check is false, and other names
     * only when no entry exists under the upper-cased name, so values already supplied win.
     */
    public void applyDriverPropertyInfo(DriverProperties dps) {
        int dpsSize = dps.size();
        for (int i = 0; i < dpsSize; ++i) {
            DriverPropertyInfo dpi = dps.getPropertyAt(i);
            String dpt = dpi.name.toUpperCase();
            if (dpt.compareTo("PASSWORD") == 0) {
                if (!hasPassword()) setPassword(dpi.value.toCharArray());
            } else if (dpt.compareTo("NEWPASSWORD") == 0) {
                if (!hasNewPassword()) setNewPassword(dpi.value.toCharArray());
            } else if (dpt.compareTo("USER") == 0) {
                if (!hasUser()) setUser(dpi.value.toCharArray());
            } else if (super.get(dpt) == null) this.putProperty(dpt, dpi.value);
        }
    }

    /**
     * Checks each described property in order and throws on the first problem. Error 6097 means a
     * required setting is missing or empty, 6103 means a single value is outside dpi.choices, and
     * 6193 names the bad entry in a parenthesized list. Every one of these carries SQL state
     * 08001.
     */
    public void validateDriverProperties(DriverProperties dps, ExceptionFactory ddi) throws SQLException {
        int dpsSize = dps.size();
        for (int i = 0; i < dpsSize; ++i) {
            DriverPropertyInfo dpi = dps.getPropertyAt(i);
            String dpi_name = dpi.name;
            if (dpi.required) {
                if ((dpi_name.compareToIgnoreCase("USER")) == 0) {
                    if (!hasUser()) throw ddi.createException(6097, new String[] { dpi.name }, "08001");
                } else if ((dpi_name.compareToIgnoreCase("PASSWORD")) == 0) {
                    if (!hasPassword()) throw ddi.createException(6097, new String[] { dpi.name }, "08001");
                } else if ((dpi_name.compareToIgnoreCase("NEWPASSWORD")) == 0) {
                    if (!hasNewPassword()) throw ddi.createException(6097, new String[] { dpi.name }, "08001");
                } else {
                    // getSafeProperty may trigger the one-time DDTDBG load before this lookup.
                    String s1 = getSafeProperty(dpi.name);
                    if (s1 == null || s1.length() == 0) throw ddi.createException(6097, new String[] { dpi.name }, "08001");
                }
            }
            if (dpi.choices != null) {
                String value = getSafeProperty(dpi.name);
                if (value != null) {
                    value = value.trim();
                    // Values shorter than 2 chars or not wrapped in parentheses are matched whole
                    // and case-insensitively, so 'Read' matches the choice 'read'.
                    if (value.length() < 2 || value.charAt(0) != '(' || value.charAt(value.length() - 1) != ')') {
                        boolean found = false;
                        for (int k = 0; k < dpi.choices.length; k++)
                            if (0 == dpi.choices[k].compareToIgnoreCase(value)) {
                                found = true;
                                break;
                            }
                        if (!found) throw ddi.createException(6103, new String[] { dpi.name + "=" + value }, "08001");
                    } else {
                        // Parenthesized, comma-separated list: every entry must be a valid choice
                        value = value.substring(1, value.length() - 1);
                        // fp marks the previous comma, and each pass takes the text up to the next
                        // one. So '(a, b)' yields 'a' and then 'b', while '()' yields a single
                        // empty entry that must itself be a choice.
                        int fp = -1;
                        while (true) {
                            int cp = value.indexOf(',', fp + 1);
                            String nm;
                            boolean found = false;
                            if (cp == -1) nm = value.substring(fp + 1).trim();
                            else nm = value.substring(fp + 1, cp).trim();
                            for (int k = 0; k < dpi.choices.length; k++)
                                if (0 == dpi.choices[k].compareToIgnoreCase(nm)) {
                                    found = true;
                                    break;
                                }
                            if (!found) throw ddi.createException(6193, new String[] { nm, dpi.name }, "08001");
                            if (cp == -1) break;
                            fp = cp;
                        }
                    }
                }
            }

        }
    }

    /**
     * get does not consult the profile's defaults table, so names that exist only there come back
     * null and are skipped. SPYATTRIBUTES is never copied.
     */
    public void loadProperties(java.util.Properties conProfileProps) {
        Enumeration<?> con = conProfileProps.propertyNames();
        while (con.hasMoreElements()) {
            String cpt = (String) con.nextElement();
            Object cp1 = conProfileProps.get(cpt);
            if (cp1 == null) continue;
            if (cpt.equalsIgnoreCase("GSSCREDENTIAL")) {
                // GSS credentials are stored as objects, not as strings.
                put("GSSCREDENTIAL", cp1);
                continue;
            }
            String cp = cp1.toString();
            if (!cpt.equalsIgnoreCase("SPYATTRIBUTES")) putProperty(cpt, cp);
        }
    }

    /**
     * Setting the flag first makes this run once per instance. The file loads before system
     * properties, so a system property overwrites the same DDTDBG key taken from the file.
     */
    private final void initialize() {
        encryptionEnabled = true;
        loadAttributesFile();
        loadSystemProperties();
    }

    /**
     * Load properties from the ddtdbg_attr.properties file located in the same location as the driver jar file.
     * 
     */
    private final void loadAttributesFile() {
        // A missing file, an unreadable path or a null base path each end in an exception, and the
        // method then returns without loading anything.
        final String basePath = getBasePath();
        Properties driverProps = new Properties();

        try {
            java.io.FileInputStream fis = new java.io.FileInputStream(basePath + File.separator
                                                                      + "ddtdbg_attr.properties");
            driverProps.load(fis);
        } catch (Exception e) {
            return;
        }

        loadDdtdbgProperties(driverProps);
    }

    /**
     * Load properties from the System properties.
     * 
     */
    @SuppressWarnings("deprecation")
    private final void loadSystemProperties() {
        Properties systemProps = null;

        // If reading the full system property set is refused, this falls back to reading only the
        // known DDTDBG names one by one.
        PrivilegedAction<Object> action = new PrivilegedAction<Object>() {
            public Object run() {
                try {
                    return (Object) System.getProperties();
                } catch (java.security.AccessControlException ace) {
                    return getDdtdbgSystemProperties();
                }
            }
        };
        try {
            systemProps = (Properties) AccessController.doPrivileged(action);
        } catch (Exception e) {
            // Do nothing
        }
        // Null when the privileged read failed or when the fallback found none of the known names.
        if (systemProps == null) return;

        loadDdtdbgProperties(systemProps);
    }

    // Reads the known DDTDBG system properties one by one, under either spelling.
    public Properties getDdtdbgSystemProperties() {
        Properties ddtdbgProps = new Properties();
        String value = null;

        for (int i = 0; i < ddtdbgKeys.length; i++) {
            try {
                value = System.getProperty(ddtdbgKeys[i]);
            } catch (java.security.AccessControlException ace) {
                // ignore
            }
            if (value == null) {
                try {
                    value = System.getProperty(ddtdbgMixedCaseKeys[i]);
                } catch (java.security.AccessControlException ace) {
                    // ignore
                }
            }
            // Clearing value after a hit matters: a stale value would make the next iteration skip
            // its mixed-case lookup and store this setting under the next name.
            if (value != null) {
                ddtdbgProps.put(ddtdbgKeys[i], value);
                value = null;
            }
        }
        // Returns null rather than an empty table when nothing was found.
        return (ddtdbgProps.isEmpty()) ? null : ddtdbgProps;
    }

    private final void loadDdtdbgProperties(java.util.Properties props) {

        Enumeration<?> pnames = props.propertyNames();
        String pname;

        while (pnames.hasMoreElements()) {
            pname = (String) pnames.nextElement();
            // The prefix test ignores case, and putProperty then stores the name upper-cased, so
            // ddtdbg.JitEnable becomes DDTDBG.JITENABLE.
            if (pname.toUpperCase().startsWith("DDTDBG.")) {
                // Store debugging properties for access elsewhere
                putProperty(pname, props.getProperty(pname));
            }
        }
    }

    // Returns the directory of the driver jar, or the package directory when not loaded from a jar.
    static String getBasePath() {
        PrivilegedAction<Object> action = new PrivilegedAction<Object>() {
            public Object run() {
                String basePath = getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
                boolean computeIndex = false;
                boolean jar = false;
                int basePathLength = basePath.length();
                // Only paths longer than four characters are tested for a '.jar' ending, and the
                // test ignores case.
                if (basePathLength > 4) {
                    jar = basePath.substring(basePath.length() - 4, basePath.length()).equalsIgnoreCase(".jar");
                }
                int startIndex = 0;
                String os = System.getProperty("os.name");
                // On Windows, skip the leading '/' of the path
                if (os.indexOf("Windows") != -1) startIndex = 1;

                if (jar) computeIndex = true;

                int index = basePathLength;
                // For a jar, the path is cut just after its last '/': '/C:/drivers/x.jar' on
                // Windows becomes 'C:/drivers/'. Otherwise the whole path is kept.
                if (computeIndex) index = basePath.lastIndexOf('/') + 1;
                basePath = basePath.substring(startIndex, index);

                if (!jar) {
                    // Add the package directory structure
                    String pkg = getClass().getPackage().getName();
                    // For example, '/opt/classes/' becomes
                    // '/opt/classes/dratalix/jdbc/sqlserverbase'.
                    basePath = basePath + pkg.replace('.', '/');
                }
                return (Object) basePath;
            }
        };
        String basePath = null;
        try {
            // Any Throwable inside the action, such as from a null code source, is swallowed and
            // the method returns null.
            basePath = (String) AccessController.doPrivileged(action);
        } catch (Throwable t) {
        }
        return basePath;
    }

    /**
     * Synchronized so that concurrent first callers create only one key of 128 random bytes. Once
     * it exists, the arguments of later calls are ignored.
     */
    private static synchronized void initRandomKey(String randomGenerator, String secureRandomAlgorithm) {
        if (randomKey == null) {
            final int MAX_RANDOM_KEY_LENGTH = 128;
            Random random = dratalix.sqlserverutil.RandomFactory.createRandom(randomGenerator, secureRandomAlgorithm);
            randomKey = new byte[MAX_RANDOM_KEY_LENGTH];
            random.nextBytes(randomKey);
        }
    }

    public static char[] encrypt(char[] val, String randomGenerator, String secureRandomAlgorithm) {
        final int ESCAPE_POSITION = 1;
        final int ENCODING_AREA_LENGTH = 7;
        final int MAX_RANDOM_KEY_LENGTH = 128;
        int encryptLength;

        initRandomKey(randomGenerator, secureRandomAlgorithm);

        if (val.length <= 1)
            encryptLength = val.length; // only one or no characters in the string to encrypt.
        else { // need to allow space to "escape" the encoded characters
            // With 7 chars, escapeChars = 6 / 6 = 1 and encryptLength = 9, with filler at indexes
            // 1 and 8 and the chars at 0 and 2 to 7. With 6 chars the length is 7, with filler at
            // index 1 only.
            final int escapeChars = (val.length - 1) / (ENCODING_AREA_LENGTH - 1);
            encryptLength = val.length + escapeChars + 1;
        }
        char[] encryptedVal = new char[encryptLength];

        // Every seventh position, starting at index 1, holds a filler character taken from
        // the key; the other positions hold the input characters XOR'd with the key.
        int src = 0;
        for (int i = 0; i < encryptLength; i++) {
            // The key index wraps every 128 positions, so long values reuse key bytes. A negative
            // key byte sign-extends in the XOR and flips the char's high byte too; decrypt applies
            // the same XOR, so values round-trip.
            byte b = randomKey[i % MAX_RANDOM_KEY_LENGTH];
            if ((i % ENCODING_AREA_LENGTH) == ESCAPE_POSITION) {
                encryptedVal[i] = (char) b;
            } else {
                encryptedVal[i] = (char) (val[src++] ^ b);
            }
        }
        return encryptedVal;
    }

    /**
     * Reverses encrypt, given the same key.
     */
    public static char[] decrypt(char[] val, String randomGenerator, String secureRandomAlgorithm) {
        final int ESCAPE_POSITION = 1;
        final int ENCODING_AREA_LENGTH = 7;
        final int MAX_RANDOM_KEY_LENGTH = 128;
        int decryptLength;

        initRandomKey(randomGenerator, secureRandomAlgorithm);

        // The length drops the filler at index 1 plus one more per further seven positions: length
        // 9 gives 9 - 1 - (7 / 7) = 7 chars, and length 3 gives 2.
        if (val.length <= 1)
            decryptLength = val.length; // only one or no characters in the string to decrypt.
        else // skip the "escape" characters
            decryptLength = val.length - 1 - ((val.length - ESCAPE_POSITION - 1) / ENCODING_AREA_LENGTH);

        char[] decryptedVal = new char[decryptLength];

        int dest = 0;
        for (int i = 0; i < val.length; i++) {
            byte b = randomKey[i % MAX_RANDOM_KEY_LENGTH];
            // Filler positions are skipped, and every other position XORs back to its original
            // char.
            if ((i % ENCODING_AREA_LENGTH) != ESCAPE_POSITION) {
                decryptedVal[dest++] = (char) (val[i] ^ b);
            }
        }
        return decryptedVal;
    }

    /*
     * Remove leading and trailing whitespace, then any enclosing braces.
     */

    private final char[] trimWhitespace(char[] value) {

        char[] result = null;

        int index = 0;
        int len = value.length;
        int whiteSpaceCount = 0;
        int pwFirst = 0, pwLast = 0;
        int pwLen;

        // Count the leading whitespace

        while (index < len && Character.isWhitespace(value[index++]))
            whiteSpaceCount++;
        // index also advances past the first non-whitespace char, but only matches are counted, so
        // pwFirst equals the length of the leading run.
        pwFirst = whiteSpaceCount;

        // Count the trailing whitespace, not counting characters already counted as leading

        whiteSpaceCount = 0;
        index = len - 1;

        // Stopping at pwFirst keeps an all-whitespace value from being counted twice: '   ' gives
        // pwFirst 3, pwLast 0 and an empty result.
        while (index >= pwFirst && Character.isWhitespace(value[index--]))
            whiteSpaceCount++;
        pwLast = whiteSpaceCount;

        // With nothing to trim, the caller's own array is passed on, and it comes back unchanged
        // if it has no braces.
        if (pwFirst + pwLast == 0) return stripBraces(value);

        pwLen = len - pwFirst - pwLast;
        result = new char[pwLen];

        for (int i = 0; i < pwLen; i++)
            result[i] = value[pwFirst + i];

        // For example, ' {pw} ' trims to '{pw}' and then becomes 'pw'.
        return stripBraces(result);
    }

    private final char[] stripBraces(char[] data) {
        char[] result = null;
        int len = data.length;

        // A value enclosed in '{' and '}' is returned without the braces.
        if (len > 0 && '{' == data[0] && '}' == data[(len - 1)]) {
            // A single '{' cannot match both ends, so len - 2 is never negative here; '{}' gives
            // an empty array.
            result = new char[len - 2];
            for (int i = 1; i < len - 1; ++i)
                result[i - 1] = data[i];
            return result;
        }
        return data;
    }
}
