package dratalix.sqlserverutil.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Base JIT logger which assembles a log message in an internal buffer and writes it to the
 * underlying Java Util Logger when one of the log methods is called.
 */
public abstract class AbstractJitLogger implements JitLogger {
    /** The logger associated with this instance. */
    private final Logger logger;

    public Logger getLogger() {
        return logger;
    }

    /**
     * Resource used in the generation of exception chain logging output as well as the output
     * used when converting Object parameters in log().
     */
    private final StringBuilder buffer = new StringBuilder(256);
    /**
     * The writer pair is reused for every stack trace; its buffer is reset before each use so
     * traces from earlier calls do not leak into the message.
     */
    StringWriter stackWriter = new StringWriter();
    PrintWriter stackPrinter = new PrintWriter(stackWriter);

    /**
     * Create a new instance of the JIT logger.
     * 
     * @param logger
     *        Underlying JUL logger; may be <code><i>null</i></code> to disable logging.
     */
    public AbstractJitLogger(Logger logger) {
        // A null logger is accepted and turns every flush into a no-op, while the buffer still
        // accumulates text.
        this.logger = logger;
    }

    /**
     * Start the JIT log entry set to the specified text. Called internally to store the specified
     * text as the first message to be logged and effectively reinitializes this instance to its
     * default state (i.e.: it clears away any text from a previously prepared JIT log record). May
     * also be invoked by clients to specify a message other than the default message 'Enter' or
     * 'Exit', which can then be followed by one or more of the putField() methods to log information.
     */
    public AbstractJitLogger setText(String text) {
        // Clearing before appending makes setText, enter and exit discard any unflushed text from
        // a previous entry.
        buffer.setLength(0);
        buffer.append(text);
        return this;
    }

    public JitLogger enter() {
        return setText("Enter");
    }

    public JitLogger exit() {
        return setText("Exit");
    }

    public AbstractJitLogger openBlock(String text) {
        // A null text is appended as the four characters "null", because
        // StringBuilder.append(String) does so.
        buffer.append(text).append('{');
        return this;
    }

    public AbstractJitLogger closeBlock() {
        buffer.append('}');
        return this;
    }

    public AbstractJitLogger appendThrowable(Throwable throwable, boolean stackTrace) {
        buffer.append('\n');
        appendThrowableChain(throwable, 0, stackTrace);
        return this;
    }

    /**
     * Recursively walks the chain of causes of the given exception.
     * 
     * @param e
     *        Exception to be logged.
     * @param indentation
     *        Indentation level passed down the chain (not used for the output).
     * @param stackTrace
     *        Whether to include the stack trace.
     */
    public void appendThrowableChain(Throwable e, int indentation, boolean stackTrace) {
        // Build the exception record with a simple layout:
        // [message]{[stack]}
        openBlock(e.getMessage()).appendChar('\n');

        // The stack trace printed for each throwable already lists its own causes, so with stack
        // traces on, deeper causes appear both nested and repeated.
        if (stackTrace) {
            // Append the stack trace associated with the throwable.
            stackWriter.getBuffer().setLength(0);
            // PrintWriter.printStackTrace flushes the writer, so the StringWriter holds the full
            // trace when it is read on the next line.
            e.printStackTrace(stackPrinter);
            buffer.append(stackWriter.toString());
        }

        // See if the exception has a chained exception.
        Throwable cause = e.getCause();
        // The self-reference check stops the recursion only for a direct self-cause; a longer
        // cycle would recurse without end.
        if (null != cause && cause != e) {
            // Append the exception chain.
            appendThrowableChain(cause, indentation, stackTrace);
        }

        // Append the trailer for the block.
        closeBlock();
    }

    /**
     * Append the name, value pair to the log message. For log statement efficiency, this method
     * implicitly formats object values by delegating rather than by using JUL's parameter array
     * notation (i.e.: {0} is an explicit indication to JUL to format the object rather than to
     * implicitly format it).
     * 
     * @param name
     *        Name of the parameter.
     * @param value
     *        Value of the parameter.
     * @return This instance.
     */
    public AbstractJitLogger putField(String name, Object value) {
        // Primitive overloads exist so callers can avoid boxing; this overload formats the value
        // through String.valueOf, so null prints as "null".
        buffer.append('[').append(name).append('=').append(value).append(']');
        return this;
    }

    /**
     * Append the name, value pair to the log message. When used to log a parameter and its value,
     * invocation of this method is more efficient than the putField(String,Object) method because
     * it avoids autoboxing.
     * 
     * @param name
     *        Name of the parameter.
     * @param value
     *        Value of the parameter.
     * @return This instance.
     */
    public AbstractJitLogger putField(String name, boolean value) {
        buffer.append('[').append(name).append('=').append(value).append(']');
        return this;
    }

    /**
     * Append the name, value pair to the log message. A <code><i>null</i></code> value is
     * written as "null".
     * 
     * @param name
     *        Name of the parameter.
     * @param value
     *        Value of the parameter.
     * @return This instance.
     */
    public AbstractJitLogger putField(String name, String value) {
        buffer.append('[').append(name).append('=').append(String.valueOf(value)).append(']');
        return this;
    }

    /**
     * Appends a single character to the end of the message.
     * 
     * @param ch
     *        Character to append to the JIT log message.
     */
    public AbstractJitLogger appendChar(char ch) {
        buffer.append(ch);
        return this;
    }

    /**
     * Return the string representation of the JIT log message.
     * 
     * @return String representation of the JIT log message.
     */
    public String toString() {
        return buffer.toString();
    }

    public boolean isLoggable(Level level) {
        // Both null and a disabled level report false, so callers can skip building a message when
        // no logger exists.
        return null != logger && logger.isLoggable(level);
    }

    public boolean isConfigEnabled() {
        return null != logger && logger.isLoggable(Level.CONFIG);
    }

    /**
     * Check whether FINER logging is supported.
     * 
     * @return true or false.
     */
    public boolean isFinerEnabled() {
        return null != logger && logger.isLoggable(Level.FINER);
    }

    /**
     * Write the contents of the internal log buffer to the underlying Java Util Logger with the
     * specified log record parameters.
     * 
     * @param level
     *        Level with which to log the message.
     * @param methodName
     *        Name of the method to which to attribute the log record.
     */
    public void flushLog(Level level, String methodName) {
        // The buffer is cleared after publishing even when the logger is null, so each flush
        // starts the next entry empty.
        publish(level, methodName, buffer, null);
        buffer.setLength(0);
    }

    /**
     * Write the contents of the internal log buffer to the underlying Java Util Logger using the
     * FINER level.
     * 
     * @param methodName
     *        Name of the method to which to attribute the log record.
     */
    public void logFiner(String methodName) {
        flushLog(Level.FINER, methodName);
    }

    /**
     * Write the contents of the internal log buffer to the underlying Java Util Logger using the
     * CONFIG level.
     * 
     * @param methodName
     *        Name of the method to which to attribute the log record.
     */
    public void logConfig(String methodName) {
        flushLog(Level.CONFIG, methodName);
    }

    /**
     * If the underlying Logger is not <code><i>null</i></code>, create a log record with the
     * specified parameters and log it.
     * 
     * @param level
     *        Level to assign to the record published to the log.
     * @param methodName
     *        Method name to be associated with the log record being written to the underlying JUL
     *        Logger.
     * @param message
     *        CharSequence to write to the log.
     * @param throwable
     *        Optional throwable to log. May be <code><i>null</i></code>.
     */

    private final void publish(Level level, String methodName, CharSequence message,
            Throwable throwable) {
        // This guard is the only place where a null logger is tolerated in the publishing path.
        if (null != logger) {
            new LogEmitter(logger, level, methodName, message, throwable).emit();
        }
    }

    /**
     * Simple helper class that builds a JUL record (LogRecord) attributed to the logger's name
     * and the given method, and writes it to the logger when emit() is called.
     */
    public static class LogEmitter {
        protected final Logger logger;
        protected final LogRecord record;

        /**
         * Create an entry to be written to the log.
         * 
         * @param logger
         *        Logger to which to write the prepared log entry.
         * @param level
         *        Level with which to log the message.
         * @param methodName
         *        Name of the method to which to attribute the log record.
         * @param message
         *        CharSequence to write to the log.
         * @param throwable
         *        Optional throwable to log. May be <code><i>null</i></code>.
         */
        public LogEmitter(Logger logger, Level level, String methodName, CharSequence message,
                Throwable throwable) {
            this.logger = logger;
            // The message is copied to a String here, so later changes to the reused buffer do not
            // alter a record that is already queued.
            this.record = new LogRecord(level, message.toString());
            // The source class is set to the logger name, which the handler-based subclass creates
            // as a random UUID.
            record.setSourceClassName(logger.getName());
            record.setSourceMethodName(methodName);
            record.setThrown(throwable);
        }

        protected void emit() {
            this.logger.log(this.record);
        }
    }
}
