/*
 * Base type for NTLM message classes, plus static helpers for diagnostics. decodeMessage checks
 * the 8-byte signature and the little-endian type field, then hands the whole array to the decode
 * method of the matching subclass. formatMessage and dump join that text with a hexDump listing,
 * and saveMessage writes a dump to the next unused numbered file in a directory.
 */
package dratalix.sqlserverutil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;

// base class NtlmMessage
public abstract class NtlmMessage {

	/**
	 * Charset names passed to String constructors and getBytes by the subclasses; the oem, unicode
	 * and fallback names are all UTF-16LE.
	 */
	static String asciiCharset = "ASCII";
	static String unicodeCharset = "UTF-16LE";
	static String oemCharset = "UTF-16LE";
	static String fallbackCharset = "UTF-16LE";
	/**
	 * Cached by getLineSeparator; formatMessage and hexDump read the system property directly on
	 * each call.
	 */
	private static String lineSeparator = null;

	public static String dump(byte[] message) throws UtilException {
		return formatMessage(message, true, true);
	}

	public static String formatMessage(byte[] message, boolean doBuffer, boolean doDecode) throws UtilException {
		StringBuilder buffer = new StringBuilder();
		String lineEnd = System.getProperty("line.separator");

		if (doBuffer) {
			buffer.append("Raw Message Bytes:");
			buffer.append(lineEnd);
			buffer.append(hexDump(message));
		}

		if (doDecode) {
			if (doBuffer)
				buffer.append(lineEnd);
			buffer.append("Decoded Message:");
			buffer.append(lineEnd);
			buffer.append(decodeMessage(message));
		}
		return buffer.toString();
	}

	public static String decodeMessage(byte[] message) throws UtilException {

		NtlmMessage ntlmMsg = null;
		int messageType = 0;

		// 12 bytes are the minimum: 7 for the signature, 1 null byte and 4 for the type; null or
		// shorter input fails with 1053 before any read.
		if (message == null || message.length < 12)
			throw new UtilException(1053);

		MessageBuffer msgBuff = new MessageBuffer(message);

		//extract signature and type
		String ntlmsspSignature = null;
		byte[] bSignature = msgBuff.readByteArray(7);
		try {
			ntlmsspSignature = new String(bSignature, asciiCharset);
		} catch (UnsupportedEncodingException e) {
			throw new UtilException(1000, e.getMessage());
		}
		//verify signature
		if (!ntlmsspSignature.equals("NTLMSSP"))
			throw new UtilException(1053);
		//verify the next byte is a NULL
		byte b = msgBuff.readByte();
		if (b != (byte) 0)
			throw new UtilException(1053);

		// The type is read little-endian, so bytes 02 00 00 00 select the challenge message.
		messageType = msgBuff.readInt();

		//verify the messageType and build instance
		switch (messageType) {
		case 1:
			ntlmMsg = new NtlmNegotiateMessage();
			break;
		case 2:
			ntlmMsg = new NtlmChallengeMessage();
			break;
		case 3:
			ntlmMsg = new NtlmAuthenticateMessage();
			break;
		default:
			throw new UtilException(1053);
		}

		//let the specific Message class decode the internals.
		return ntlmMsg.decode(message);
	}

	/**
	 * Receives the full message and parses it again from offset 0, including the signature.
	 */
	protected abstract String decode(byte[] message) throws UtilException;

	public static String hexDump(byte[] bytes) {

		StringBuilder buffer = new StringBuilder();
		StringBuilder ascii = new StringBuilder();
		String lineEnd = System.getProperty("line.separator");

		// Eight bytes per line, each line led by its offset as four hex digits, so the second line
		// starts "0008: ".
		int width = 8;
		int offset = 0;
		byte hn, ln;
		char hc = '0';
		char lc = '0';

		buffer.append(hexWord(offset));
		buffer.append(": ");

		for (int i = 0; i < bytes.length; i++) {
			hn = (byte) ((bytes[i] & 0xf0) >> 4);
			ln = (byte) (bytes[i] & 0x0f);
			hc = hexDigit(hn);
			lc = hexDigit(ln);
			buffer.append(hc);
			buffer.append(lc);
			buffer.append(" ");

			// The ASCII column casts each byte straight to a char.
			ascii.append(String.valueOf((char) bytes[i]));

			// After each eighth byte the line is closed and the label for the next line is written
			// at once.
			if ((i + 1) % width == 0) {
				buffer.append("- ");
				buffer.append(ascii);
				buffer.append(lineEnd);

				offset += width;
				buffer.append(hexWord(offset));
				buffer.append(": ");
				ascii.setLength(0);
			}
		}

		//emit any left-overs that did not get binned above
		if (ascii.length() > 0) {
			// A partial last line gets no padding; when the length is a multiple of 8, including
			// 0, the output ends with a bare offset label such as "0000: ".
			buffer.append("- ");
			buffer.append(ascii);
			buffer.append(lineEnd);
		}

		return buffer.toString();
	}

	/**
	 * Two lowercase hex digits per byte with no separators, so {0x0A, 0xFF} gives "0aff".
	 */
	public static String toHexString(byte[] bytes) {

		StringBuilder buffer = new StringBuilder();

		int count = 0;
		byte hn, ln;
		char hc = '0';
		char lc = '0';

		for (int i = 0; i < bytes.length; i++) {
			// Masking before the shift keeps negative bytes in 0–15: 0xFF & 0xf0 is 0xF0, and
			// shifted right that is 15.
			hn = (byte) ((bytes[i] & 0xf0) >> 4);
			ln = (byte) (bytes[i] & 0x0f);
			hc = hexDigit(hn);
			lc = hexDigit(ln);
			buffer.append(hc);
			buffer.append(lc);
		}

		return buffer.toString();
	}

	public static char hexDigit(byte value) {
		char d;
		// Any value outside 0–15 gives '?'.
		switch (value) {
		case 0x0:
			d = '0';
			break;
		case 0x1:
			d = '1';
			break;
		case 0x2:
			d = '2';
			break;
		case 0x3:
			d = '3';
			break;
		case 0x4:
			d = '4';
			break;
		case 0x5:
			d = '5';
			break;
		case 0x6:
			d = '6';
			break;
		case 0x7:
			d = '7';
			break;
		case 0x8:
			d = '8';
			break;
		case 0x9:
			d = '9';
			break;
		case 0xA:
			d = 'a';
			break;
		case 0xB:
			d = 'b';
			break;
		case 0xC:
			d = 'c';
			break;
		case 0xD:
			d = 'd';
			break;
		case 0xE:
			d = 'e';
			break;
		case 0xF:
			d = 'f';
			break;
		default:
			d = '?';
		}
		return d;
	}

	/**
	 * Only the low 16 bits are shown, so 0x12345 gives "2345".
	 */
	public static String hexWord(int word) {
		String hexword = "";
		int offset = 0;
		hexword += hexDigit((byte) ((word & 0xf000) >> 12));
		hexword += hexDigit((byte) ((word & 0x0f00) >> 8));
		hexword += hexDigit((byte) ((word & 0x00f0) >> 4));
		hexword += hexDigit((byte) (word & 0x000f));
		return (hexword);
	}

	public static String describeFlags(int negotiateFlags) {
		StringBuilder buffer = new StringBuilder();

		// Flags are tested from the high bit down, and each set bit adds its name with a trailing
		// '|'; 0x00000201 gives "NEGOTIATE_NTLM|NEGOTIATE_UNICODE|", 0 gives an empty string, and
		// unlisted bits are ignored.
		if ((negotiateFlags & 0x80000000) != 0)
			buffer.append("NEGOTIATE_56|");
		if ((negotiateFlags & 0x40000000) != 0)
			buffer.append("NEGOTIATE_KEY_EXCH|");
		if ((negotiateFlags & 0x20000000) != 0)
			buffer.append("NEGOTIATE_128|");
		if ((negotiateFlags & 0x02000000) != 0)
			buffer.append("NEGOTIATE_VERSION|");
		if ((negotiateFlags & 0x00800000) != 0)
			buffer.append("NEGOTIATE_TARGET_INFO|");
		if ((negotiateFlags & 0x00400000) != 0)
			buffer.append("REQUEST_NON_NT_SESSION_KEY|");
		if ((negotiateFlags & 0x00100000) != 0)
			buffer.append("NEGOTIATE_IDENTIFY|");
		if ((negotiateFlags & 0x00080000) != 0)
			buffer.append("NEGOTIATE_EXTENDED_SESSIONSECURITY|");
		if ((negotiateFlags & 0x00020000) != 0)
			buffer.append("TARGET_TYPE_SERVER|");
		if ((negotiateFlags & 0x00010000) != 0)
			buffer.append("TARGET_TYPE_DOMAIN|");
		if ((negotiateFlags & 0x00008000) != 0)
			buffer.append("NEGOTIATE_ALWAYS_SIGN|");
		if ((negotiateFlags & 0x00002000) != 0)
			buffer.append("NEGOTIATE_OEM_WORKSTATION_SUPPLIED|");
		if ((negotiateFlags & 0x00001000) != 0)
			buffer.append("NEGOTIATE_OEM_DOMAIN_SUPPLIED|");
		if ((negotiateFlags & 0x00000800) != 0)
			buffer.append("NEGOTIATE_ANONYMOUS|");
		if ((negotiateFlags & 0x00000200) != 0)
			buffer.append("NEGOTIATE_NTLM|");
		if ((negotiateFlags & 0x00000080) != 0)
			buffer.append("NEGOTIATE_LM_KEY|");
		if ((negotiateFlags & 0x00000040) != 0)
			buffer.append("NEGOTIATE_DATAGRAM|");
		if ((negotiateFlags & 0x00000020) != 0)
			buffer.append("NEGOTIATE_SEAL|");
		if ((negotiateFlags & 0x00000010) != 0)
			buffer.append("NEGOTIATE_SIGN|");
		if ((negotiateFlags & 0x00000004) != 0)
			buffer.append("REQUEST_TARGET|");
		if ((negotiateFlags & 0x00000002) != 0)
			buffer.append("NEGOTIATE_OEM|");
		if ((negotiateFlags & 0x00000001) != 0)
			buffer.append("NEGOTIATE_UNICODE|");

		return buffer.toString();
	}

	public static void saveMessage(byte[] message, String location) throws UtilException {

		String dump = null;
		String fileName = null;
		FileOutputStream childStream = null;

		// A null location skips saving, and a null message is also skipped inside the try block.
		if (location == null) //no location given, just return
			return;
		try {
			if (message != null) {

				dump = NtlmMessage.dump(message);
				fileName = NtlmMessage.nextFreeFileName(location);
				childStream = new FileOutputStream(fileName);
				// The dump text is encoded with the platform default charset.
				childStream.write(dump.getBytes());
			}
		} catch (IOException e) {
			// A failure to open or write becomes 1064; a failure on close is ignored in the
			// finally block.
			throw new UtilException(1064, e.getMessage());
		} finally {
			try {
				if (childStream != null)
					childStream.close();
			} catch (IOException e) {
			}
		}
	}

	public static String nextFreeFileName(String location) {
		int suffix = 1;
		// Names follow location + "\securityToken" + n + ".txt", and n counts up from 1 until the
		// first name with no existing file.
		String fileName = location + "\\securityToken";
		String ext = ".txt";
		File fileObj = null;
		while (true) {
			fileObj = new File(fileName + suffix + ext);
			if (fileObj.exists())
				++suffix;
			else
				return fileName + suffix + ext;
		}
	}

	protected String localHostName() {

		String hostName = null;
		try {
			// The host name is upper-cased; an unresolvable host falls back to lowercase
			// "localhost".
			hostName = InetAddress.getLocalHost().getHostName();
			hostName = hostName.toUpperCase();
		} catch (UnknownHostException e) {
			hostName = "localhost";
		}
		return hostName;
	}

	protected static String getLineSeparator() {
		// Read once and then cached for later calls.
		if(lineSeparator == null) {
			lineSeparator = System.getProperty("line.separator");
		}
		return lineSeparator;
	}

}
