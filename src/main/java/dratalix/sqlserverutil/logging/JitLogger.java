package dratalix.sqlserverutil.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wrapper for Java Util Logger which builds a log message in steps and writes it to the
 * underlying logger.
 */
public interface JitLogger {

	/**
	 * The logger may be null when logging is disabled. Callers should test isLoggable before
	 * building messages.
	 */
	public abstract Logger getLogger();

	/**
	 * Start a JIT log entry by storing the default text "Enter".
	 * 
	 * @return This instance for chaining method calls.
	 */
	public abstract JitLogger enter();

	/**
	 * Start a JIT log entry by storing the default text "Exit".
	 * 
	 * @return This instance for chaining method calls.
	 */
	public abstract JitLogger exit();

	/**
	 * Start the JIT log entry set to the specified text. Called internally to store the specified
	 * text as the first message to be logged and effectively reinitializes this instance to its
	 * default state (i.e.: it clears away any text from a previously prepared JIT log record). May
	 * also be invoked by clients to specify a message other than the default message 'Enter' or
	 * 'Exit', which can then be followed by one or more of the putField() methods to log information.
	 * 
	 * @param text
	 *            Initial text to use for this JIT log message.
	 * @return This instance for chaining method calls.
	 */
	public abstract JitLogger setText(String text);

	/**
	 * Walks the chain of exceptions to create a log entry that shows the root cause.
	 * 
	 * @param t
	 *            Throwable to be logged.
	 * @param stackTrace
	 *            Controls whether or not to include the stack trace in the final record.
	 */
	public abstract JitLogger appendThrowable(Throwable t, boolean stackTrace);

	/**
	 * Append the name, value pair to the log message.
	 * 
	 * @param name
	 *            Name of the parameter.
	 * @param value
	 *            Value of the parameter.
	 * @return This instance for chaining method calls.
	 */
	public abstract JitLogger putField(String name, Object value);

	/**
	 * Append the name, value pair to the log message. When used to log a parameter and its value,
	 * invocation of this method is more efficient than the putField(String,Object) method because
	 * it avoids autoboxing.
	 * 
	 * @param name
	 *            Name of the parameter.
	 * @param value
	 *            Value of the parameter.
	 * @return This instance for chaining method calls.
	 */
	public abstract JitLogger putField(String name, boolean value);

	/**
	 * Append the name, value pair to the log message.
	 * 
	 * @param name
	 *            Name of the parameter.
	 * @param value
	 *            Value of the parameter.
	 * @return This instance for chaining method calls.
	 */
	public abstract JitLogger putField(String name, String value);

	/**
	 * Check whether the underlying Java Util Logger exists and is enabled for the specified level.
	 * This allows laziness in the generation of the log statements.
	 * 
	 * @param l
	 *            Level to check against the current logging level of the Java Util Logger.
	 * @return true or false.
	 */
	public abstract boolean isLoggable(Level l);

	/**
	 * Check whether CONFIG logging is enabled for the underlying Java Util Logger.
	 * 
	 * @return true or false.
	 */
	public abstract boolean isConfigEnabled();

	/**
	 * Check whether FINER logging is enabled for the underlying Java Util Logger.
	 * 
	 * @return true or false.
	 */
	public abstract boolean isFinerEnabled();

	/**
	 * Write the contents of the internal log buffer to the underlying Java Util Logger using the
	 * FINER level.
	 * 
	 * @param methodName
	 *            Name of the method to which to attribute the log record.
	 */
	public abstract void logFiner(String methodName);

	/**
	 * Write the contents of the internal log buffer to the underlying Java Util Logger using the
	 * CONFIG level.
	 * 
	 * @param methodName
	 *            Name of the method to which to attribute the log record.
	 */
	public abstract void logConfig(String methodName);

}
