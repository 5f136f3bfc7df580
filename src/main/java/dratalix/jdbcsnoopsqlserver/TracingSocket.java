package dratalix.jdbcsnoopsqlserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Date;
import java.util.LinkedList;
import java.util.Properties;
import java.util.logging.Level;

import dratalix.sqlserverutil.TempFile;
import dratalix.sqlserverutil.KeyStoreFiles;
import dratalix.sqlserverutil.logging.JitLogHandlerLogger;
import dratalix.sqlserverutil.logging.JitProperties;

/**
 * I/O tracing socket.
 *
 */
public class TracingSocket extends java.net.Socket {
	private static String footprint = "$Revision: #7 $";

    /**
     * Returns true if either DDTDBG.JITENABLE or DDTDBG.PROTOCOLTRACEENABLE
     * is set to true.
     * @param props The properties
     * @return True if any of the DDTDBG properties are enabled
     */
    public static boolean isTraceRequested(java.util.Properties props)
    {
	// Non-short-circuit OR; both checks always run, which is harmless as neither has side effects.
	return JitProperties.isTrueProperty(props, "DDTDBG.PROTOCOLTRACEENABLE") |
            JitProperties.isTrueProperty(props, "DDTDBG.JITENABLE");
    }

    // InputStream and OutputStream to be traced
    InputStream rawIn;
    OutputStream rawOut;

    // Tracing InputStream and OutputStream
    private TraceInputStream inputTrace;
    private TraceOutputStream outputTrace;

    // The traced socket; socket calls are delegated to it
    private Socket socket;

    //JITENABLE support
    private boolean jitEnabled = false;
    /**
     * Final so the JIT log path is fixed once the constructor has taken the logger from the
     * properties.
     */
    private final JitLogHandlerLogger jitLogger;
    private boolean traceEnabled = false;

    // File for trace if present
    private PrintStream traceFile;

    // Static byte direction constants
    static final int IN = 2;
    static final int OUT = 1;
    final static int OTHER = 0;

    // Current I/O direction
    private int direction = OTHER;

    // ASCII/EBCDIC flag
    private boolean ebcdic = false;

    // Current buffer used for trace and associated input buffers
    private StringBuilder traceBuffer;
    private int maxBufferBytes;

    // Maximum number of bytes to trace per line
    private int maxLineBytes = 8;

    // Current line buffer length and total bytes read
    private int lineLength;
    private int byteCount;

    // Buffer for current line of bytes received
    private byte[] lineBytes;

    // List of pending TraceEntry items
    private LinkedList pendingEntries;

    // Current position within stream.
    private int offset;
    private int skipCount;

    // Flags that controls display of elapsed time
    private boolean showTime = false;

    // Table for hex conversions
    public static char[] hexDigits =  { '0', '1', '2', '3', '4', '5', '6', '7','8','9', 'A', 'B','C','D','E','F' };
    SnoopScopeDialog scope;


    /**
     * Sets tracing streams and sets up to use default trace logger
     * @param socket The socket to trace
     * @param prop The object used to initialize properties
     */
    public TracingSocket(Socket socket,Properties prop) throws IOException
    {
	// Set the stream to trace
	this.socket = socket;

	// Obtain the JIT logger from the properties
	jitLogger = (JitLogHandlerLogger)prop.get("JIT_LOGGER");
        if (null != jitLogger)
        {
            // Enable JIT if the logger is logging
            jitEnabled = jitLogger.isConfigEnabled();
            // Clear the property if successful
            prop.remove("JIT_LOGGER");
        }

	// See if protocol trace is enabled
	traceEnabled = JitProperties.isTrueProperty(prop,"DDTDBG.PROTOCOLTRACEENABLE");
	// With protocol trace off, configure is never called and lineBytes stays null; traceBytes must
	// return before touching it.
	if(traceEnabled)
	{
	    // Protocol trace is enabled.  We need to configure the
	    // trace options
	    configure(prop);
	}

	// The raw streams must be set before the trace wrappers are used, since both wrappers read
	// them through this owner.
	rawIn = socket.getInputStream();
	rawOut = socket.getOutputStream();
	outputTrace = new TraceOutputStream(this);
	inputTrace = new TraceInputStream(this);

    }

    /**
     * Configures trace engine.  The following properties will control
     * the output:<br>
     *
     * DDTDBG.PROTOCOLTRACEPREFIX (Optional)  first part of trace file
     *             name.  This is useful when multiple connections are
     *             used to uniquely identify file
     *
     * DDTDBG.PROTOCOLTRACELOCATION (Optional)  Absolute base location
     *             for trace files. The default is DefaultDirectory.getPath()
     *
     * DDTDBG.PROTOCOLTRACESHOWTIME (Optional, default is false) Set true
     *             if you want to add time and time stamp information
     *
     * DDTDBG.PROTOCOLTRACEEBCDIC (0ptional) set to true to use an ebcdic translation
     *
     * DDTDBG.PROTOCOLTRACEMAXBYTES (Optional) If greater than zero, trace text is
     *             buffered in memory and only this many characters are kept.
     *
     * DDTDBG.PROTOCOLTRACEMAXLINE (Optional, default is 8) maximum number of bytes of
     *            of data logged per line
     *
     * @param prop The properties used to configure trace
     */
    private final void configure(Properties prop) throws IOException
    {
	// Get the default trace file location
	String logFileLocation =  prop.getProperty("DDTDBG.PROTOCOLTRACELOCATION");
	// The location is joined to the prefix by plain concatenation, so it needs its own trailing
	// separator.
	if (logFileLocation == null) {
	    // use the default location
	    logFileLocation = TempFile.tempDir() == null ? "" : TempFile.tempDir() + File.separator;
	}

	// Get the trace prefix and timing options
	String logFilePrefix =  prop.getProperty("DDTDBG.PROTOCOLTRACEPREFIX");
	String showTimeStr =  prop.getProperty("DDTDBG.PROTOCOLTRACESHOWTIME");

	// If show time is set to non-null, add trace
	if(showTimeStr != null)
	{
	    try
	    {
		showTime = Boolean.parseBoolean(showTimeStr);
	    }
	    catch(Exception e)
	    {
	    }
	}

	// Get the maximum buffer size property if present
	String maxBuff = prop.getProperty("DDTDBG.PROTOCOLTRACEMAXBYTES");
	if(maxBuff != null)
	{
	    try
	    {
		// An unparsable value leaves the field at its default (0, no buffering; 8 bytes per line).
		maxBufferBytes = Integer.parseInt(maxBuff);
	    }
	    catch(Exception e)
	    {
	    }
	}

	// Get the maximum line protocol bytes
	String maxLineStr = prop.getProperty("DDTDBG.PROTOCOLTRACEMAXLINE");
	if(maxLineStr != null)
	{
	    try
	    {
		// This sets the line buffer size allocated at the end of configure, so it has to be read
		// before that allocation.
		maxLineBytes = Integer.parseInt(maxLineStr);
	    }
	    catch(Exception e)
	    {
	    }
	}

	// Decide if we want EBCDIC interpretation or not
	String ebcdicFlag =  prop.getProperty("DDTDBG.PROTOCOLTRACEEBCDIC");
	if(ebcdicFlag != null)
	{
	    try
	    {
		if(ebcdicFlag.equalsIgnoreCase("true"))
		{
		    ebcdic = true;
		}
	    }
	    catch(Exception e)
	    {
	    }
	}

	// If maximum buffer size is non-zero, create a trace buffer
	if(maxBufferBytes > 0)
	{
	    // A buffer is used only when the maximum is positive; otherwise text goes straight to the
	    // file.
	    traceBuffer = new StringBuilder();
	}

	// See if we need to make a scope window
	String scopeFlag =  prop.getProperty("DDTDBG.PROTOCOLTRACESCOPE");
	String scopeExitFlag =  prop.getProperty("DDTDBG.PROTOCOLTRACESCOPEEXIT");
	if(scopeFlag != null)
	{
	    try
	    {
		// Make a trace window
		if(Boolean.valueOf(scopeFlag))
		{
		    scope = SnoopScopeDialog.createScope(Boolean.valueOf(scopeExitFlag));
		}
	    }
	    catch(Exception e)
	    {
	    }
	}

	// See if we need to open a trace file
	String traceFlag =  prop.getProperty("DDTDBG.PROTOCOLTRACEFILE");
	// A present but false flag opens no file, while an absent flag always opens one; only the
	// explicit true path swallows open errors.
	if(traceFlag != null)
	{
	    try
	    {
		// Open trace file if requested
		if(Boolean.valueOf(traceFlag))
		{
		    traceFile = openTraceFile(logFileLocation,logFilePrefix);
		}
	    }
	    catch(Exception e)
	    {
	    }
	}

	// If no trace file option was specified, log to a file
	else
	{
	    // Errors opening the default file are not caught and abort the constructor.
	    traceFile = openTraceFile(logFileLocation,logFilePrefix);
	}

	// Allocate the line buffer
	lineBytes = new byte[maxLineBytes];
    }

    /**
     * Opens a new numbered trace file that does not exist yet.
     */
    static PrintStream openTraceFile(String logFileLocation,String logFilePrefix)
	throws IOException
    {

	// Attempt to open the trace file
	String prefix = logFileLocation;
	if (logFilePrefix != null) {
	    // With prefix "run", files are named <location>run_0.txt, run_1.txt, and so on; without
	    // it, 0.txt, 1.txt.
	    prefix += logFilePrefix + "_";
	}
	int n = 0;     // counter added to filename
	// Takes the first unused number, so earlier traces are never overwritten; the exists check and
	// open are not atomic.
	while (true) {
	    File traceFile = KeyStoreFiles.fileOf(prefix + Integer.toString(n) + ".txt");
	    if (!traceFile.exists()) {
		return(new PrintStream(new FileOutputStream(traceFile)));
	    }
	    n++;
	}
    }

    /**
     * Ends trace by flushing buffer and closing the trace file.
     */
    public synchronized void endTrace()
    {

	// Finish the trace buffer
	finishRun(true);
	// The run is finished before the buffer is written out, so the last lines and byte count reach
	// the file.
	flushBuffer();

	// Close the trace file if open
	if(traceFile != null)
	{
	    traceFile.close();
	}

	// Clear traceFile
	traceFile = null;
    }

    /**
     * Close tracing socket
     */
    @Override
    public synchronized void close() throws IOException
    {
	// Finish the trace
	endTrace();

	// Close the underlying socket
	socket.close();
    }

    /**
     * Adds an entry that inserts text into the trace at a specific
     * offset of the sent data.
     *
     * @param offset  offset to look for
     * @param text  Text for interrupting the stream
     * @param includeTime {@code true} to terminate the current run before the text
     */
    public synchronized void addPendingEntry(int offset,String text,boolean includeTime)
    {
	// If list not initialized, create one
	if(pendingEntries == null)
	{
	    // Entries must be added in increasing offset order, because only the head of the list is
	    // checked.
	    pendingEntries =  new LinkedList();
	}

	// Add an entry at the specified offset
	TraceEntry te = new TraceEntry();
	// Type 2 is not BREAK, so this entry only inserts text and never sets a skip count.
	te.type = 2;
	te.offset = offset;
	te.text = text;
	te.prefixNewline = includeTime;
	pendingEntries.addLast(te);

    }

    /**
     * Gets wrapped input stream
     */
    @Override
    public InputStream getInputStream() throws IOException
    {
	return(inputTrace);
    }

    /**
     * Gets wrapped output stream
     */
    @Override
    public OutputStream getOutputStream() throws IOException
    {
	return(outputTrace);
    }

    /**
     * Traces bytes sent or received on the socket
     * @param direction direction of the traffic
     * @param buffer Buffer of data to trace
     * @param start Starting offset for this call
     * @param length Length of data to trace
     */
    final synchronized void traceBytes(int direction,byte[] buffer,int start,int length)
    {
        if(jitEnabled){
            // The JIT logger gets the pending entries only while the current run is outgoing.
            jitLogger.log(Level.CONFIG, direction == OUT ? 1 : 0, buffer, start, length,
                OUT == this.direction ? pendingEntries : null);
        }
        // If trace not enabled, just dump the pending entries list
        // to clean up resources prior to returning in order to remove the
        // performance penalty.
        if(!traceEnabled)
        {
            // Dropping the list means entries added while the protocol trace is off are lost.
            this.pendingEntries = null;
            return;
        }

	// If we have a direction change, finish the last run if it was
	// in a known direction
	if(direction != this.direction)
	{
            if (this.direction != OTHER)
            {
                // Closes the previous run with its byte count; when no run is open only the new
                // header is written.
                finishRun(true);
            }

	    if(direction == OUT)
	    {
		writeTextLine("Send :");
		// Offsets count only from the start of each outgoing run, which is what pending entry
		// offsets refer to; receives keep the old offset.
		offset = 0;
	    }
	    else
	    {
		writeTextLine("Receive :");
	    }

	    // Show time if requested
            if(showTime)
            {
                Date currentTime = new Date(System.currentTimeMillis());
                writeTextLine(currentTime.toString() + " : " + currentTime.getTime());
            }

            // Cache the new direction
            this.direction = direction;
	}

	// Walk through the bytes
	for(int j=0;j<length;j++)
	{
	    // See if any pending entres need to be pulled off
	    if(this.direction == OUT)
	    {
		// Try to get the pending entry list
		if(pendingEntries != null && !pendingEntries.isEmpty())
		{
		    // Get the first pending fetch
		    TraceEntry te = (TraceEntry)pendingEntries.getFirst();
		    // Compared with the offset of the byte about to be logged, so inserted text appears
		    // just before that byte.
		    if(te.offset == offset)
		    {
			// The entries may be different so, insert a border
			if(te.text != null)
			{
			    // The byte count is written only at a positive offset, since at offset 0 the
			    // header was just written.
			    finishRun(te.prefixNewline && offset > 0);
			    writeText(te.text);
			    if(lineLength > 0)
			    {
				// lineLength is the position within the current hex line, since finishRun wrote
				// any partial line first.
				writeTextLine(" (at offset " + lineLength + ")");
			    }
			    else
			    {
				writeTextLine("");
			    }
			}

			// See if we should skip some elements
			if(te.type == TraceEntry.BREAK)
			{
			    // The skipped bytes are not logged or counted but still advance the offset.
			    skipCount = te.skip;
			}

			// Remove the pending item
			pendingEntries.removeFirst();
		    }
		}
	    }

	    // Skip the byte if in skip mode, otherwise log it
	    if(skipCount == 0)
	    {
		lineBytes[lineLength++] = buffer[start+j];
		// Full lines are written as soon as they hold maxLineBytes; a partial line waits for
		// finishRun.
		if(lineLength == maxLineBytes)
		{
		    writeHexLine();
		}
		byteCount++;
	    }
	    else
	    {
		skipCount--;
	    }
	    offset++;
	}

	if(traceFile != null)
	{
	    // Flushed after each call so the file stays current if the process ends without close.
	    traceFile.flush();
	}
    }

    /**
     * Finishes trace of the current run, writing any incomplete line and,
     * if requested, the byte count of the run.
     * @param flag true if last run should be terminated
     */
    private final void finishRun(boolean flag)
    {
	// Finish incomplete lines that remain
	if(direction != OTHER)
	{
	    // Writes any partial line first so the byte count comes after all the data it counts.
	    if(lineLength > 0)
	    {
		writeHexLine();
	    }

	    // If we were asked to terminate the text, do it
	    if(flag)
	    {
		writeText("Bytes ");
		if(direction == OUT)
		{
		    writeText("Sent : ");
		}
		else
		{
		    writeText("Received : ");
		}
		writeTextLine(Integer.toString(byteCount));
		// Reset here so each run's count starts at zero.
		byteCount = 0;
		writeTextLine("");
	    }
	}

	// Flush the trace
	flushTrace();
    }

    /**
     * Forces a direction reset before a read operation.
     */
    final synchronized void resetDirection()
    {
	// Only care if we are not already receiving
	if(direction != TracingSocket.IN)
	{
            // Each read closes the current send run, so a new "Receive :" header follows; repeated
            // reads in a row are ignored while direction stays IN.
            if(traceEnabled)
            {
                // Finish the previous run (if needed)
                finishRun(true);

                // Set directionto other
                direction = OTHER;
            }

            if(jitEnabled){
                // 16 with null data is passed to the logger as a direction marker before a read;
                // what it means is up to the logger.
                jitLogger.log(Level.CONFIG, 16, null, -1, -1, null);
            }
        }
    }

    /**
     * Writes the current buffer of hex bytes dumped with the character list
     * appended
     */
    private final void writeHexLine()
    {

	// Write the bytes as Hex separated with spaces
	for(int t=0;t<lineLength;t++)
	{
	    // Each line is laid out as hex, padding, then printable text; a 3-byte line with width 8
	    // gets 5 three-space pads so the text column lines up.
	    char[] hs = TracingSocket.toHexChars(lineBytes[t]);
	    writeText(Character.toString(hs[0]));
	    writeText(Character.toString(hs[1]));
	    writeText(" ");
	}

	// Write the blank spaces for missing last bytes
	for(int t=0;t<(maxLineBytes-lineLength);t++)
	{
	    writeText("   ");
	}

	// Add some spaces to separate the text list
	writeText("    ");

	// Add the character/ASCII text data
	for(int t=0;t<lineLength;t++)
	{
	    writeText(Character.toString(TracingSocket.toPrintableChar(lineBytes[t])));
	}

	// Map it to an EBCDIC string if enabled
	if(ebcdic == true)
	{
	    // Display in EBCDIC format
	    for(int t=0;t<(maxLineBytes-lineLength);t++)
	    {
		// This pads by one space per missing byte so the EBCDIC column follows the shorter text
		// column.
		writeText(" ");
	    }

	    // Add 4 separating spaces
	    writeText("    ");

	    // Convert the bytes in the buffer using the EBCDIC table
	    for(int t=0;t<lineLength;t++)
	    {
		char hs = TracingSocket.toEbcdicChar(lineBytes[t]);
		writeText(Character.toString(hs));
	    }
	}

	// End text with a blank line
	writeTextLine("");

	// Flush any data if needed
	flushTrace();

	// Reset line length to 0 for next line
	lineLength = 0;
    }

    /**
     * Writes text to the current buffer or to the trace directly based on buffering
     * @param text text to write
     */
    private final void writeText(String text)
    {
	// Optimize for buffering here
	if(traceBuffer == null)
	{
	    if(traceFile != null)
	    {
		traceFile.print(text);
	    }
	}
	else
	{
	    traceBuffer.append(text);
	}

	// If using a scope, append the text
	if(scope != null)
	{
	    // The scope receives text whether or not a file or buffer is present.
	    scope.appendText(text);
	}
    }

    /**
     * Writes a line of text to the current buffer or to the trace directly based on buffering
     * @param text text to write
     */
    private final void writeTextLine(String text)
    {
	// Optimize for buffering here
	if(traceBuffer == null)
	{
	    if(traceFile != null)
	    {
		traceFile.println(text);
	    }
	}
	else
	{
	    // With a buffer, the line ending is written as explicit text so it survives the buffer
	    // trim and later file print.
	    writeText(text);
	    writeText("\r\n");
	}

	// If using a scope, append the text
	if(scope != null)
	{
	    // appendLine adds its own line ending, so the scope gets the line once, not through
	    // writeText.
	    scope.appendLine(text);
	}
    }

    /**
     * Gives optional buffer engine a chance to manage buffers
     */
    private final void flushTrace()
    {
	// Optimize for buffering here
	if(traceBuffer == null)
	{
	    if(traceFile != null)
	    {
		traceFile.flush();
	    }
	}
	else
	{
	    // Determine if amount of data exceeds what we can hold
	    int curLen = traceBuffer.length();
	    if(curLen > maxBufferBytes)
	    {
		// Keeps only the newest maxBufferBytes characters; with a limit of 100 and 130 held, the
		// first 30 are dropped, possibly mid-line.
		String rs = traceBuffer.substring(curLen-maxBufferBytes,curLen);
		traceBuffer.setLength(0);
		traceBuffer.append(rs);
	    }
	}
    }

    /**
     * Writes the current buffer to the trace file
     */
    private final void flushBuffer()
    {
	// Optimize for buffering here
	if(traceBuffer != null)
	{
	    if(traceFile != null)
	    {
		// The buffer is printed but not cleared, so calling this twice writes the text twice.
		traceFile.print(traceBuffer.toString());
	    }
	}
    }


    /**
     * Converts byte to hex characters used to display the data
     * @param v byte to convert
     * @return character array containing hex equivalent
     */
    static public char[] toHexChars(byte v)
    {
	char[] rv = new char[2];
	// Masks after the shift so negative bytes still index 0..15; 0xAB gives 'A','B'.
	rv[0] = hexDigits[(v>>4)&(byte)0x0F];
	rv[1] = hexDigits[(v)&(byte)0x0F];
	return(rv);
    }

    /**
     * Converts byte to printable character
     * @param v byte to convert
     * @return character equivalent
     */
    static public char toPrintableChar(byte v)
    {
	// Bytes are signed, so every byte with the high bit set is shown as '.'.
	return((v > 31) && (v < 127) ? (char)v : '.');
    }

    /**
     * Converts byte to a printable character using a limited ebcdic translationtable
     * @param v byte to convert
     * @return character equivalent
     */
   public static char toEbcdicChar(byte v)
   {
      char c;
      // Masking turns the signed byte into 0..255 so the range checks match the unsigned codes.
      int b = v & 0xff;

      if ((b >= 0x81) && (b <= 0x89))
      {
         // Letter codes come in three runs of nine, nine and eight; each run is mapped by offset
         // from its first code, e.g. 0x83 gives 'c'.
         c = (char) ('a' + (b - 0x81));
      }
      else if ((b >= 0x91) && (b <= 0x99))
      {
         c = (char) ('j' + (b - 0x91));
      }
      else if ((b >= 0xA2) && (b <= 0xA9))
      {
         c = (char) ('s' + (b - 0xA2));
      }
      else if ((b >= 0xC1) && (b <= 0xC9))
      {
         c = (char) ('A' + (b - 0xC1));
      }
      else if ((b >= 0xD1) && (b <= 0xD9))
      {
         c = (char) ('J' + (b - 0xD1));
      }
      else if ((b >= 0xE2) && (b <= 0xE9))
      {
         c = (char) ('S' + (b - 0xE2));
      }
      else if ((b >= 0xF0) && (b <= 0xF9))
      {
         c = (char) ('0' + (b - 0xF0));
      }
      else
      {
          // Test symbols
         switch (b)
         {
            case 0x4b:    // DECIMAL POINT
            c = '.';
            break;

            case 0x4c:   // LESS THAN SIGN
            c = '<';
            break;

            case 0x4d:   // LEFT PARENTHESIS
            c = '(';
            break;

            case 0x4e:   // PLUS
            c = '+';
            break;

            case 0x4f:   // VERTICAL BAR
            c = '|';
            break;

            case 0x50:   // AMPERSAND
            c = '&';
            break;

            case 0x5a:   // EXCLAMATION
            c = '!';
            break;

            case 0x5b:  // DOLLAR
            c = '$';
            break;

            case 0x5c:   // ASTERISK
            c = '*';
            break;

            case 0x5d:   // RIGHT PARENTHESES
            c = ')';
            break;

            case 0x5e:  // SEMICOLON
            c = ';';
            break;

            case 0x60:  // HYPHEN-MINUS MINUS SIGN
            c = '-';
            break;

            case 0x61:  // SLASH
            c = '/';
            break;

            case 0x6b:  // COMMA
            c = ',';
            break;

           case 0x6c:  // PERCENT
            c = '%';
            break;

           case 0x6d:  // LOW LINE
            c = '_';
            break;

           case 0x6e:  // GREATER THAN SIGN
            c = '>';
            break;

           case 0x6f:   // QUESTION MARK
            c = '?';
            break;

            case 0x7a:   // COLON
            c = ':';
            break;

            case 0x7b:   // NUMBER SIGN (HASH)
            c = '#';
            break;

            case 0x7c:   // COMMERCIAL AT
            c = '@';
            break;

            case 0x7d:  // APOSTROPHE
            c = '\'';
            break;

            case 0x7e:  // EQUALS SIGN
            c = '=';
            break;

            case 0x7f:  // QUOTATION MARK
            c = '"';
            break;

           case 0xb9: // GRAVE ACCENT
            c = '`';
            break;

           case 0x40:
            c = ' ';
            break;

           // Any code not listed is shown as '.'.
           default:
            c = '.';
         }
      }

      return(c);
    }

    // Overridden  methods that are delegated to the internal socket
    @Override
    public void bind(SocketAddress bindpoint) throws IOException
    {
	// Each socket method goes to the wrapped socket; this object's own socket state is never used.
	socket.bind(bindpoint);
    }

    @Override
    public void connect(SocketAddress endpoint) throws IOException
    {
	socket.connect(endpoint);
    }

    @Override
    public void connect(SocketAddress endpoint,int timeout) throws IOException
    {
	socket.connect(endpoint,timeout);
    }

    @Override
    public InetAddress getInetAddress()
    {
	return(socket.getInetAddress());
    }

    @Override
    public InetAddress getLocalAddress()
    {
	return(socket.getLocalAddress());
    }

    @Override
    public int getPort()
    {
	return(socket.getPort());
    }

    @Override
    public int getLocalPort()
    {
	return(socket.getLocalPort());
    }

    @Override
    public SocketAddress getRemoteSocketAddress()
    {
	return(socket.getRemoteSocketAddress());
    }

    @Override
    public SocketAddress getLocalSocketAddress()
    {
	return(socket.getLocalSocketAddress());
    }

    @Override
    public java.nio.channels.SocketChannel getChannel()
    {
	return(socket.getChannel());
    }

    @Override
    public void setTcpNoDelay(boolean on) throws SocketException
    {
	socket.setTcpNoDelay(on);
    }

    @Override
    public boolean getTcpNoDelay() throws SocketException
    {
	return(socket.getTcpNoDelay());
    }

    @Override
    public void setSoLinger(boolean on,int linger) throws SocketException
    {
	socket.setSoLinger(on,linger);
    }

    @Override
    public int getSoLinger() throws SocketException
    {
	return(socket.getSoLinger());
    }

    @Override
    public void sendUrgentData(int data) throws IOException
    {
	socket.sendUrgentData(data);
    }

    @Override
    public void setOOBInline(boolean on) throws SocketException
    {
	socket.setOOBInline(on);
    }

    @Override
    public boolean getOOBInline() throws SocketException
    {
	return(socket.getOOBInline());
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException
    {
	socket.setSoTimeout(timeout);
    }

    @Override
    public int getSoTimeout() throws SocketException
    {
	return(socket.getSoTimeout());
    }

    @Override
    public void setKeepAlive(boolean on) throws SocketException
    {
	socket.setKeepAlive(on);
    }

    @Override
    public boolean getKeepAlive() throws SocketException
    {
	return(socket.getKeepAlive());
    }

    @Override
    public void setTrafficClass(int tc) throws SocketException
    {
	socket.setTrafficClass(tc);
    }

    @Override
    public int getTrafficClass() throws SocketException
    {
	return(socket.getTrafficClass());
    }

    @Override
    public void setReuseAddress(boolean on) throws SocketException
    {
	socket.setReuseAddress(on);
    }

    @Override
    public boolean getReuseAddress() throws SocketException
    {
	return(socket.getReuseAddress());
    }

    @Override
    public void shutdownInput() throws IOException
    {

	socket.shutdownInput();
    }

    @Override
    public void shutdownOutput() throws IOException
    {
	socket.shutdownOutput();
    }

    @Override
    public String toString()
    {
	// Shows the wrapped socket's description, so the tracing wrapper looks like that socket in
	// logs.
	return(socket.toString());
    }

    @Override
    public boolean isConnected()
    {
	return(socket.isConnected());
    }

    @Override
    public boolean isBound()
    {
	return(socket.isBound());
    }

    @Override
    public boolean isClosed()
    {
	return(socket.isClosed());
    }

    @Override
    public boolean isInputShutdown()
    {
	return(socket.isInputShutdown());
    }

    @Override
    public boolean isOutputShutdown()
    {
	return(socket.isOutputShutdown());
    }

    /**
     * TraceEntry is a pending entry that inserts text or skips bytes
     * at a given offset of the sent data.
     *
     */
    public static class TraceEntry {
	private static String footprint = "$Revision: #7 $";

	// Break entry
	static final int BREAK = 1;

	// Type of entry
	public int type;

	// Byte offset at which break occurs
	public int offset;

	// Skip size
	public int skip;

	// Text to insert
	public String text;

	// Set if the current run should be terminated before the text
	public boolean prefixNewline;
    }
}
