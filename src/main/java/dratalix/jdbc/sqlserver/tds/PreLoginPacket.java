package dratalix.jdbc.sqlserver.tds;

import java.sql.SQLException;

import dratalix.jdbc.sqlserver.PacketChannel;
import dratalix.jdbc.sqlserver.PacketStream;
import dratalix.jdbc.sqlserver.SQLServerImplConnection;
import dratalix.jdbc.sqlserver.SqlServerStatement;
import dratalix.sqlserverutil.UtilException;

public final class PreLoginPacket extends TdsTokenReader {
	private static String footprint = "$Revision: #3 $";

	boolean sent;

	/** requested session layer encryption */
	byte encryptionOption;

	/** server instance name */
	String instanceName;

	String clientProcessId;
	
	public int packetSize = 2;

	int fedAuthRequired = 0;

	/** client version sent in the prelogin request */
	private final static byte clientVersion[] = {(byte) 0x09,
			(byte) 0x00, (byte) 0x05, (byte) 0x77};

	public PreLoginPacket(
			TdsConnection connection,
			PacketStream packetStream,
			PacketChannel packetChannel,
			byte encryptionOption,
			String instanceName) throws SQLException {
		super(connection, packetStream, packetChannel, 18);
		this.encryptionOption = encryptionOption;
		sent = false;
		this.instanceName = instanceName;
		this.clientProcessId = "0";
	}

	/**
	 * Execute the prelogin handshake.
	 */
	@Override
	public void executeCommand(
			SqlServerStatement stmt) throws SQLException {
		try {
			// Write the prelogin packet to the server.
			beginRead();
			writePreLoginRequest();

			valueSink.flush();
			stream.resumeRead();

			readPreLoginResponse();
		} catch (UtilException ee) {
			throw super.connection.errorFactory.translateException(ee);
		}
	}

	/**
	 * Write the prelogin request.
	 */
	public void writePreLoginRequest() throws SQLException {
		int tokenFixedSize = 5;
		int versionSize = 6;

		// the instance name is sent null terminated
		int instanceNameLength = ((instanceName != null) ? instanceName.length() + 1
				: 0x1);

		// option table: one entry per option plus the terminator byte
		int offset = 0x1;

		// with Active Directory the fed auth option is sent as well
		boolean activeDirectory = super.connection.useActiveDirectory;
		// The version, encryption, instance and process id entries are always sent; fed auth makes
		// five.
		int tokenTypeCnt = activeDirectory ? 5 : 4;

		// Each table entry is 5 bytes: a 1 byte id and two 2 byte big endian fields. Four entries
		// give 1 + 20 = 21 as the version start.
		offset += (tokenTypeCnt * tokenFixedSize);

		// Version data starts right after the option table
		int ibVersionStart = offset;
		int ibVersionLength = versionSize;

		// Encryption
		int ibEncryptionStart = ibVersionStart + ibVersionLength;
		int ibEncryptionLength = 0x1;

		// Instance name follows the encryption flag
		int ibInstanceStart = ibEncryptionStart + ibEncryptionLength;

		int ibInstanceLength = instanceNameLength;

		// ProcId follows the instance name
		int ibProcIdStart2 = ibInstanceStart + ibInstanceLength;

		// ProcId Length is four bytes
		int ibProcIdLength2 = 0x4;

		// Fed auth flag follows the process id
		int ibFedAuthStart = ibProcIdStart2 + ibProcIdLength2;

		try {
			// Pack data to buffer
			synchronized (super.connection) {
				valueSink.packetType = 18;

				// Version
				valueSink.writeByte(0x00);
				valueSink.writeShortBigEndian(ibVersionStart);
				valueSink.writeShortBigEndian(ibVersionLength);

				// Write out the encryption option flag
				valueSink.writeByte(0x01);
				valueSink.writeShortBigEndian(ibEncryptionStart);
				valueSink.writeShortBigEndian(ibEncryptionLength);

				// Instance Name
				valueSink.writeByte(0x2);
				valueSink.writeShortBigEndian(ibInstanceStart);
				valueSink.writeShortBigEndian(ibInstanceLength);

				// ProcId (client process identifier)
				valueSink.writeByte(0x3);
				valueSink.writeShortBigEndian(ibProcIdStart2);
				valueSink.writeShortBigEndian(ibProcIdLength2);

				// request FedAuth
				if (activeDirectory) {
					valueSink.writeByte(0x6);
					valueSink.writeShortBigEndian(ibFedAuthStart);
					valueSink.writeShortBigEndian(1);
				}

				// terminator
				valueSink.writeByte(-1);

				// The first 0x4 bytes are the TDS version
				valueSink.writeBytes(clientVersion);
				// followed by the sub build
				valueSink.writeShortBigEndian(0);

				valueSink.writeByte((int) encryptionOption);

				if (instanceName != null) {
					// getBytes uses the platform charset, so the length above matches only while
					// each character is one byte.
					valueSink.writeBytes(instanceName.getBytes());
				}

				// instance name terminator
				valueSink.writeByte(0x0);

				// Write out the client process identifier
				try {
					// The process id starts as "0", so 0 is sent unless the field is changed.
					valueSink.writeIntBigEndian(Integer.decode(this.clientProcessId).intValue());
				} catch (NumberFormatException ex) {
					valueSink.writeIntBigEndian(0);
				}

				if (activeDirectory) {
					valueSink.writeByte(0x1);
				}
			}
		} catch (UtilException ee) {
			throw super.connection.errorFactory.translateException(ee);
		}
	}

	/**
	 * Read prelogin response tokens.
	 */
	public void readPreLoginResponse() throws SQLException {
		short versionLength = 0;
		short encryptionLength = 0;
		short instanceLength = 0;
		short threadidLength = 0;
		short marsLength = 0;
		short traceIdLength = 0;
		short fedAuthLength = 0;

		try {
			
			byte token = stream.readByte();
			// The table of entries ends at 0xFF; the option data follows in the order the entries
			// are read below.
			while (token != (byte) 0xFF) {
				// each option is an offset followed by a length
				switch (token) {
				case 0x00:
					stream.readShortBE();
					versionLength = stream.readShortBE();
					break;
				case 0x01:
					stream.readShortBE();
					encryptionLength = stream.readShortBE();
					break;
				case 0x02:
					stream.readShortBE();
					instanceLength = stream.readShortBE();
					break;
				case 0x03:
					stream.readShortBE();
					threadidLength = stream.readShortBE();
					break;
				case 0x04:
					stream.readShortBE();
					marsLength = stream.readShortBE();
					break;
				case 0x05:
					stream.readShortBE();
					traceIdLength = stream.readShortBE();
					break;
				case 0x06:
					stream.readShortBE();
					fedAuthLength = stream.readShortBE();
					break;
				
				default:
				}

				token = stream.readByte();
			}

			
			if (versionLength != 0) {
								
				// Compatibility mode 72 caps the version at the one for major 9.
				if (((SQLServerImplConnection) super.connection.connection.protocol).compatibilityMode == 72) {
					if (stream.readByte() >= 9) {
						super.connection.setTdsVersion(0x72090002);
					}

					// The first version byte is read already, so one less is skipped.
					stream.skipBytes(versionLength - 1);
				} else {

					byte tdsMajor = stream.readByte();

					if (tdsMajor >= 11) {
						super.connection.setTdsVersion(0x74000004);

					} else if (tdsMajor == 10) {
						super.connection.setTdsVersion(0x730B0003);
					} else if (tdsMajor == 9) {
						super.connection.setTdsVersion(0x72090002);
					}

					stream.skipBytes(versionLength - 1);
				}
			}

			if (encryptionLength != 0) {
				// The encryption byte of the reply is stored in packetSize.
				packetSize = stream.readUnsignedByte();
			}

			if (instanceLength != 0) {
				stream.skipBytes(instanceLength);
			}

			if (threadidLength != 0) {

				stream.skipBytes(threadidLength);
			}

			if (marsLength != 0) {
				stream.readUnsignedByte();
			}

			if (traceIdLength != 0) {
				stream.skipBytes(traceIdLength);
			}

			if (fedAuthLength != 0) {
				this.fedAuthRequired = stream.readUnsignedByte();
			}

		} catch (UtilException ee) {
			throw super.connection.errorFactory.translateException(ee);
		}
	}

}
