package dratalix.sqlserverutil.logging;

import java.security.InvalidParameterException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

/**
 * This class provides the utilities used to derive the JIT logging configuration values
 * from a Properties instance.
 */
public class JitProperties {
	// Empty array of strings.
	public static final String[] EMPTY_ARRAY = new String[0];
	
	/**
	 * Returns true if the property is set to the string, 'TRUE' (case-independent).
	 * 
	 * @param name
	 *            Name of the property to be evaluated as true.
	 * @return true or false.
	 */
	public static boolean isTrueProperty(Properties props, final String name) {
		// Raw get() is used, so non-string values are accepted through toString(). Defaults from a
		// parent Properties are not consulted.
		Object obj = props.get(name);
		return (null != obj && obj.toString().equalsIgnoreCase("true"));
	}
	
	/**
	 * Search the Properties for the case-dependent key and return the associated value as a
	 * Boolean or the default value if no explicit setting exists.
	 * 
	 * @param key
	 *            Name of the property to be evaluated as true.
	 * @param defaultValue
	 *            Value to be returned when the specified key does not exist in the Properties.
	 * @return keyValue (if set) or defaultValue if not set.
	 */
	public static boolean getBoolean(Properties props, final String key, boolean defaultValue) {
		String keyValue = props.getProperty(key);
		// Any present value other than "true" (case-insensitive) yields false. Only an absent key
		// yields the default.
		if (null != keyValue)
			// May default to false if key is present but is neither "true" nor "false".
			return Boolean.parseBoolean(keyValue);
		else
			return defaultValue;
	}
	
	/**
	 * Return the integer value associated with a key and allow the caller
	 * to specify a default to be used if the key is not found.
	 * 
	 * @param key Name to be looked up in the Properties.
	 * @param defaultValue Value to be returned if the key does not exist.
	 * @return keyValue (if set) or defaultValue if not set.
	 */
	public static int getInt(Properties props, final String key, int defaultValue) {
		int retVal;

		String keyValue = props.getProperty(key);
		if (null != keyValue) {
			try {
				// A malformed value is reported as key=value instead of propagating
				// NumberFormatException.
				retVal = Integer.parseInt(keyValue);
			}
			catch(Exception e) {
				String msg = key + '=' + keyValue;
				throw new InvalidParameterException(msg);
			}
		}
		else
			retVal = defaultValue;
		
		return retVal;
	}
	
	/**
	 * Return the java.util.logging.Level matching the current value of the specified key
	 * or the default if the key is not set in the Properties instance.
	 * 
	 * @param key Name of the property for which the java.util.logging.Level is to be retrieved.
	 * @param defaultValue Value to be returned if the key is not set.
	 * @return java.util.logging.Level constant parsed from the value.
	 */
	public static Level getLevel(Properties props, final String key, String defaultValue) {
		Level retVal;
		
		String keyValue = props.getProperty(key);
		if (null == keyValue)
			keyValue = defaultValue;
		
		try {
			// Level.parse accepts names such as CONFIG and also integer values. A default that is
			// not parseable throws as well.
			retVal = Level.parse(keyValue);
		}
		catch (Exception e) {
			String msg = key + '=' + keyValue;
			throw new InvalidParameterException(msg);
		}
		
		return retVal;
	}
	
	/**
	 * Return the set of integer values the key specifies. The accepted format for setting these
	 * values is semicolon-separated within parentheses (see splitList).
	 * 
	 * @param key
	 *            Name of the property to be evaluated to a list.
	 * @param defaultValue
	 *            String to use as the value of the key if the key has not been set.
	 * @return not null Set<Integer> with one entry per integer value found by parsing the list,
	 *         possibly empty.
	 */
	public static Set<Integer> getIntSet(Properties props, final String key, final String defaultValue) {
		String with = props.getProperty(key);
		if (null == with)
			with = defaultValue;

		try {
			String[] integers = splitList(with);
			Set<Integer> integerSet = new HashSet<Integer>();
			for (String splitEntry : integers)
				integerSet.add(Integer.parseInt(splitEntry));
			
			return integerSet;
		} catch (Exception e) {
			String msg = key + '=' + with;
			throw new InvalidParameterException(msg);
		}
	}

	/**
	 * Extracts a list of strings from the given string. The specified string must be a
	 * collection of strings separated by ';' and wrapped with '(' and ')' characters.
	 * All entries are changed to uppercase within this method.
	 * 
	 * @param s
	 *            String to be split.
	 * @return not null array of strings parsed from the delimited string or an empty array if the
	 *         string is empty.
	 */
	public static String[] splitList(String s) {
		if (s.length() == 0)
			return EMPTY_ARRAY;

		// Case-independent comparisons are faster if each string being searched is
		// uppercase and the search strings are each uppercase.
		s = s.toUpperCase();
		
		char lChar = s.charAt(0);
		String[] entries;
		if (lChar == '(' && s.charAt(s.length()-1) == ')') {
			// Strip the leading and trailing parentheses and extract exception message strings.
			entries = s.substring(1, s.length()-1).split(";");
		}
		else {
			// A value without parentheses is treated as a single entry.
			entries = new String[1];
			entries[0] = s;
		}
		
		return entries;
	}
	
	/**
	 * Returns an array of zero or more strings from the designated property name.
	 * The specified string must be a collection of strings separated by ';' and wrapped
	 * with '(' and ')' characters. All entries are changed to uppercase within this method.
	 * 
	 * @param props Properties from which to extract the list of Strings.
	 * @param key Name of the Java properties key to extract to a list of strings.
	 * @return Possibly empty array of strings.
	 */
	public static String[] getList(Properties props, final String key) {
		String valueStr = props.getProperty(key);
		
		if (null == valueStr)
			return EMPTY_ARRAY;
		
		return splitList(valueStr);
	}
	
	/**
	 * Do not call this method to retrieve values which allow zero to indicate an option
	 * should not be processed.	Returns the integer value associated with the provided key
	 * or the default value when the key does not exist.
	 * Throws an exception if the value is less than one.
	 * 
	 * @param key			Name of the property to be evaluated as yielding an integer.
	 * @param defaultValue	Value to be returned when the specified key does not exist in the
	 * 			Properties.
	 * @return keyValue (if set) or defaultValue if not set.
	 */
	public static int getPositiveInt(Properties props, final String key, int defaultValue) {
		// Retrieve the current value (explicit or implicit) associated with the provided key.
		int retVal = getInt(props, key, defaultValue);
		
		// Throw an exception if the value is not greater than zero.
		if (retVal < 1) {
			// Zero is rejected as well. Options where zero means off must use getInt.
			String msg = buildPositiveError(key, retVal);
			throw new InvalidParameterException(msg);
		}
		
		return retVal;
	}
	
	/**
	 * Develop the error message for a property which does not allow values less than
	 * one to be specified.
	 * 
	 * @param key			Name of the key for the options which specifies an invalid value.
	 * @param actualValue	Actual value of the invalid property.
	 * @return Error message indicating the nature of the value assigned to the key named 'key'.
	 */
	public static String buildPositiveError(String key, int actualValue) {
		StringBuilder sb = new StringBuilder(key);
		sb.append('=')
		  .append(actualValue)
		  .append(", specified value must be greater than zero.");
		return sb.toString();
	}

	/**
	 * Creates a JIT logger from the given properties.
	 * 
	 * @return JitLogHandlerLogger which retains recent JIT logging records, or a disabled
	 *         logger when JIT logging is not enabled.
	 * @throws InvalidParameterException
	 *             If any setting could not be parsed as required.
	 */
	public static JitLogHandlerLogger createJitLogger(Properties props)
	{
		JitLogHandlerLogger retval;
		
		Level jitLogLevel = getBoolean(props, "DDTDBG.JITENABLE", false) 
				? getLevel(props, "DDTDBG.JITLOGLEVEL", "CONFIG") 
				: Level.OFF;
		// OFF is produced only when JITENABLE is not true. A JITLOGLEVEL of OFF also disables
		// logging.
		if (Level.OFF != jitLogLevel) {
			
			// The filter is built first, so a missing alert condition fails before any buffer is
			// allocated.
			JitAlertFilter alertFilter = new JitAlertFilter(props);
			
			int maxElements = getPositiveInt(props, "DDTDBG.JITMAXELEMENTS", 1024);
			int maxStreamBytes = getPositiveInt(props, "DDTDBG.JITMAXBYTES", 1048576); // 1 MB
			
			int bytesPerLine = getPositiveInt(props, "DDTDBG.JITBYTESPERLINE", 16);

	    	// Create a logger based on the circular log queue, alert filter, and a default trace file name.
			retval = new JitLogHandlerLogger(maxElements, maxStreamBytes, alertFilter, props.getProperty("DDTDBG.JITTRACEFILE", "DDTekJitDump"));
			retval.getBuffer().setBytesPerLine(bytesPerLine);
	        retval.getLogger().setLevel(jitLogLevel);
	        
	        // Pass the JITEBCDIC setting on to the trace writer.
	        retval.getBuffer().setShowEbcdic(getBoolean(props, "DDTDBG.JITEBCDIC", false));
	        
	        // Store the logger in the properties.
			props.put("JIT_LOGGER", retval);
		} else {
			// Create a logger that will result in JIT logging being disabled.
			retval = new JitLogHandlerLogger(0, 0, null, null);
		}
        
        return retval;
	}
}
