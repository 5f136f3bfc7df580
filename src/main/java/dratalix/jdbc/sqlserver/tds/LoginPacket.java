/*
 * Builds and sends a SQL Server login record and then drives the rest of the login exchange until
 * the server acknowledges it. executeCommand calls writeLoginRecord, flushes, and then repeatedly
 * calls the inherited readTokens, which hands each token to readToken here. readToken stores what
 * it parses in shared fields (sspiData, database, attachDbFile, loginAcked) or on the connection,
 * and executeCommand reads those fields to decide on further steps. Those steps are more SSPI
 * rounds, one Active Directory access-token packet, and more reads until loginAcked is set. Errors
 * found while parsing are chained into pendingError instead of being thrown, so the rest of the
 * token is still consumed.
 */
package dratalix.jdbc.sqlserver.tds;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

import dratalix.jdbc.sqlserver.AadTokenAcquirer;
import dratalix.jdbc.sqlserver.PacketChannel;
import dratalix.jdbc.sqlserver.PacketStream;
import dratalix.jdbc.sqlserver.SQLServerImplConnection;
import dratalix.jdbc.sqlserver.SqlServerStatement;
import dratalix.jdbc.sqlserverbase.WarningChain;
import dratalix.jdbc.sqlserverbase.DriverConnectionProperties;
import dratalix.sqlserverutil.ByteStringCodec;
import dratalix.sqlserverutil.ByteUtils;
import dratalix.sqlserverutil.UtilException;

public final class LoginPacket extends TdsTokenReader {
	private static String footprint = "$Revision: #6 $";

	/** password */
	DriverConnectionProperties password;

	/** user */
	private String userName;

	/** language id */
	private String language;

	/** appName */
	private String appName;

	/** processId */
	private String processId;

	/** client mac address */
	private String clientMac;

	/** host name */
	private String hostName;

	/** SSPI data exchanged with the server */
	private byte[] sspiData;

	/**
	 * Filled only by token -18 in readToken and passed to the access-token acquisition in
	 * executeCommand.
	 */
	private String attachDbFile;
	private String database;

	/**
	 * Warning chain handed to every readTokens call made during login.
	 */
	private WarningChain loginContext;

	/**
	 * Login packet constants
	 */
	private int headerLength = 86;
	private static int byteOrderFlag = 0;
	private static int floatTypeFlag = 1;
	private static int dumpLoadFlag = 0;
	private static int useDbFlag = 1;
	private static int initDbFatalFlag = 0;
	private static int logOptionFlag = 1;
	private static int sqlLanguageFlag = 2;
	private static int setLangFlag = 0;
	private static int authModeFlag = 1;
	private static int userTypeFlag = 0;

	private static int integratedSecurityFlag = 1;
	private static int readOnlyIntentFlag = 0;
	private static int changePasswordFlag = 1;
	private static int sendFlag = 0;

	private static int langSetFlag = 1;
	private static int spareFlag1 = 0;
	private static int readOnlyFlag = 1;
	private static int odbcFlag = 0;

	private static int spareFlag2 = 1;
	private static int spareFlag3 = 0;
	private static int userInstanceFlag = 1;
	private static int spareFlag4 = 0;

	private static int sqlSetFlag = 1;
	private static int spareFlag5 = 0;
	private static int dumpFlag = 1;
	private static int initLangFlag = 0;

	private static int spareFlag6 = 1;
	private static int sqlTypeFlag = 0;
	private static int spareFlag7 = 1;
	private static int spareFlag8 = 0;

	private static int spareFlag9 = 1;

	private static int typeTwo = 2;
	private static int typeThree = 3;
	private static int typeZero = 0;
	private static int typeOne = 1;
	private static int typeNone = 0;
	private static int typeBitOne = 1;
	private static int typeBitTwo = 2;
	private static int typeBitThree = 3;
	private static int typeBitFour = 4;
	private static int typeBitFive = 5;
	private static int typeBitSix = 6;
	private static int typeBitSeven = 7;
	private static int typeBitEight = 8;
	private static int typeBitNine = 9;

	private static int mask32 = 32;
	private static int terminatorByte = 0xFF;
	private static int macLength = 6;

	/**
	 * Set only by token -83 in readToken; executeCommand keeps reading until it is true.
	 */
	private boolean loginAcked = false;

	/**
	 * Create a login packet.
	 */
	public LoginPacket(
			TdsConnection connection,
			PacketStream packetStream,
			PacketChannel packetChannel,
			WarningChain loginContext,
			String userName,
			String language,
			String appName,
			String processId,
			String clientMac,
			String hostName,
			DriverConnectionProperties password) throws SQLException {

		// 16 is also the packetType that writeLoginRecord sets on the value sink.
		super(connection, packetStream, packetChannel, 16);
		this.loginContext = loginContext;
		this.userName = userName;
		this.password = password;
		this.language = language;
		this.appName = appName;
		this.processId = processId;
		this.clientMac = clientMac;
		this.hostName = hostName;

		sspiData = null;
		this.attachDbFile = null;
		this.database = null;
	}

	/*---------------------------------------------------------------
	 * TdsCommand methods
	 *---------------------------------------------------------------*/

	/**
	 * Send the login packet and process the server's response.
	 */
	@Override
	public void executeCommand(
			SqlServerStatement stmt) throws SQLException {
		try {
			// Write the login packet to the server.
			beginRead();
			writeLoginRecord();
			valueSink.flush();

			/*
			 * If session layer encryption is off, stop using the (encrypting)
			 * SSLSocket and switch to the cleartext socket.
			 */
			if (super.connection.encryptionLevel == 0) {
				// Restore the stream reader.
				super.stream.setSocket(super.connection.socket);
				// Restore the stream writer.
				super.valueSink.setSocket(super.connection.socket);
				super.connection.tlsSocket = null;
			}

			super.stream.resumeRead();
			readTokens(3, loginContext);

			// continue the security context exchange while the server sends SSPI data
			while (this.sspiData != null) {
				// Each round passes the server's SSPI bytes to the connection, which returns the
				// next bytes to send. A non-empty result is sent and answered by the server, and
				// readToken may set sspiData again. The loop ends once sspiData is null.
				this.sspiData = super.connection
						.unwrapData(this.sspiData);
				if (this.sspiData != null && this.sspiData.length > 0) {
					beginRead();
					super.connection.setChannelMode(17);

					valueSink.writeBytes(this.sspiData);
					valueSink.flush();
					super.stream.resumeRead();

					readTokens(3, loginContext);
				}
			}

			// Active Directory authentication: send the access token once
			if (super.connection.useActiveDirectory && !super.connection.flagged) {
				AadTokenAcquirer tokenAcquirer = new AadTokenAcquirer();

				// get the access token
				String accessToken = null;
				try {
					// attachDbFile and database here are the values parsed from token -18 during
					// the previous readTokens call.
					accessToken = tokenAcquirer.acquireAccessToken(this.attachDbFile, this.database,
							userName, password.getPassword2());
				} catch (Exception e) {
					String msg = e.getMessage();
					if (null != msg) {
						// Extract the text element of the error response
						int aadtextPos = msg.indexOf("<s:Text");
						if (aadtextPos >= 0) {
							int firstChar = msg.indexOf(">", aadtextPos) + 1;

							int lastChar = msg.indexOf("</s:Text>", firstChar);
							if (lastChar > firstChar) {
								msg = msg.substring(firstChar, lastChar);
							}
						}
					}

					String[] msgArgs = {msg};
					SQLException sqlException = super.connection.errorFactory
							.createException(7034, msgArgs, "08001");

					throw sqlException;
				}

				// accesstoken could not be null or empty
				if (accessToken == null || accessToken.length() <= 0) {
					SQLException sqlException = super.connection.errorFactory.createException(
							7033, "08001");

					throw sqlException;
				}

				// add access token to session packet
				beginRead();
				super.connection.setChannelMode(8);
				// For example, a 10-character token encodes to 20 bytes, so the packet carries 24
				// (data length including the 4-byte length field), then 20, then the bytes.
				byte accessTokenInBytes[] = ByteStringCodec.encode(
						"UTF-16LE", accessToken.toCharArray());

				// write the entire token length and token length
				valueSink.writeInt(accessTokenInBytes.length
						+ 4);
				valueSink.writeInt(accessTokenInBytes.length);
				valueSink.writeBytes(accessTokenInBytes);
				valueSink.flush();
				super.stream.resumeRead();

				readTokens(3, loginContext);

				super.connection.flagged = true;
			}

			// Read until the server acknowledges the login.
			while (!loginAcked) {
				super.stream.resumeRead();

				readTokens(3, loginContext);
			}

			// After the login is acknowledged, a non-zero column encryption setting is rejected
			// unless the server acknowledged a feature extension (recorded) or secured is set.
			if (loginAcked && !super.connection.recorded && !super.connection.secured) {
				if (((SQLServerImplConnection) super.connection.connection.protocol).columnEncryptionSetting != 0) {
					SQLException sqlException = super.connection.errorFactory.createException(
							7044, "08001");

					throw sqlException;
				}
			}
		} catch (UtilException ee) {
			throw super.connection.errorFactory.translateException(ee);
		} catch (java.io.UnsupportedEncodingException ee) {
			throw super.connection.errorFactory.translateException(ee);
		}
	}

	/**
	 * Use for login
	 */
	private static byte[] scramblePassword(char[] password) {
		int pwdlen = (null == password) ? 0 : password.length;

		byte[] passwdarray = new byte[pwdlen << 1]; // new byte [pwdlen * 2];

		for (int ii = 0; ii < pwdlen; ii++) {
			char p = password[ii];

			byte p8_1 = (byte) p;
			byte mask = (byte) 0xa5;

			// swap nibbles, xor with mask
			passwdarray[ii << 1] = (byte) (((p8_1 << 4)
					| ((p8_1 >> 4) & 0xF)) ^ mask);

			byte p8_2 = (byte) (p >> 8);
			// swap nibbles, xor with mask
			passwdarray[(ii << 1) + 1] = (byte) (((p8_2 << 4)
					| ((p8_2 >> 4) & 0xF)) ^ mask);
		}

		return passwdarray;
	}

	public void writeLoginRecord() throws SQLException {

		// later TDS versions use a longer header
		if (super.connection.getTdsVersion() > 2) {
			this.headerLength = 94;
			super.valueSink.setTdsVersion(super.connection.getTdsVersion());
		}

		int offset = 0;

		try {
			// write host name
			String localhost = null;

			if (hostName.length() == 0) {
				localhost = super.connection.getLocalHostName();
			} else {
				localhost = hostName;
			}
			byte hostNameBytes[] = super.connection.ucs2Encoder.encode(localhost);
			byte userNameBytes[] = super.connection.ucs2Encoder.encode(userName);
			char[] passwordChars = password.getPassword2();
			int passwordLength = 0;
			// The password is scrambled before its characters are overwritten with zeros, so this
			// order must stay. Only the character count is kept afterwards, for the length field.
			byte[] passwordBytes = scramblePassword(passwordChars);

			if (passwordChars != null) {
				passwordLength = passwordChars.length;
				for (int i = 0; i < passwordChars.length; i++) {
					passwordChars[i] = 0;
				}
			}

			byte[] appNameBytes = super.connection.ucs2Encoder
					.encode(this.appName);
			String sourceMachine = super.connection.getHost();
			byte[] sourceMachineBytes = super.connection.ucs2Encoder
					.encode(sourceMachine);
			byte[] langBytes = super.connection.ucs2Encoder
					.encode(language);

			if (super.connection.securityContext != null) {
				sspiData = super.connection.unwrapData(null);
			}

			boolean activeDirectory = super.connection.useActiveDirectory;
			boolean receivedLoginACK = false;
			// A non-zero column encryption setting, like Active Directory, requires the
			// feature-extension block. Each one adds its own entry after the string data.
			receivedLoginACK = ((SQLServerImplConnection) super.connection.connection.protocol).columnEncryptionSetting != 0;
			boolean hasFeatureExtension = receivedLoginACK || activeDirectory;

			// write packet length
			int plen;
			// Total record size. The fixed header, then host, app, source machine and language
			// strings, then the SSPI bytes; user and password are added only without Active
			// Directory.
			plen = headerLength + hostNameBytes.length
					+ appNameBytes.length + sourceMachineBytes.length
					+ langBytes.length
					+ (sspiData == null ? 0 : sspiData.length);

			if (hasFeatureExtension) {
				plen += 4;
			}

			if (!activeDirectory) {
				plen += userNameBytes.length + passwordBytes.length;
			}

			int fedAuthDataLength = 2;
			// feature extension data starts after the fixed part and the strings
			int featureExtOffset = plen;

			if (receivedLoginACK) {
				// id/length/value
				plen += 6;
			}

			if (activeDirectory) {
				// Matches what is written below: id byte, 4-byte length, then fedAuthDataLength
				// (2) data bytes, for 7 bytes.
				plen += fedAuthDataLength + 5;
			}

			// terminator byte of the feature extension
			if (hasFeatureExtension) {
				plen += 1;
			}

			synchronized (super.connection) {
				super.valueSink.packetType = 16;

				super.valueSink.writeInt(plen);

				// TDS version number
				if (super.connection.getTdsVersion() == 6) {
					super.valueSink.writeInt(0x74000004);
				} else if (super.connection.getTdsVersion() == 5) {
					super.valueSink.writeInt(0x730B0003);
				} else if ((super.connection.getTdsVersion() == 4)) {
					super.valueSink.writeInt(0x730A0003);
				} else if (super.connection.getTdsVersion() == 3) {
					super.valueSink.writeInt(0x72090002);
				} else {
					super.valueSink.writeInt(0x71000000);
				}

				// A packet size of 0 is written when the TLS socket is in use with bit 1 of the
				// encryption level set, or when the default packet size is requested.
				if (super.connection.tlsSocket != null
						&& (super.connection.encryptionLevel & 1) != 0) {
					super.valueSink.writeInt(0x0000);
				} else {
					if (super.connection.useDefaultPacketSize) {
						super.valueSink.writeInt(0x0000);
					} else {
						super.valueSink.writeInt(super.connection.packetSize);
					}
				}

				super.valueSink.writeInt(0x00000000);

				try {
					// Integer.decode also accepts hex ("0x1F", "#1F") and octal ("017") forms. Any
					// text that is not a number is sent as 0.
					super.valueSink.writeInt(
							Integer.decode(this.processId).intValue());
				} catch (NumberFormatException ex) {
					super.valueSink.writeInt(0);
				}

				super.valueSink.writeInt(0x00000000);

				// With the current static flags this byte is 0xE0.
				super.valueSink.writeByte(langSetFlag << 7 | changePasswordFlag << 6 | integratedSecurityFlag << 5
						| setLangFlag << 4 | initDbFatalFlag << 2 | dumpLoadFlag << 1 | byteOrderFlag);
				// The byte is 0x03 without a security context and 0x83 with one.
				if (super.connection.securityContext == null) {
					super.valueSink.writeByte(typeZero << 7 | spareFlag8 << 4 | sqlTypeFlag << 3
							| initLangFlag << 2 | dumpFlag << 1 | readOnlyFlag);
				} else {
					super.valueSink.writeByte(typeOne << 7 | spareFlag8 << 4 | sqlTypeFlag << 3
							| initLangFlag << 2 | dumpFlag << 1 | readOnlyFlag);
				}

				if (((SQLServerImplConnection) super.connection.connection.protocol).optionFlag3Enabled
						&& super.connection.getTdsVersion() >= 6) {
					super.valueSink.writeByte(mask32 | typeNone);
				} else {
					super.valueSink.writeByte(typeNone);
				}

				// Feature Extension
				if (hasFeatureExtension && super.connection.getTdsVersion() > 3) {
					super.valueSink.writeByte(sqlSetFlag << 5 | userInstanceFlag << 4 | odbcFlag);
				} else {
					super.valueSink.writeByte(0);
				}

				super.valueSink.writeInt(0);
				super.valueSink.writeInt(0);

				// Each slot below is an offset and a length. The offset counts bytes from the
				// record start, while string lengths are counted in characters; offset advances by
				// the encoded byte count. The slot order must match the order in which the data is
				// written further down.
				super.valueSink.writeShort(headerLength);
				super.valueSink.writeShort(localhost.length());

				offset += hostNameBytes.length;

				// Without a password login, user and password slots are zero and their bytes are
				// left out of both plen and the body.
				if (activeDirectory) {
					super.valueSink.writeShort(0); // user name offset 0
					super.valueSink.writeShort(0); // user length 0
					super.valueSink.writeShort(0); // password offset 0
					super.valueSink.writeShort(0); // password length 0
				} else {
					super.valueSink.writeShort(headerLength + offset);
					super.valueSink.writeShort(userName.length());

					offset += userNameBytes.length;

					super.valueSink.writeShort(headerLength + offset);

					super.valueSink.writeShort(passwordLength);

					offset += passwordBytes.length;
				}

				super.valueSink.writeShort(headerLength + offset);
				super.valueSink.writeShort(this.appName.length());
				offset += appNameBytes.length;

				super.valueSink.writeShort(headerLength + offset);
				super.valueSink.writeShort(sourceMachine.length());
				offset += sourceMachineBytes.length;

				super.valueSink.writeShort(headerLength + offset);
				if (hasFeatureExtension) {
					// In this slot the length is the size of the 4-byte featureExtOffset value,
					// which is written between the source machine and language data.
					super.valueSink.writeShort(4); // the extension offset is a 4 byte value
					offset += 4;

				} else {
					super.valueSink.writeShort(0);
				}

				super.valueSink.writeShort(headerLength + offset);
				super.valueSink.writeShort(0);

				super.valueSink.writeShort(headerLength + offset);
				super.valueSink.writeShort(0);

				super.valueSink.writeShort(headerLength + offset);
				super.valueSink.writeShort(language.length());
				offset += langBytes.length;

				super.valueSink.writeBytes(parseClientMac());
				super.valueSink.writeShort(headerLength + offset);
				super.valueSink.writeShort(sspiData == null ? 0 : sspiData.length);
				offset += (sspiData == null ? 0 : sspiData.length);

				super.valueSink.writeShort(headerLength + offset);
				super.valueSink.writeShort(0);

				// Only the 94-byte header form has this extra slot and int.
				if (super.connection.getTdsVersion() > 2) {
					super.valueSink.writeShort(headerLength + offset);
					super.valueSink.writeShort(0);
					super.valueSink.writeInt(0);
				}

				// The data follows in slot order: host, user, password, app, source machine,
				// extension offset, language, SSPI, then the feature entries.
				super.valueSink.writeBytes(hostNameBytes);

				if (!activeDirectory) {
					super.valueSink.writeBytes(userNameBytes);
					super.valueSink.writeBytes(passwordBytes);
				}

				super.valueSink.writeBytes(appNameBytes);

				super.valueSink.writeBytes(sourceMachineBytes);

				if (hasFeatureExtension) {
					super.valueSink.writeInt(featureExtOffset);
				}

				super.valueSink.writeBytes(langBytes);

				super.valueSink.writeBytes(sspiData);

				// Entry id 4 with a 4-byte length of 1 and a value of 1: 6 bytes, as counted in
				// plen.
				if (receivedLoginACK) {
					super.valueSink.writeByte(4);
					super.valueSink.writeInt(1);
					super.valueSink.writeByte(1);
				}

				if (activeDirectory) {
					super.valueSink.writeByte(2);
					super.valueSink.writeInt(fedAuthDataLength);
					super.valueSink.writeByte(5);
					super.valueSink.writeByte(1);
				}

				// feature extension terminator
				if (hasFeatureExtension) {
					super.valueSink
							.writeByte(terminatorByte);
				}
			}
		} catch (UtilException ee) {
			throw super.connection.errorFactory.translateException(ee);
		}

	}

	@Override
	public boolean readToken(
			byte token,
			WarningChain loginContext) throws SQLException {
		try {
			this.sspiData = null;
			this.attachDbFile = null;
			this.database = null;

			// Each call first clears sspiData, attachDbFile and database, so only values from the
			// token just read are left in them.
			switch (token) {
			case -83: {
				// login acknowledgement
				loginAcked = true;

				// Skips the leading short and byte. The server's TDS version is read big-endian
				// and replaces the connection's version, and the program name is skipped at two
				// bytes per character.
				super.stream.readUnsignedShort();
				super.stream.readUnsignedByte();
				super.connection.setTdsVersion(super.stream
						.readIntBE());

				// skip the program name (two bytes per character)
				super.stream.skip(super.stream.readUnsignedByte() << 1);
				super.connection
						.setBufferCode(super.stream.readByte());
				super.connection
						.setTdsSubCode(super.stream.readByte());
				super.connection.serverBuild = super.stream.readShortBE() & 0xFFFF;
				break;
			}

			case -82: {
				// feature extension acknowledgement
				super.connection.recorded = true;
				byte featureId;
				// Entries run until a feature id of -1. Each entry's first data byte is kept and
				// the rest is skipped, so the stream stays aligned whatever the length. A negative
				// length throws at once, because the entry's end is then unknown.
				while ((featureId = readFeatureId()) != -1) {
					int dataLength = super.stream.readInt();
					if (dataLength < 0) {
						String[] msgArgs = {getTokenName((byte) -82)};
						throw super.connection.errorFactory
								.createException(7004, msgArgs, "08006");
					}
					byte firstDataByte = 0;
					if (dataLength > 0) {
						firstDataByte = super.stream.readByte();
						super.stream.skip(dataLength - 1);
					}

					switch (featureId) {
					// Feature 2 is accepted only when Active Directory is in use, and then only
					// with empty data; otherwise an error is chained into pendingError.
					case 2:
						if (!super.connection.useActiveDirectory) {
							super.pendingError = super.connection.errorFactory
									.createException(super.pendingError, 1, 7032, "08001");
							break;
						}
						if (dataLength != 0) {
							String[] msgArgs = {getTokenName((byte) -82)};
							super.pendingError = super.connection.errorFactory
									.createException(super.pendingError, 1, 7004, msgArgs, "08006");
						}
						break;
					case 4: {
						// Only a first data byte of exactly 1 passes; a missing byte or any other
						// value chains error 7043. The connection's pending flag is set in both
						// cases.
						boolean unsupportedVersion = true;
						if (dataLength > 0) {
							byte version = firstDataByte;
							if (version > 0 && version <= 1) {
								unsupportedVersion = false;
							}
						}
						if (unsupportedVersion) {
							super.pendingError = super.connection.errorFactory
									.createException(super.pendingError, 1, 7043, "08001");
						}
						super.connection.pending = true;
						break;
					}
					default: {
						String[] msgArgs = {getTokenName((byte) -82)};
						super.pendingError = super.connection.errorFactory
								.createException(super.pendingError, 1, 7004, msgArgs, "08006");
						break;
					}
					}
				}
				break;
			}

			case -19: {
				// SSPI data
				int len = super.stream.readUnsignedShort();
				this.sspiData = new byte[len];
				super.stream.readBytes(this.sspiData, 0, len);
				break;
			}

			// Layout: a total length, an entry count, then data. Each entry holds a 1-byte id, a
			// 4-byte length and a 4-byte offset, both little-endian. Offsets count from the count
			// field, so 4 is subtracted to index the buffer, which starts after it.
			case -18: {
				int tempLength = super.stream.readInt();
				int infoCount = super.stream.readInt();
				// the data excludes the 4 byte count field
				int dataLength = tempLength - 4;
				boolean invalidReply = false;
				if (dataLength > 0) {
					byte[] dataBuffer = new byte[dataLength];
					super.stream.readBytes(dataBuffer, 0, dataLength);
					// each option is a 1 byte id followed by 4 byte length and 4 byte offset
					if (infoCount < 0 || infoCount > dataLength / 9) {
						invalidReply = true;
					}
					int minDataOffset = infoCount * 9;
					for (int k = 0; k < infoCount && !invalidReply; k++) {
						int pos = k * 9;
						byte infoId = dataBuffer[pos++];
						int infoLength = dataBuffer[pos++] & 0xFF
								| (dataBuffer[pos++] & 0xFF) << 8
								| (dataBuffer[pos++] & 0xFF) << 16
								| dataBuffer[pos++] << 24;
						int infoOffset = (dataBuffer[pos++] & 0xFF
								| (dataBuffer[pos++] & 0xFF) << 8
								| (dataBuffer[pos++] & 0xFF) << 16
								| dataBuffer[pos++] << 24) - 4;

						if (infoOffset < minDataOffset || infoOffset >= dataLength
								|| infoLength < 0 || infoLength > dataLength - infoOffset) {
							invalidReply = true;
							break;
						}

						byte[] infoBytes = new byte[infoLength];
						System.arraycopy(dataBuffer, infoOffset, infoBytes, 0, infoLength);
						String infoValue = new String(infoBytes, "UTF-16LE");

						// Id 1 fills database and id 2 fills attachDbFile. A blank value or any
						// other id marks the reply invalid, which chains error 7004 after the
						// loop.
						switch (infoId) {
						case 1:
							if (infoValue.trim().length() > 0) {
								this.database = infoValue;
								break;
							}
							invalidReply = true;
							break;
						case 2:
							if (infoValue.trim().length() > 0) {
								this.attachDbFile = infoValue;
								break;
							}
							invalidReply = true;
							break;
						default:
							invalidReply = true;
							break;
						}
					}
				} else {
					invalidReply = true;
				}
				if (invalidReply) {
					String[] msgArgs = {getTokenName((byte) -18)};
					super.pendingError = super.connection.errorFactory
							.createException(super.pendingError, 1, 7004,
									msgArgs, "08006");
				}
				break;
			}

			case -3: {
				// The row count is 8 bytes for TDS versions above 2 and 4 bytes otherwise. Only
				// the status matters here: bit 2 chains error 7002 into pendingError.
				int status = super.stream.readUnsignedShort();
				super.stream.readUnsignedShort();
				if (super.connection.getTdsVersion() > 2) {
					int rowCount = (int) super.stream.readLong();
				} else {
					super.stream.readInt();
				}
				if ((status & 2) != 0) {
					super.pendingError = super.connection.errorFactory
							.createException(super.pendingError, 1, 7002, "08001");
				}
				break;
			}

			default:
				// Pass unknown tokens on to the base class to read.
				super.readToken(token, loginContext);
				break;
			}

			// Every token handled here reports true. SQLExceptions pass through unchanged, and any
			// other exception is translated.
			return true;
		} catch (UtilException ee) {
			throw super.connection.errorFactory.translateException(ee);
		} catch (SQLException ee) {
			throw ee;
		} catch (Exception ee) {
			throw super.connection.errorFactory.translateException(ee);
		}
	}


	/**
	 * The id of the next FEATUREEXTACK entry; the terminator 0xFF reads as -1.
	 */
	private final byte readFeatureId() throws UtilException {
		return super.stream.readByte();
	}

	/**
	 * Expects exactly 12 hex characters, two per byte. For example, "0A1B2C3D4E5F" gives {0x0A,
	 * 0x1B, 0x2C, 0x3D, 0x4E, 0x5F}. Any other length, or a pair that does not parse as hex,
	 * leaves all six bytes zero.
	 */
	private final byte[] parseClientMac() {
		byte[] mac = new byte[macLength];
		boolean useDefault = true;

		if (clientMac.length() == (macLength << 1)) {
			try {
				int i;

				for (i = 0; i < macLength; i++) {
					int byteValue = Integer.parseInt(clientMac.substring(i << 1, (i << 1) + 2), 16);

					if (byteValue < 0) {
						break;
					}

					mac[i] = (byte) byteValue;
				}

				useDefault = false;
			} catch (Exception e) {
				useDefault = true;
			}
		}

		if (useDefault) {
			ByteUtils.fill(mac, 0);
		}

		return mac;
	}

}
