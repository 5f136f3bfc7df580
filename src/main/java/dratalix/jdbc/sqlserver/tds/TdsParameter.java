/*
 * Holds one request parameter: its name, its wire type code, its declared length and scale, and
 * its value, and writes all of them to a PacketChannel. A bind call fills the fields.
 * bindFromParameters and bindFromColumn run chooseTdsType, which maps a JDBC type code and value
 * to a wire type, a length and an index into SQL_TYPE_NAMES. When the connection's column
 * encryption setting is 1, computeDeclaredTypeFor then runs and may override that choice while
 * setting declaredType. writeValue sends the plain form. For encrypted parameters, getValueBytes
 * produces the plain bytes and sets valueLength, and writeBytesValue encrypts them and writes the
 * value, the plain-type metadata from writeTypeMetadata, and the key information.
 */
package dratalix.jdbc.sqlserver.tds;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.UUID;

import dratalix.jdbc.sqlserver.PacketChannel;
import dratalix.jdbc.sqlserver.SQLServerImplConnection;
import dratalix.jdbc.sqlserver.columnencryption.ColumnEncryptionUtil;
import dratalix.jdbc.sqlserver.columnencryption.CryptoColumnEntry;
import dratalix.jdbc.sqlserver.columnencryption.EncryptionMetadata;
import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.AbstractProtocol;
import dratalix.jdbc.sqlserverbase.ColumnInfo;
import dratalix.jdbc.sqlserverbase.DateTimeValue;
import dratalix.jdbc.sqlserverbase.ExceptionFactory;
import dratalix.jdbc.sqlserverbase.LimitedInputStream;
import dratalix.jdbc.sqlserverbase.LimitedReader;
import dratalix.jdbc.sqlserverbase.ParameterCollection;
import dratalix.jdbc.sqlserverbase.ParameterValue;
import dratalix.jdbc.sqlserverbase.TypeCodes;
import dratalix.jdbc.sqlserverbase.BaseData;
import dratalix.sqlserverutil.ByteStringCodec;
import dratalix.sqlserverutil.ByteUtils;
import dratalix.sqlserverutil.Check;
import dratalix.sqlserverutil.ConversionContext;
import dratalix.sqlserverutil.UtilException;

public final class TdsParameter {
	private static String footprint = "$Revision: #10 $";

	/**
	 * Upper limits written as the declared length of image, text and ntext values and used by
	 * writeLobValue and getValueBytes. maxLobLength is Integer.MAX_VALUE >> 1, which is
	 * 0x3FFFFFFF. Its low 16 bits are all ones, so the (short) casts in writeTypeMetadata send it
	 * as -1.
	 */
	public int maxImageLength = Integer.MAX_VALUE;
	private int maxTextLength = Integer.MAX_VALUE;
	private int maxNTextLength = Integer.MAX_VALUE;
	private int maxLobLength = (Integer.MAX_VALUE >> 1);

	private ExceptionFactory errorFactory;
	private int tdsVersion;

	protected String paramName;
	/**
	 * Wire type code that drives writeValue, writeLengthPrefix, getValueBytes and
	 * writeTypeMetadata. chooseTdsType sets it, and computeDeclaredTypeFor may replace it with 36,
	 * 58, 60 or 122 for encrypted values.
	 */
	protected byte tdsType;
	protected String sqlTypeName;
	protected ConversionContext charsetEncoder = null;

	private TdsConnection owner;

	/**
	 * Set by bindFromParameters only when an input value exists and is bound, so the choosers read
	 * the value only when it is true. When it is false, the type comes from output hints alone.
	 */
	protected boolean nullable;
	protected boolean output;
	protected boolean pendingReset;
	protected int index;

	/**
	 * Declared maximum length sent by writeLengthPrefix. The value 65535 marks the max form, which
	 * writeValue sends as a PLP body instead of a length-prefixed value.
	 */
	public int length;
	/**
	 * Byte or character length of the current value. It is -1 for a null in the length-prefixed
	 * string and binary forms, 0 for a null in fixed or temporal forms, and 17 for decimals.
	 */
	protected int actualLength;
	protected int maxPrecision;
	protected int scale;

	/**
	 * Storage object that is reused across binds by getOrCreateValue. The setters paired with each
	 * storage code show its use: 2 holds bytes, 10 a string, 13 a date-time, and 14, 15 and 18
	 * streams or a reader.
	 */
	public BaseData value;
	/**
	 * Must stay within 0..157, because bindFromParameters reads SQL_TYPE_NAMES[typeIndex]
	 * directly.
	 */
	private int typeIndex; // index into SQL_TYPE_NAMES.
	/**
	 * Length given by setDeclaredLength. bindFromParameters uses it in place of the bound value's
	 * length only when encryption is both on and forced but no encryption metadata is set yet.
	 */
	private int declaredLength;
	private int lastTypeIndex; // compared by hasTypeChanged().

	/**
	 * writeValue writes the name only when nameSet or hasName is true. bindFromColumn sets
	 * nameSet, and bindFromParameters sets hasName for named collections.
	 */
	public boolean nameSet;
	public boolean hasName;

	/**
	 * Type name hint for output and null parameters. Both choosers overwrite it with its
	 * upper-case form before comparing it.
	 */
	public String typeName;


	/**
	 * Layout the choosers rely on: decimal(28,s) is at 14+s, decimal(38,s) at 43+s, numeric(28,s)
	 * at 82+s and numeric(38,s) at 111+s. The max, xml and newer temporal types follow from 150 to
	 * 157.
	 */
	static final String[] SQL_TYPE_NAMES = {
		/*  0 */    "bit",
		/*  1 */    "tinyint",
		/*  2 */    "smallint",
		/*  3 */    "int",
		/*  4 */    "bigint",
		/*  5 */    "datetime",
		/*  6 */    "varchar(8000)",
		/*  7 */    "nvarchar(4000)",
		/*  8 */    "text",
		/*  9 */    "ntext",
		/* 10 */    "varbinary(8000)",
		/* 11 */    "image",
		/* 12 */    "real",
		/* 13 */    "float",
		/* 14 */    "decimal(28,0)",
		/* 15 */    "decimal(28,1)",
		/* 16 */    "decimal(28,2)",
		/* 17 */    "decimal(28,3)",
		/* 18 */    "decimal(28,4)",
		/* 19 */    "decimal(28,5)",
		/* 20 */    "decimal(28,6)",
		/* 21 */    "decimal(28,7)",
		/* 22 */    "decimal(28,8)",
		/* 23 */    "decimal(28,9)",
		/* 24 */    "decimal(28,10)",
		/* 25 */    "decimal(28,11)",
		/* 26 */    "decimal(28,12)",
		/* 27 */    "decimal(28,13)",
		/* 28 */    "decimal(28,14)",
		/* 29 */    "decimal(28,15)",
		/* 30 */    "decimal(28,16)",
		/* 31 */    "decimal(28,17)",
		/* 32 */    "decimal(28,18)",
		/* 33 */    "decimal(28,19)",
		/* 34 */    "decimal(28,20)",
		/* 35 */    "decimal(28,21)",
		/* 36 */    "decimal(28,22)",
		/* 37 */    "decimal(28,23)",
		/* 38 */    "decimal(28,24)",
		/* 39 */    "decimal(28,25)",
		/* 40 */    "decimal(28,26)",
		/* 41 */    "decimal(28,27)",
		/* 42 */    "decimal(28,28)",
		/* 43 */    "decimal(38,0)",
		/* 44 */    "decimal(38,1)",
		/* 45 */    "decimal(38,2)",
		/* 46 */    "decimal(38,3)",
		/* 47 */    "decimal(38,4)",
		/* 48 */    "decimal(38,5)",
		/* 49 */    "decimal(38,6)",
		/* 50 */    "decimal(38,7)",
		/* 51 */    "decimal(38,8)",
		/* 52 */    "decimal(38,9)",
		/* 53 */    "decimal(38,10)",
		/* 54 */    "decimal(38,11)",
		/* 55 */    "decimal(38,12)",
		/* 56 */    "decimal(38,13)",
		/* 57 */    "decimal(38,14)",
		/* 58 */    "decimal(38,15)",
		/* 59 */    "decimal(38,16)",
		/* 60 */    "decimal(38,17)",
		/* 61 */    "decimal(38,18)",
		/* 62 */    "decimal(38,19)",
		/* 63 */    "decimal(38,20)",
		/* 64 */    "decimal(38,21)",
		/* 65 */    "decimal(38,22)",
		/* 66 */    "decimal(38,23)",
		/* 67 */    "decimal(38,24)",
		/* 68 */    "decimal(38,25)",
		/* 69 */    "decimal(38,26)",
		/* 70 */    "decimal(38,27)",
		/* 71 */    "decimal(38,28)",
		/* 72 */    "decimal(38,29)",
		/* 73 */    "decimal(38,30)",
		/* 74 */    "decimal(38,31)",
		/* 75 */    "decimal(38,32)",
		/* 76 */    "decimal(38,33)",
		/* 77 */    "decimal(38,34)",
		/* 78 */    "decimal(38,35)",
		/* 79 */    "decimal(38,36)",
		/* 80 */    "decimal(38,37)",
		/* 81 */    "decimal(38,38)",
		/* 82 */    "numeric(28,0)",
		/* 83 */    "numeric(28,1)",
		/* 84 */    "numeric(28,2)",
		/* 85 */    "numeric(28,3)",
		/* 86 */    "numeric(28,4)",
		/* 87 */    "numeric(28,5)",
		/* 88 */    "numeric(28,6)",
		/* 89 */    "numeric(28,7)",
		/* 90 */    "numeric(28,8)",
		/* 91 */    "numeric(28,9)",
		/* 92 */    "numeric(28,10)",
		/* 93 */    "numeric(28,11)",
		/* 94 */    "numeric(28,12)",
		/* 95 */    "numeric(28,13)",
		/* 96 */    "numeric(28,14)",
		/* 97 */    "numeric(28,15)",
		/* 98 */    "numeric(28,16)",
		/* 99 */    "numeric(28,17)",
		/*100 */    "numeric(28,18)",
		/*101 */    "numeric(28,19)",
		/*102 */    "numeric(28,20)",
		/*103 */    "numeric(28,21)",
		/*104 */    "numeric(28,22)",
		/*105 */    "numeric(28,23)",
		/*106 */    "numeric(28,24)",
		/*107 */    "numeric(28,25)",
		/*108 */    "numeric(28,26)",
		/*109 */    "numeric(28,27)",
		/*110 */    "numeric(28,28)",
		/*111 */    "numeric(38,0)",
		/*112 */    "numeric(38,1)",
		/*113 */    "numeric(38,2)",
		/*114 */    "numeric(38,3)",
		/*115 */    "numeric(38,4)",
		/*116 */    "numeric(38,5)",
		/*117 */    "numeric(38,6)",
		/*118 */    "numeric(38,7)",
		/*119 */    "numeric(38,8)",
		/*120 */    "numeric(38,9)",
		/*121 */    "numeric(38,10)",
		/*122 */    "numeric(38,11)",
		/*123 */    "numeric(38,12)",
		/*124 */    "numeric(38,13)",
		/*125 */    "numeric(38,14)",
		/*126 */    "numeric(38,15)",
		/*127 */    "numeric(38,16)",
		/*128 */    "numeric(38,17)",
		/*129 */    "numeric(38,18)",
		/*130 */    "numeric(38,19)",
		/*131 */    "numeric(38,20)",
		/*132 */    "numeric(38,21)",
		/*133 */    "numeric(38,22)",
		/*134 */    "numeric(38,23)",
		/*135 */    "numeric(38,24)",
		/*136 */    "numeric(38,25)",
		/*137 */    "numeric(38,26)",
		/*138 */    "numeric(38,27)",
		/*139 */    "numeric(38,28)",
		/*140 */    "numeric(38,29)",
		/*141 */    "numeric(38,30)",
		/*142 */    "numeric(38,31)",
		/*143 */    "numeric(38,32)",
		/*144 */    "numeric(38,33)",
		/*145 */    "numeric(38,34)",
		/*146 */    "numeric(38,35)",
		/*147 */    "numeric(38,36)",
		/*148 */    "numeric(38,37)",
		/*149 */    "numeric(38,38)",
		/*150 */    "varbinary(max)",
		/*151 */    "varchar(max)",
		/*152*/     "nvarchar(max)",
		/*153*/     "xml",
		/*154*/     "date",
		/*155*/     "time",
		/*156*/     "datetime2",
		/*157*/     "datetimeoffset"
	};

	// Default parameter names.
	static final String[] PARAM_NAMES = { "@P1", "@P2", "@P3", "@P4", "@P5", "@P6", "@P7", "@P8", "@P9", "@P10", "@P11", "@P12", "@P13", "@P14", "@P15", "@P16", "@P17", "@P18", "@P19", "@P20" };

	/**
	 * formatDecimal clears and refills this builder on each call, so its contents do not outlive
	 * that call.
	 */
	StringBuilder builder; // reference the one in SQLServerImplConnection.

	// JDBC type last passed to computeDeclaredTypeFor().
	private int jdbcType;

	/**
	 * Plain value length set by getValueBytes and read by writeTypeMetadata, so getValueBytes has
	 * to run before writeBytesValue.
	 */
	private int valueLength;
	/**
	 * Scale written into DECIMAL, TIME, DATETIME2 and DATETIMEOFFSET declarations and into the
	 * encrypted type metadata. Decimal binding in chooseTdsType sets it to the resolved scale.
	 */
	private int fractionalScale;
	/**
	 * A value of 0 means no precision was given. computeDeclaredTypeFor then uses 18 for decimals,
	 * and 8000 or MAX for string and binary declarations.
	 */
	private int precision;

	/**
	 * Stays null until computeDeclaredTypeFor runs. That only happens when the connection's column
	 * encryption setting is 1.
	 */
	private String declaredType = null;

	private EncryptionMetadata encryptionInfo;
	private boolean encrypted;
	private boolean encryptionForced;


	/**
	 * Caches the owner's TDS version once for the type choices. writeValue still asks the owner
	 * again before it writes collation bytes. The shared builder comes from the connection's
	 * protocol object.
	 */
	public TdsParameter(TdsConnection owner, int maxPrecision) {
		this.owner = owner;
		tdsVersion = this.owner.getTdsVersion();

		this.maxPrecision = maxPrecision;
		errorFactory = this.owner.errorFactory;
		pendingReset = false;
		index = -1;
		builder = ((SQLServerImplConnection)this.owner.connection.protocol).sharedBuilder;
	}


	/**
	 * Sets the wire fields directly without running chooseTdsType. typeIndex and lastTypeIndex are
	 * left unchanged.
	 */
	public final void bindStringValue(byte tdsType, boolean nullable, boolean output, int length, int actualLength, int scale, String va) throws SQLException {
		this.tdsType = tdsType;
		this.nullable = nullable;
		this.output = output;
		this.length = length;
		this.actualLength = actualLength;
		this.scale = scale;

		// For type code 38 the value gets int storage, and only a null string marks it null. Any
		// other type code stores the string itself.
		if (tdsType == 38) {
			value = getOrCreateValue(4);
			if (va == null) {
				value.setNull(4);
			}
		} else {
			value = getOrCreateValue(10);
			value.setString(va);
		}

		// Clearing the name fields keeps a name from an earlier bind from being written for this
		// one.
		sqlTypeName = null;
		paramName = null;
		nameSet = false;
	}


	/**
	 * Same direct binding as bindStringValue, for an int held in int storage.
	 */
	public final void bindIntValue(byte tdsType, boolean nullable, boolean output, int length, int actualLength, int scale, int va) throws SQLException {
		this.tdsType = tdsType;
		this.nullable = nullable;
		this.output = output;
		this.length = length;
		this.actualLength = actualLength;
		this.scale = scale;

		value = getOrCreateValue(4);
		value.setInt(va);

		sqlTypeName = null;
		paramName = null;
		nameSet = false;
	}


	/**
	 * Resolves the parameter's name, its direction and its value from the collection, then lets
	 * the choosers fill the type fields and builds sqlTypeName. parameterIndex is 1-based.
	 */
	public final void bindFromParameters(int parameterIndex, ParameterCollection paramCollection, boolean unicode, int queryStyle, int charType) throws SQLException {
		ParameterValue par = paramCollection.getInput(parameterIndex);
		ParameterValue po = paramCollection.getOutput(parameterIndex);

		// nullable here means "an input value is bound". It gates every read of par and of its
		// value below.
		nullable = par != null && par.isBound();
		output = (po != null);

		int sqlType;

		// When the parameter has an output side, the output's JDBC type wins over the input's.
		if (output) {
			sqlType = po.sqlType;
		} else {
			sqlType = par.sqlType;
		}

		int declaredLength = 0;

		if (nullable) {
			declaredLength = par.declaredLength;

			// With encryption forced but no metadata yet, the length from setDeclaredLength
			// replaces the bound value's length.
			if (encrypted && encryptionForced && getEncryptionInfo() == null) {
				declaredLength = this.declaredLength;
			}

			charsetEncoder = par.source;
		}

		// In state 1 the collection carries user-given names. Otherwise names are positional.
		if (paramCollection.state == 1) {
			hasName = true;

			if (output) {
				paramName = po.name;
			} else {
				paramName = par.name;
			}

			// Add a missing '@' sign if the first character is not a '@'
			if (paramName != null && paramName.length() > 1 && paramName.charAt(0) != '@') {
				// The length > 1 test leaves a one-character name without the '@' prefix.
				paramName = '@' + paramName;
			}
		} else {
			hasName = false;

			// Positions 1 to 20 reuse the constant names, for example position 3 gives "@P3".
			// Higher positions are built, for example 21 gives "@P21". A position of 0 or less
			// would index before the array.
			if (parameterIndex > PARAM_NAMES.length) {
				StringBuilder sb = new StringBuilder("@P");
				sb.append(parameterIndex);
				paramName = sb.toString();
			} else {
				paramName = PARAM_NAMES[parameterIndex - 1];
			}
		}

		BaseData va;

		if (par == null) {
			va = null;
		} else {
			va = par.getValue();
		}

		// Only outputs pass their own scale; inputs pass 0. chooseTdsType has to run first,
		// because computeDeclaredTypeFor reads and may replace the type, the length and the value
		// it set.
		chooseTdsType(sqlType, declaredLength, nullable, va, output, output ? po.scale : 0, unicode, queryStyle, charType, true);

		if (((SQLServerImplConnection)owner.connection.protocol).columnEncryptionSetting == 1) {
			computeDeclaredTypeFor(sqlType, declaredLength, nullable, va, output, output ? po.scale : 0, unicode, queryStyle, charType, true);
		}

		// Read only after both choosers have run, since either may change typeIndex. For example,
		// typeIndex 3 on an output gives "int OUTPUT".
		sqlTypeName = SQL_TYPE_NAMES[typeIndex];

		if (output) {
			sqlTypeName += " OUTPUT";
		}

		nameSet = false;
	}


	//
	// Binds a column value as a named parameter.
	//
	public final void bindFromColumn(ColumnInfo ti, BaseData va) throws SQLException {
		// Treats the column value as bound input, sends strings as Unicode, and passes no declared
		// length or scale.
		chooseTdsType(ti.getSqlTypeCode(), 0, true, va, false, 0, true, 0, 0, false);

		if (((SQLServerImplConnection)owner.connection.protocol).columnEncryptionSetting == 1) {
			computeDeclaredTypeFor(ti.getSqlTypeCode(), 0, true, va, false, 0, true, 0, 0, false);
		}

		// nameSet makes writeValue send this "@"-prefixed column name.
		paramName = "@" + ti.name;
		nameSet = true;
	}


	//
	// Chooses the TDS type, the length and the stored value for the given JDBC type and value.
	//
	private final void chooseTdsType(
			int sqlType, int declaredLength, boolean nullable, BaseData va, boolean output, int scale, boolean unicode, int queryStyle, int charType, boolean determineType
	) throws SQLException {
		SQLServerImplConnection conn = (SQLServerImplConnection)owner.connection.protocol;
		// A missing value and a value flagged null are handled the same way below.
		boolean valueIsNull = va == null || va.isNull();

		switch (sqlType) {
		// These JDBC codes force Unicode and then share the character handling below.
		case -16:
		case -15:
		case -9:
		case 2011:
			unicode = true;
			// fall through
		case -1:
		case 1:
		case 12:
		case 2005:
		case 2009: {
			// The xml form, typeIndex 153, needs TDS version 3 or more and a buffer code of 9 or
			// more. Otherwise code 2009 goes through the plain character handling.
			if (sqlType == 2009 && owner.getTdsVersion() >= 3 && owner.getBufferCode() >= 9) {
				tdsType = -15;
				typeIndex = 153;

				// Streams and readers keep their storage kind. Any other value becomes a string,
				// and no value gives a null string with actualLength 0.
				if (nullable && !valueIsNull) {
					switch (va.getType()) {
					case 14:
						value = getOrCreateValue(14);
						value.setBinaryStream(va.getBinaryStream(-1, owner.connection, errorFactory));
						break;
					case 15:
						value = getOrCreateValue(15);
						value.setAsciiStream(va.getAsciiStream(-1, owner.connection, errorFactory));
						break;
					case 18:
						value = getOrCreateValue(18);
						value.setCharacterStream(va.getCharacterStream(-1, owner.connection, errorFactory));
						break;
					default:
						value = getOrCreateValue(10);
						value.setString(va.getString(-1, errorFactory));
						break;
					}
					break;
				}

				value = getOrCreateValue(10);
				value.setNull(10);
				actualLength = 0;
				break;
			}

			// Output parameters first pick a type from the hint, and only for query styles 1, 2
			// and 5.
			if (output) {
				boolean typeChosen = false;

				if (typeName != null && (queryStyle == 1 || queryStyle == 2 || queryStyle == 5)) {
					typeName = typeName.toUpperCase();

					if (typeName.equals("XML")) {
						typeIndex = 153;
						tdsType = -15;
						declaredLength = -15;
						typeChosen = true;
					} else if (typeName.equals("DATE")) {
						typeIndex = 154;
						tdsType = 40;
						declaredLength = 40;
						actualLength = 0;
						this.scale = 7;
						typeChosen = true;
					} else if (typeName.equals("TIME")) {
						typeIndex = 155;
						tdsType = 41;
						declaredLength = 41;
						actualLength = 0;
						this.scale = 7;
						typeChosen = true;
					} else if (typeName.equals("DATETIME2")) {
						typeIndex = 156;
						tdsType = 42;
						declaredLength = 42;
						actualLength = 0;
						this.scale = 7;
						typeChosen = true;
					} else if (!typeName.equals("DATETIME") && !typeName.equals("SMALLDATETIME")) {
						if (typeName.equals("VARCHAR") || typeName.equals("CHAR") || typeName.equals("VARCHAR(MAX)")) {
							if (length == 65535) {
								typeIndex = 151;
								tdsType = -89;
								declaredLength = -89;
							} else {
								typeIndex = 6;
								tdsType = -89;
								declaredLength = -89;
							}
							typeChosen = true;
						}
					} else {
						typeIndex = 5;
						tdsType = 111;
						declaredLength = 111;
						actualLength = 0;
						length = 8;
						typeChosen = true;
					}
				} else if (sqlType == -1 || sqlType == -16) {
					if (owner.getBufferCode() > 8 && !conn.useLegacyLongTypes()) {
						length = 65535;
					}
				}

				// With no input value, charType 1 picks varchar and anything else nvarchar. The
				// length decides between the 8000-length form and the max form, and actualLength
				// -1 marks the value null.
				if (!typeChosen && !nullable) {
					if (length == 65535) {
						if (charType == 1) {
							typeIndex = 151;
							tdsType = -89;
						} else {
							typeIndex = 152;
							tdsType = -25;
						}
					} else {
						if (charType == 1) {
							typeIndex = 6;
							tdsType = -89;
						} else {
							typeIndex = 7;
							tdsType = -25;
						}
						length = 8000;
					}
					actualLength = -1;
				}
			}

			if (nullable && !valueIsNull) {
				valueSwitch: switch (va.getType()) {
				case 14:
				case 16:
				case 17: {
					// These storage kinds are not expected for character types, and Check.verify
					// is called with false for them.
					Check.verify("Unexpected input stream.", false);
					break;
				}
				case 15: {
					value = getOrCreateValue(15);
					value.setAsciiStream(va.getBinaryStream());
					// getStreamLength casts the stream to LimitedInputStream, so an ascii stream
					// arriving here has to be one.
					actualLength = getStreamLength(va.getBinaryStream());

					// The declared length selects the type family. An existing length of 65535
					// keeps the max form, and anything else falls back to the 8000-length form.
					switch (declaredLength) {
					case -89:
					case 39:
					case 47: {
						if (length == 65535) {
							typeIndex = 151;
							tdsType = -89;
							break;
						}
						typeIndex = 6;
						length = 8000;
						tdsType = -89;
						break;
					}
					case -25:
					case -17: {
						if (length == 65535) {
							typeIndex = 152;
							tdsType = -25;
							break;
						}
						typeIndex = 7;
						length = 8000;
						tdsType = -25;
						break;
					}
					case 35: {
						typeIndex = 8;
						length = maxTextLength;
						tdsType = 35;
						break;
					}
					case 99: {
						typeIndex = 9;
						length = maxNTextLength;
						tdsType = 99;
						break;
					}
					default: {
						// Without a declared family, an ascii stream longer than 8000 bytes goes
						// to text before TDS 3 and to varchar(max) from TDS 3 on.
						if (actualLength > 8000) {
							if (tdsVersion < 3) {
								typeIndex = 8;
								length = maxTextLength;
								tdsType = 35;
								break;
							}
							typeIndex = 151;
							length = 65535;
							tdsType = -89;
							break;
						}
						typeIndex = 6;
						length = 8000;
						tdsType = -89;
						break;
					}
					}
					break;
				}
				case 18: {
					value = getOrCreateValue(18);
					value.setCharacterStream(va.getCharacterStream());
					// As with streams, the reader has to be a LimitedReader for getReaderLength to
					// work.
					actualLength = getReaderLength(va.getCharacterStream());

					switch (declaredLength) {
					case -89:
					case 39:
					case 47: {
						if (length == 65535) {
							typeIndex = 151;
							tdsType = -89;
							break;
						}
						typeIndex = 6;
						length = 8000;
						tdsType = -89;
						break;
					}
					case -25:
					case -17: {
						if (length == 65535) {
							typeIndex = 152;
							tdsType = -25;
							break;
						}
						typeIndex = 7;
						length = 8000;
						tdsType = -25;
						break;
					}
					case 35: {
						typeIndex = 8;
						length = maxTextLength;
						tdsType = 35;
						break;
					}
					case 99: {
						typeIndex = 9;
						length = maxNTextLength;
						tdsType = 99;
						break;
					}
					default: {
						// Readers are measured in characters, so their threshold is 4000 rather
						// than 8000 and the default family is nvarchar.
						if (actualLength > 4000) {
							if (tdsVersion < 3) {
								typeIndex = 9;
								length = maxNTextLength;
								tdsType = 99;
								break;
							}
							typeIndex = 152;
							length = 65535;
							tdsType = -25;
							break;
						}
						typeIndex = 7;
						length = 8000;
						tdsType = -25;
						break;
					}
					}
					break;
				}
				case 20: {
					Clob clob = va.getClob();
					long clobLength = clob.length();
					if (clobLength > maxLobLength) {
					}
					// The clob length is narrowed to int. The reader is wrapped in a LimitedReader
					// with that length so writeValue can read its size later.
					actualLength = (int)clobLength;
					value = getOrCreateValue(18);
					value.setCharacterStream(new LimitedReader(clob.getCharacterStream(), clobLength, owner.connection, errorFactory));

					switch (declaredLength) {
					case -89:
					case 39:
					case 47: {
						if (length == 65535) {
							typeIndex = 151;
							tdsType = -89;
							break;
						}
						typeIndex = 6;
						length = 8000;
						tdsType = -89;
						break;
					}
					case -25:
					case -17: {
						if (length == 65535) {
							typeIndex = 152;
							tdsType = -25;
							break;
						}
						typeIndex = 7;
						length = 8000;
						tdsType = -25;
						break;
					}
					case 35: {
						typeIndex = 8;
						length = maxTextLength;
						tdsType = 35;
						break;
					}
					case 99: {
						typeIndex = 9;
						length = maxNTextLength;
						tdsType = 99;
						break;
					}
					default: {
						// Without a declared family, a clob is always sent in the large Unicode
						// form (ntext or nvarchar(max)), whatever its size.
						if (tdsVersion < 3) {
							typeIndex = 9;
							tdsType = 99;
							length = maxNTextLength;
							break;
						}
						typeIndex = 152;
						tdsType = -25;
						length = 65535;
						break;
					}
					}
					break;
				}
				default: {
					String str;
					// BigDecimals go through formatDecimal so the string never holds an exponent.
					if (va.getType() == 8) {
						str = formatDecimal((BigDecimal)va.getObject());
					} else {
						str = va.getString(-1, errorFactory);
					}

					value = getOrCreateValue(10);
					value.setString(str);
					actualLength = str.length();

					// Each labeled break ends the handling of the value. Unknown declared lengths,
					// and temporal conversions that fail, fall through to the Unicode and encoding
					// logic below.
					switch (declaredLength) {
					case -89:
					case 39:
					case 47: {
						if (length == 65535) {
							typeIndex = 151;
							tdsType = -89;
							break valueSwitch;
						}
						typeIndex = 6;
						length = 8000;
						tdsType = -89;
						break valueSwitch;
					}
					case -25:
					case -17: {
						if (length == 65535) {
							typeIndex = 152;
							tdsType = -25;
							break valueSwitch;
						}
						typeIndex = 7;
						length = 8000;
						tdsType = -25;
						break valueSwitch;
					}
					case 35: {
						typeIndex = 8;
						length = maxTextLength;
						tdsType = 35;
						break valueSwitch;
					}
					case 40:
					case 41:
					case 42:
					case 43:
					case 111: {
						try {
							// datetime2 takes 3 bytes plus the scale's time length, time takes the
							// time length alone, date takes 3 bytes, and datetimeoffset takes 5
							// bytes plus the time length. datetime is fixed at 8 bytes.
							if (declaredLength == 42) {
								DateTimeValue dtv = va.getDateTimeValue(sqlType, errorFactory);
								value = getOrCreateValue(13);
								value.setDateTime(dtv);
								this.scale = TemporalCodec.scaleOf(dtv);
								actualLength = 3 + TemporalCodec.SCALE_LENGTHS[this.scale];
								typeIndex = 156;
								tdsType = 42;
								break valueSwitch;
							}

							if (declaredLength == 41) {
								DateTimeValue dtv = va.getDateTimeValue(sqlType, errorFactory);
								value = getOrCreateValue(13);
								value.setDateTime(dtv);
								this.scale = TemporalCodec.scaleOf(dtv);
								actualLength = TemporalCodec.SCALE_LENGTHS[this.scale];
								typeIndex = 155;
								tdsType = 41;
								break valueSwitch;
							}

							if (declaredLength == 40) {
								DateTimeValue dtv = va.getDateTimeValue(sqlType, errorFactory);
								value = getOrCreateValue(13);
								value.setDateTime(dtv);
								actualLength = 3;
								typeIndex = 154;
								tdsType = 40;
								break valueSwitch;
							}

							// For datetimeoffset the value stays in string storage. Its scale is
							// parsed from the text, and writeValue encodes it from that string.
							if (declaredLength == 43) {
								this.scale = TemporalCodec.parseScale(va.getStringValue());
								actualLength = 5 + TemporalCodec.SCALE_LENGTHS[this.scale];
								typeIndex = 157;
								tdsType = 43;
								break valueSwitch;
							}

							DateTimeValue dtv = va.getDateTimeValue(sqlType, errorFactory);
							value = getOrCreateValue(13);
							value.setDateTime(dtv);
							actualLength = 8;
							length = 8;
							typeIndex = 5;
							tdsType = 111;
							break valueSwitch;
						} catch (Exception e) {
							break;
						}
					}
					case 99: {
						typeIndex = 9;
						length = maxNTextLength;
						tdsType = 99;
						break valueSwitch;
					}
					default: {
						break;
					}
					}

					// Unicode strings are sized in characters: above 4000 they become ntext before
					// TDS 3 and nvarchar(max) from TDS 3 on, and otherwise nvarchar(4000).
					if (unicode) {
						if (actualLength > 4000) {
							if (tdsVersion < 3) {
								typeIndex = 9;
								length = maxNTextLength;
								tdsType = 99;
								break;
							}
							typeIndex = 152;
							tdsType = -25;
							length = 65535;
							break;
						}
						typeIndex = 7;
						length = 8000;
						tdsType = -25;
						break;
					}

					// Convert short strings to bytes in the target character set.
					try {
						// Only strings of 1 to 8000 characters are encoded here, with the
						// parameter's own encoder first and the connection charset second.
						// afterwards actualLength counts bytes, so a multi-byte result above 8000
						// moves to the large form below. If encoding fails, the string stays in
						// place.
						if (actualLength > 0 && actualLength <= 8000) {
							byte[] bytes;
							if (charsetEncoder != null) {
								bytes = charsetEncoder.encode(value.getStringValue());
							} else {
								bytes = this.owner.currentCharset.encode(value.getStringValue());
							}
							actualLength = bytes.length;
							value = getOrCreateValue(2);
							value.setBytes(bytes);
						}
					} catch (UtilException e) {
					}

					if (actualLength > 8000) {
						if (tdsVersion < 3) {
							typeIndex = 8;
							length = maxTextLength;
							tdsType = 35;
							break;
						}
						typeIndex = 151;
						tdsType = -89;
						length = 65535;
						break;
					}
					typeIndex = 6;
					length = 8000;
					tdsType = -89;
					break;
				}
				}
			} else if (nullable && valueIsNull) {
				value = getOrCreateValue(10);
				value.setNull(10);
				actualLength = -1;

				if (unicode) {
					if (length == 65535) {
						typeIndex = 152;
						tdsType = -25;
					} else {
						typeIndex = 7;
						tdsType = -25;
						length = 8000;
					}
				} else if (length == 65535) {
					typeIndex = 151;
					tdsType = -89;
				} else {
					typeIndex = 6;
					tdsType = -89;
					length = 8000;
				}
			} else {
				value = getOrCreateValue(10);
				value.setNull(10);
			}
			break;
		}
		// Bit values use type 104 with length 1. A null gives actualLength 0.
		case -7:
		case 16: {
			value = getOrCreateValue(9);

			if (nullable && !valueIsNull) {
				value.setBoolean(va.getBoolean(errorFactory));
				actualLength = 1;
			} else {
				value.setNull(9);
				actualLength = 0;
			}

			typeIndex = 0;
			length = 1;
			tdsType = 104;
			break;
		}
		case -6: {
			value = getOrCreateValue(3);

			if (nullable && !valueIsNull) {
				short siva = va.getShort(errorFactory);

				// Values outside 0..255 are rejected with error 6024, for example 300 or -1.
				if (siva < 0 || siva > 255) {
					throw errorFactory.createException(6024);
				}

				value.setShort(siva);
				actualLength = 1;
			} else {
				value.setNull(3);
				actualLength = 0;
			}

			typeIndex = 1;
			length = 1;
			tdsType = 38;
			break;
		}
		case -5: {
			// Before TDS 2 a bigint is sent as varchar text. For example, 123456789 becomes
			// "123456789" with actualLength 9.
			if (tdsVersion < 2) {
				value = getOrCreateValue(10);
				if (nullable && !valueIsNull) {
					String str = String.valueOf(va.getLong(errorFactory));
					value.setString(str);
					actualLength = str.length();
				} else {
					value.setNull(10);
					actualLength = -1;
				}

				typeIndex = 6;
				length = 8000;
				tdsType = -89;
				break;
			}

			value = getOrCreateValue(5);

			if (nullable && !valueIsNull) {
				value.setLong(va.getLong(errorFactory));
				actualLength = 8;
			} else {
				value.setNull(5);
				actualLength = 0;
			}
			typeIndex = 4;
			tdsType = 38;
			length = 8;
			break;
		}
		case -4:
		case -3:
		case -2:
		case 2004: {
			boolean typeChosen = false;

			// typeChosen is set only for a VARBINARY(MAX) hint. An output without that hint starts
			// at varbinary(8000) and may still be enlarged by the bound value.
			if (output) {
				if (typeName != null && typeName.toUpperCase().equals("VARBINARY(MAX)") && (queryStyle == 1 || queryStyle == 2 || queryStyle == 5)) {
					typeIndex = 150;
					tdsType = -91;
					length = 65535;
					typeChosen = true;
				} else {
					typeIndex = 10;
					tdsType = -91;
					length = 8000;
				}

				actualLength = -1;
			}

			if (nullable && !valueIsNull) {
				switch (va.getType()) {
				case 14:
				case 15: {
					if (va.getType() == 14) {
						value = getOrCreateValue(14);
						// getObject is cast to LimitedInputStream, so stream values have to come
						// wrapped with their length.
						value.setBinaryStream((LimitedInputStream)va.getObject());
					} else {
						value = getOrCreateValue(15);
						value.setAsciiStream((LimitedInputStream)va.getObject());
					}

					if (!typeChosen) {
						actualLength = (int)((LimitedInputStream)va.getObject()).getLength();
						// Binary longer than 8000 bytes becomes image before TDS 3 and
						// varbinary(max) from TDS 3 on. For example, 9000 bytes on TDS 3 gives
						// length 65535.
						if (actualLength > 8000) {
							if (tdsVersion < 3) {
								typeIndex = 11;
								tdsType = 34;
								length = maxImageLength;
							} else {
								typeIndex = 150;
								tdsType = -91;
								length = 65535;
							}
						} else {
							typeIndex = 10;
							tdsType = -91;
							length = 8000;
						}
					}
					break;
				}
				case 16:
				case 17: {
					Check.verify("Unexpected input stream.", false);
					break;
				}
				case 18: {
					Check.verify("Unexpected input stream.", false);
					break;
				}
				case 19: {
					Blob blob = va.getBlob((BaseConnection)null, (ExceptionFactory)null);
					long blobLength = blob.length();
					if (blobLength > maxImageLength) {
					}
					actualLength = (int)blobLength;
					value = getOrCreateValue(14);
					// With its length, as getStreamLength reads it; a Blob from outside the driver
					// gives a plain stream.
					value.setBinaryStream(new LimitedInputStream(blob.getBinaryStream(), blobLength, owner.connection, errorFactory));

					// A blob always takes the large binary form, whatever its length, unless the
					// output hint already chose one.
					if (!typeChosen) {
						if (tdsVersion < 3) {
							typeIndex = 11;
							tdsType = 34;
							length = maxImageLength;
						} else {
							typeIndex = 150;
							tdsType = -91;
							length = 65535;
						}
					}
					break;
				}
				default: {
					byte[] buffer = va.getBytes(-1, errorFactory);
					value = getOrCreateValue(2);
					value.setBytes(buffer);
					actualLength = buffer.length;

					if (!typeChosen) {
						if (actualLength > 8000) {
							if (tdsVersion < 3) {
								typeIndex = 11;
								tdsType = 34;
								length = maxImageLength;
							} else {
								typeIndex = 150;
								tdsType = -91;
								length = 65535;
							}
						} else {
							typeIndex = 10;
							tdsType = -91;
							length = 8000;
						}
					}
					break;
				}
				}
				break;
			}

			if (nullable && valueIsNull) {
				value = getOrCreateValue(2);
				value.setNull(2);

				if (!typeChosen) {
					typeIndex = 10;
					tdsType = -91;
					length = 8000;
					actualLength = -1;
				}
				break;
			}

			// Output-only binary keeps the type chosen above and gets a null byte value.
			value = getOrCreateValue(2);
			value.setNull(2);
			break;
		}
		case 2:
		case 3: {
			value = getOrCreateValue(8);
			if (nullable && !valueIsNull) {
				// 17 matches the body writeValue writes for decimals: 1 sign byte and 16 magnitude
				// bytes.
				actualLength = 17;
				value.setBigDecimal(va.getBigDecimal(errorFactory));

				int vaScale = va.getBigDecimal(errorFactory).scale();

				// The scale is the larger of the requested one and the value's own. For example,
				// 1.5 (scale 1) with requested scale 3 is sent as 1.500, while 1.2345 with
				// requested scale 2 keeps scale 4.
				if (scale > vaScale) {
					this.scale = scale;
					value.setBigDecimal(va.getBigDecimal(errorFactory).setScale(this.scale));
				} else {
					this.scale = vaScale;
				}
				// an encrypted value is normalized to, and declared with, the same scale
				fractionalScale = this.scale;
			} else {
				value.setNull(8);
				actualLength = 0;
				// A null with a negative scale takes the connection's default. A scale above
				// maxPrecision is capped to 38 or 28.
				if (scale < 0) {
					this.scale = conn.defaultDecimalScale;
				} else {
					this.scale = scale;
				}

				if (this.scale > maxPrecision) {
					if (maxPrecision == 38) {
						this.scale = 38;
					} else {
						this.scale = 28;
					}
				}
			}

			// A scale above the maximum precision has no declaration in its block of
			// SQL_TYPE_NAMES and would index past it, so it is rejected with error 7013.
			if (this.scale > maxPrecision) {
				String[] args = { va.getBigDecimal(errorFactory).toString() };
				throw errorFactory.createException(7013, args);
			}

			if (sqlType == 2) {
				tdsType = 108;
				// Picks the block in SQL_TYPE_NAMES and then adds the scale. For example, code 2
				// with maxPrecision 38 and scale 2 gives 111 + 2 = 113, "numeric(38,2)". Any
				// maxPrecision other than 28 uses the 38 block.
				typeIndex = maxPrecision == 28 ? 82 : 111;
			} else {
				tdsType = 106;
				typeIndex = maxPrecision == 28 ? 14 : 43;
			}

			typeIndex += this.scale;
			length = 17;
			break;
		}
		// Int, smallint, float and real each use a fixed width (4, 2, 8 and 4). A null sets
		// actualLength 0, which writeValue sends as the length byte.
		case 4: {
			value = getOrCreateValue(4);
			if (nullable && !valueIsNull) {
				value.setInt(va.getInt(errorFactory));
				actualLength = 4;
			} else {
				value.setNull(4);
				actualLength = 0;
			}
			typeIndex = 3;
			length = 4;
			tdsType = 38;
			break;
		}
		case 5: {
			value = getOrCreateValue(3);
			if (nullable && !valueIsNull) {
				value.setShort(va.getShort(errorFactory));
				actualLength = 2;
			} else {
				value.setNull(3);
				actualLength = 0;
			}
			typeIndex = 2;
			length = 2;
			tdsType = 38;
			break;
		}
		case 6:
		case 8: {
			value = getOrCreateValue(7);
			if (nullable && !valueIsNull) {
				value.setDouble(va.getDouble(errorFactory));
				actualLength = 8;
			} else {
				value.setNull(7);
				actualLength = 0;
			}
			typeIndex = 13;
			length = 8;
			tdsType = 109;
			break;
		}
		case 7: {
			value = getOrCreateValue(6);
			if (nullable && !valueIsNull) {
				value.setFloat(va.getFloat(errorFactory));
				actualLength = 4;
			} else {
				value.setNull(6);
				actualLength = 0;
			}
			typeIndex = 12;
			length = 4;
			tdsType = 109;
			break;
		}
		case 91:
		case 92:
		case 93: {
			// Above TDS 3 the declared length picks the temporal type first. After that,
			// dateTimeMapping 1 forces datetime and 2 forces datetimeoffset, and otherwise the
			// JDBC code picks date, time or datetime2.
			if (tdsVersion > 3) {
				if (nullable && !valueIsNull) {
					switch (declaredLength) {
					case 40:
						typeIndex = 154;
						tdsType = 40;
						break;
					case 41:
						typeIndex = 155;
						tdsType = 41;
						break;
					case 42:
						typeIndex = 156;
						tdsType = 42;
						break;
					case 43:
						typeIndex = 157;
						tdsType = 43;
						break;
					case 111:
						typeIndex = 5;
						tdsType = 111;
						break;
					default:
						if (conn.dateTimeMapping == 1) {
							typeIndex = 5;
							tdsType = 111;
							break;
						}
						if (conn.dateTimeMapping == 2) {
							typeIndex = 157;
							tdsType = 43;
							break;
						}
						if (sqlType == 91) {
							typeIndex = 154;
							tdsType = 40;
							break;
						}
						if (sqlType == 92) {
							typeIndex = 155;
							tdsType = 41;
							break;
						}
						typeIndex = 156;
						tdsType = 42;
						break;
					}

					try {
						// The value's own fraction precision sets the scale, and the scale sets
						// the byte count of time, datetime2 and datetimeoffset.
						DateTimeValue dtv = va.getDateTimeValue(sqlType, errorFactory);
						value = getOrCreateValue(13);
						value.setDateTime(dtv);
						this.scale = TemporalCodec.scaleOf(dtv);

						if (tdsType == 40) {
							actualLength = 3;
						} else if (tdsType == 41) {
							actualLength = TemporalCodec.SCALE_LENGTHS[this.scale];
						} else if (tdsType == 42) {
							actualLength = 3 + TemporalCodec.SCALE_LENGTHS[this.scale];
						} else if (tdsType == 43) {
							actualLength = 5 + TemporalCodec.SCALE_LENGTHS[this.scale];
						} else {
							actualLength = 8;
							length = 8;
						}
					} catch (Exception e) {
						// If the value cannot become a date-time, it is retried as datetimeoffset
						// text. If that also fails, it is sent as a string whose type follows the
						// declared length or the Unicode flag.
						String str = va.getString(-1, errorFactory);
						value = getOrCreateValue(10);
						value.setString(str);

						try {
							this.scale = TemporalCodec.parseScale(str);
							typeIndex = 157;
							tdsType = 43;
							actualLength = 5 + TemporalCodec.SCALE_LENGTHS[this.scale];
						} catch (Exception e1) {
							actualLength = -1;

							switch (declaredLength) {
							case -25:
							case -17: {
								if (length == 65535) {
									typeIndex = 152;
									tdsType = -25;
									break;
								}
								typeIndex = 7;
								length = 8000;
								tdsType = -25;
								break;
							}
							case 35: {
								typeIndex = 8;
								length = maxTextLength;
								tdsType = 35;
								break;
							}
							case 39:
							case 47: {
								if (length == 65535) {
									typeIndex = 151;
									tdsType = -89;
									break;
								}
								typeIndex = 6;
								length = 8000;
								tdsType = -89;
								break;
							}
							case 99: {
								typeIndex = 9;
								length = maxNTextLength;
								tdsType = 99;
								break;
							}
							default: {
								if (unicode) {
									typeIndex = 7;
									length = 8000;
									tdsType = -25;
									break;
								}
								typeIndex = 6;
								length = 8000;
								tdsType = -89;
								break;
							}
							}
						}
					}

					// Range checks run only for datetime and for datetime2, date and
					// datetimeoffset. Time and the string fallbacks are not validated.
					if (tdsType == 111) {
						TemporalCodec.validateDateTime(errorFactory, va.getDateTimeValue(sqlType, errorFactory));
						break;
					}

					if (tdsType != 42 && tdsType != 40 && tdsType != 43) {
						break;
					}

					TemporalCodec.validateExtendedDateTime(errorFactory, va.getDateTimeValue(sqlType, errorFactory));
					break;
				}

				// A null temporal always takes scale 7. A type name hint picks the type; any name
				// other than DATE, TIME, DATETIME2, DATETIME and SMALLDATETIME gives
				// datetimeoffset.
				value = getOrCreateValue(13);
				value.setNull();
				actualLength = 0;
				this.scale = 7;

				if (typeName != null) {
					typeName = typeName.toUpperCase();

					if (typeName.equals("DATE")) {
						typeIndex = 154;
						tdsType = 40;
						break;
					}
					if (typeName.equals("TIME")) {
						typeIndex = 155;
						tdsType = 41;
						break;
					}
					if (typeName.equals("DATETIME2")) {
						typeIndex = 156;
						tdsType = 42;
						break;
					}
					if (!typeName.equals("DATETIME") && !typeName.equals("SMALLDATETIME")) {
						typeIndex = 157;
						tdsType = 43;
						break;
					}
					typeIndex = 5;
					tdsType = 111;
					length = 8;
					break;
				}

				// Without a hint, nullDateTimeMapping 1 forces datetime and 2 forces
				// datetimeoffset. Otherwise date and time keep their type and everything else
				// becomes datetimeoffset.
				if (conn.nullDateTimeMapping == 1) {
					typeIndex = 5;
					tdsType = 111;
					length = 8;
					break;
				}
				if (conn.nullDateTimeMapping == 2) {
					typeIndex = 157;
					tdsType = 43;
					break;
				}
				if (sqlType == 91) {
					typeIndex = 154;
					tdsType = 40;
					break;
				}
				if (sqlType == 92) {
					typeIndex = 155;
					tdsType = 41;
					break;
				}
				typeIndex = 157;
				tdsType = 43;
				break;
			}

			if (tdsVersion <= 3) {
				// At TDS 3 and below, with buffer code 10 or more, inputs and hinted outputs
				// default to nvarchar(4000) so newer temporal types travel as text.
				if (owner.getBufferCode() >= 10 && (!output || typeName != null && (
						typeName.equalsIgnoreCase("date") ||
						typeName.equalsIgnoreCase("time") ||
						typeName.equalsIgnoreCase("DATETIME2") ||
						typeName.equalsIgnoreCase("DATETIMEOFFSET")))) {
					typeIndex = 7;
					length = 8000;
					tdsType = -25;

					if (nullable && !valueIsNull) {
						if (!output) {
							// Declared lengths 40 to 43 send the text. 61 and 111 try datetime
							// first, with the JDBC code replaced by -9999 when determineType is
							// false. Any other length tries datetime when the fraction fits.
							switch (declaredLength) {
							case 40:
							case 41:
							case 42:
							case 43: {
								value = getOrCreateValue(10);
								value.setString(va.getString(-1, errorFactory));
								break;
							}
							case 61:
							case 111: {
								DateTimeValue dtv = null;

								try {
									dtv = va.getDateTimeValue(determineType ? sqlType : -9999, errorFactory);
									value = getOrCreateValue(13);
									value.setDateTime(dtv);
									actualLength = 8;
									typeIndex = 5;
									length = 8;
									tdsType = 111;
								} catch (SQLException e) {
									value = getOrCreateValue(10);
									value.setString(va.getString(-1, errorFactory));
								}

								if (tdsType == 111) {
									TemporalCodec.validateDateTime(errorFactory, dtv);
								}
								break;
							}
							default: {
								try {
									DateTimeValue dtv = va.getDateTimeValue(sqlType, errorFactory);
									TemporalCodec.validateDateTime(errorFactory, dtv);

									// Decides by the number of decimal digits of getNanos(). For
									// example, 0 nanos gives "0" and is sent as datetime. With
									// truncateFractionalSeconds on, a longer string is cut to 3
									// digits and warning 7008 is added.
									String nanos = Integer.toString(dtv.getNanos());
									if (nanos.length() > 3 && conn.truncateFractionalSeconds) {
										nanos = nanos.substring(0, 3);
										owner.connection.protocol.warnings.addWarning(7008);
									}

									if (nanos.length() <= 3) {
										value = getOrCreateValue(13);
										value.setDateTime(dtv);
										actualLength = 8;
										typeIndex = 5;
										length = 8;
										tdsType = 111;
										break;
									}

									value = getOrCreateValue(10);
									value.setString(va.getString(-1, errorFactory));
									break;
								} catch (SQLException e) {
									value = getOrCreateValue(10);
									value.setString(va.getString(-1, errorFactory));
									break;
								}
							}
							}
							break;
						}

						// Outputs with a value are sent as their text.
						value = getOrCreateValue(10);
						value.setString(va.getString(-1, errorFactory));
						break;
					}

					value = getOrCreateValue(10);
					value.setNull();
					actualLength = -1;
					break;
				}
			}

			// Fallback for TDS 3 and below when the nvarchar route does not apply: datetime with
			// length 8.
			typeIndex = 5;
			length = 8;
			tdsType = 111;

			if (nullable && !valueIsNull) {
				try {
					value = getOrCreateValue(13);
					value.setDateTime(va.getDateTimeValue(sqlType, errorFactory));
					actualLength = 8;
				} catch (SQLException e) {
					// If conversion fails, the value goes as a string and the declared length
					// picks the string type. Only the datetime choice gets range-checked
					// afterwards.
					value = getOrCreateValue(10);
					value.setString(va.getString(23, errorFactory));
					actualLength = -1;

					switch (declaredLength) {
					case -25:
					case -17: {
						if (length == 65535) {
							typeIndex = 152;
							tdsType = -25;
							break;
						}
						typeIndex = 7;
						length = 8000;
						tdsType = -25;
						break;
					}
					case 35: {
						typeIndex = 8;
						length = maxTextLength;
						tdsType = 35;
						break;
					}
					case 39:
					case 47: {
						if (length == 65535) {
							typeIndex = 151;
							tdsType = -89;
							break;
						}
						typeIndex = 6;
						length = 8000;
						tdsType = -89;
						break;
					}
					case 99: {
						typeIndex = 9;
						length = maxNTextLength;
						tdsType = 99;
						break;
					}
					default: {
						if (unicode) {
							typeIndex = 7;
							length = 8000;
							tdsType = -25;
							break;
						}
						typeIndex = 6;
						length = 8000;
						tdsType = -89;
						break;
					}
					}
				}

				if (tdsType == 111) {
					TemporalCodec.validateDateTime(errorFactory, va.getDateTimeValue(sqlType, errorFactory));
				}
				break;
			}

			value = getOrCreateValue(13);
			value.setNull();
			actualLength = 0;
			break;
		}
		default: {
			// Any JDBC code not handled above is rejected with error 6022.
			throw errorFactory.createException(6022);
		}
		}
	}


	//
	// Write out name, status, type info, datatype-specific info, and value for this parameter.
	//
	final void writeValue(PacketChannel out) throws UtilException, SQLException {
		// Name.
		if (!nameSet && !hasName) {
			// An unnamed parameter is written as a single zero byte.
			out.writeByte(0);
		} else {
			// The name's character count is written as one byte, followed by the name itself.
			out.writeByte(paramName.length());
			out.writeUnicode(paramName);
		}

		// Status.
		int flag = 0x00;
		// Output parameters set bit 0x01 in the status byte.
		if (output) {
			flag |= 0x01;
		}
		out.writeByte(flag);

		byte ascii[] = null;

		// Varchar strings below the max form are encoded now, before the type and length are
		// written, because the encoded byte count can move the type. For example, 5000 two-byte
		// characters give 10000 bytes, which become varchar(max) from TDS 3 on or text before it.
		if (tdsType == -89 && value != null && value.getType() == 10 && length != 65535) {
			try {
				if (actualLength > 0) {
					int newActualLength[] = new int[1];

					if (charsetEncoder != null) {
						ascii = charsetEncoder.encodeWithLength(value.getStringValue(), newActualLength);
					} else {
						ascii = this.owner.currentCharset.encodeWithLength(value.getStringValue(), newActualLength);
					}

					actualLength = newActualLength[0];

					if (actualLength > 8000) {
						if (tdsVersion < 3) {
							typeIndex = 8;
							length = maxTextLength;
							tdsType = 35;
						} else {
							typeIndex = 151;
							length = 65535;
							tdsType = -89;
						}
					}
				}
			} catch (UtilException e) {
			}
		}

		out.writeByte((int)tdsType);

		// The length prefix width depends on tdsType, so tdsType has to be final by this point.
		writeLengthPrefix(out, length);

		// Decimal and numeric types add the precision and scale bytes after the length.
		if (tdsType == 106 || tdsType == 108) {
			out.writeByte(maxPrecision);
			out.writeByte(scale);
		}

		// time, datetime2 and datetimeoffset add their scale byte; date has none.
		if (tdsType == 42 || tdsType == 41 || tdsType == 43) {
			out.writeByte(scale);
		}

		// Collation for character types.
		if (this.owner.getTdsVersion() >= 2 && (tdsType == -81 || tdsType == -89 || tdsType == 35 || tdsType == -17 || tdsType == -25 || tdsType == 99)) {
			// The raw buffer is written unchanged as the collation, and only from TDS version 2
			// on.
			out.writeBytes(owner.getRawBuffer());
		}

		if (value != null && !value.isNull()) {
			switch (tdsType) {
			case -91:
			case -83: {
				// The max form writes the bytes as a PLP body. Shorter values take a 2-byte
				// length, with streams measured through LimitedInputStream.
				if (length == 65535) {
					if (value.getType() == 14) {
						out.writePlpBody(value.getBinaryStream(), getStreamLength(value.getBinaryStream()), false);
						break;
					}
					out.writePlpBody(value.getBytes(), actualLength, false);
					break;
				}

				if (value.getType() == 14) {
					out.writeStreamShortLen(value.getBinaryStream(), getStreamLength(value.getBinaryStream()));
					break;
				}
				out.writeShort(actualLength);
				out.writeBytes(value.getBytes());
				break;
			}
			case -89: {
				if (length == 65535) {
					// Pre-encoded bytes from this method take priority, then stored bytes. Only a
					// string, reader or stream is encoded while writing.
					if (ascii != null) {
						out.writePlpBody(ascii, actualLength, false);
						break;
					}

					if (value.getType() == 2) {
						out.writePlpBody(value.getBytes(), actualLength, false);
						break;
					}

					// The channel's encoder is switched for the write and set back to the owner's
					// UCS-2 encoder afterwards, so later Unicode writes are not affected.
					if (charsetEncoder != null) {
						out.encoder = charsetEncoder;
					} else {
						out.encoder = this.owner.currentCharset;
					}

					if (value.getType() == 10) {
						out.writePlpBody(value.getStringValue(), -1, true);
					} else if (value.getType() == 18) {
						out.writePlpBody(value.getCharacterStream(), getReaderLength(value.getCharacterStream()), true);
					} else {
						out.writePlpBody(value.getBinaryStream(), getStreamLength(value.getBinaryStream()), true);
					}

					out.encoder = this.owner.ucs2Encoder;
					break;
				}

				if (ascii != null) {
					out.writeShort(actualLength);
					out.writeBytesRange(ascii, 0, actualLength);
					break;
				}

				if (value.getType() == 2) {
					out.writeShort(actualLength);
					out.writeBytesRange(value.getBytes(), 0, actualLength);
					break;
				}

				if (charsetEncoder != null) {
					out.encoder = charsetEncoder;
				} else {
					out.encoder = this.owner.currentCharset;
				}

				if (value.getType() == 10) {
					out.writeStringByteLen(value.getStringValue());
				} else if (value.getType() == 18) {
					out.writeReaderShortLen(value.getCharacterStream(), getReaderLength(value.getCharacterStream()));
				} else {
					out.writeStreamPlpShort(value.getBinaryStream(), getStreamLength(value.getBinaryStream()));
				}

				out.encoder = this.owner.ucs2Encoder;
				break;
			}
			case -25: {
				// Unicode text uses the UCS-2 encoder. Ascii streams and readers are measured by
				// their Limited wrappers.
				if (length == 65535) {
					out.encoder = this.owner.ucs2Encoder;

					if (value.getType() == 10) {
						out.writePlpBody(value.getStringValue(), -1, true);
						break;
					}

					if (value.getType() == 15) {
						out.writePlpBody(value.getBinaryStream(), getStreamLength(value.getBinaryStream()), true);
						break;
					}

					out.writePlpBody(value.getCharacterStream(), getReaderLength(value.getCharacterStream()), true);
					break;
				}

				if (value.getType() == 10) {
					out.writeUnicodeShortLen(value.getStringValue());
					break;
				}

				if (value.getType() == 15) {
					out.writeStreamPlpShort(value.getBinaryStream(), getStreamLength(value.getBinaryStream()));
					break;
				}

				out.writeReaderShortLen(value.getCharacterStream(), getReaderLength(value.getCharacterStream()));
				break;
			}
			case -15: {
				// The xml form is always sent as a PLP body. Binary streams are written without
				// encoding; text is written with UCS-2.
				out.encoder = this.owner.ucs2Encoder;

				if (value.getType() == 15) {
					out.writePlpBody(value.getBinaryStream(), getStreamLength(value.getBinaryStream()), true);
					break;
				}

				if (value.getType() == 14) {
					out.writePlpBody(value.getBinaryStream(), getStreamLength(value.getBinaryStream()), false);
					break;
				}

				if (value.getType() == 18) {
					out.writePlpBody(value.getCharacterStream(), getReaderLength(value.getCharacterStream()), true);
					break;
				}

				String str = value.getStringValue();
				out.writePlpBody(str, str.length(), true);
				break;
			}
			case 34: {
				// The image form uses a 4-byte length, taken from the stream wrapper or from
				// actualLength.
				if (value.getType() == 14) {
					out.writeStreamIntLen(value.getBinaryStream(), getStreamLength(value.getBinaryStream()));
					break;
				}
				out.writeInt(actualLength);
				out.writeBytes(value.getBytes());
				break;
			}
			case 35: {
				// The text form follows the same priority as short varchar (pre-encoded bytes,
				// stored bytes, then encoding), but with 4-byte lengths.
				if (ascii != null) {
					out.writeInt(actualLength);
					out.writeBytesRange(ascii, 0, actualLength);
					break;
				}

				if (value.getType() == 2) {
					out.writeInt(actualLength);
					out.writeBytesRange(value.getBytes(), 0, actualLength);
					break;
				}

				if (charsetEncoder != null) {
					out.encoder = charsetEncoder;
				} else {
					out.encoder = this.owner.currentCharset;
				}

				if (value.getType() == 10) {
					out.writeStringIntLen(value.getStringValue());
				} else if (value.getType() == 18) {
					out.writeReaderIntLen(value.getCharacterStream(), getReaderLength(value.getCharacterStream()));
				} else {
					out.writeStreamPlpInt(value.getBinaryStream(), getStreamLength(value.getBinaryStream()));
				}

				out.encoder = this.owner.ucs2Encoder;
				break;
			}
			case 38: {
				// actualLength picks the integer width. For example, a tinyint 200 held as a short
				// is written as the single byte 0xC8.
				out.writeByte(actualLength);

				if (actualLength == 1) {
					out.writeByte((int)(byte)value.getShort());
					break;
				}
				if (actualLength == 2) {
					out.writeShort(value.getShort());
					break;
				}
				if (actualLength == 4) {
					out.writeInt(value.getInt());
					break;
				}
				if (actualLength == 8) {
					out.writeLong(value.getLong());
					break;
				}

				Check.verify("Unexpected TDS_INTN actualLength defined", actualLength == 0);
				break;
			}
			case 40: {
				// Date values are always 3 bytes.
				byte dtValue[] = new byte[3];
				TemporalCodec.encodeDate(value.getDateTimeValue(), false, dtValue);

				out.writeByte(3);
				out.writeBytes(dtValue);
				break;
			}
			case 41: {
				// time and datetime2 buffers are sized from the actualLength that chooseTdsType
				// computed from the scale.
				byte dtValue[] = new byte[actualLength];

				TemporalCodec.encodeTime(value.getDateTimeValue(), scale, actualLength, false, dtValue);
				out.writeByte(actualLength);
				out.writeBytes(dtValue);
				break;
			}
			case 42: {
				byte dtValue[] = new byte[actualLength];

				TemporalCodec.encodeDateTime2(value.getDateTimeValue(), scale, actualLength, dtValue);

				out.writeByte(actualLength);
				out.writeBytes(dtValue);
				break;
			}
			case 43: {
				// Here "value" is a string.
				byte dtValue[] = new byte[actualLength];

				TemporalCodec.encodeDateTimeOffset(value.getString(-1, errorFactory), scale, actualLength, dtValue);

				out.writeByte(actualLength);
				out.writeBytes(dtValue);
				break;
			}
			case 48: {
				out.writeByte((int)value.getByte(errorFactory));
				break;
			}
			case 52: {
				out.writeShort(value.getShort());
				break;
			}
			case 56: {
				out.writeInt(value.getInt());
				break;
			}
			case 62: {
				out.writeDouble(value.getDouble());
				break;
			}
			case 99: {
				if (value.getType() == 10) {
					out.writeUnicodeIntLen(value.getStringValue());
					break;
				}

				if (value.getType() == 15) {
					out.writeStreamPlpInt(value.getBinaryStream(), getStreamLength(value.getBinaryStream()));
					break;
				}

				out.writeReaderIntLen(value.getCharacterStream(), getReaderLength(value.getCharacterStream()));
				break;
			}
			case 104: {
				out.writeByte(1);
				out.writeByte(value.getBoolean() ? 1 : 0);
				break;
			}
			case 106:
			case 108: {
				BigDecimal b = value.getBigDecimal();
				out.writeByte(actualLength);
				// The sign byte is 0 for negative and 1 otherwise, followed by the unscaled
				// magnitude, little-endian, padded to 16 bytes. For example, -12.34 gives sign 0,
				// then D2 04 and fourteen zero bytes. A magnitude above 16 bytes fails with error
				// 7013.
				out.writeByte((b.signum() == -1) ? 0 : 1);
				BigDecimal abs = b.abs();
				byte[] bytes = abs.movePointRight(abs.scale()).toBigInteger().toByteArray();
				ByteUtils.reverse(bytes);

				if (bytes.length > 16) {
					String[] args = { b.toString() };
					throw errorFactory.createException(7013, args);
				}

				byte[] out_bytes = ByteUtils.create(16, 0);
				System.arraycopy(bytes, 0, out_bytes, 0, bytes.length);
				out.writeBytes(out_bytes);
				break;
			}
			case 109: {
				// The width byte selects real (4) or float (8); any other width fails the check.
				out.writeByte(actualLength);
				if (actualLength == 4) {
					out.writeFloat(value.getFloat());
					break;
				}
				if (actualLength == 8) {
					out.writeDouble(value.getDouble());
					break;
				}
				Check.verify("Unexpected TDS_FLTN actualLength defined", false);
				break;
			}
			case 111: {
				// datetime is written as two ints produced by TemporalCodec.
				int dtValue[] = TemporalCodec.encodeDateTime(value.getDateTimeValue());

				out.writeByte(actualLength);
				out.writeInt(dtValue[0]);
				out.writeInt(dtValue[1]);
				break;
			}
			case 127: {
				out.writeLong(value.getLong());
				break;
			}
			default: {
				Check.verify("Unexpected tdsType", false);
				break;
			}
			}
		} else if (length == 65535 && (tdsType == -89 || tdsType == -25 || tdsType == -91) || tdsType == -15) {
			// NULL
			out.writeLong(-1L);
		} else if (tdsType != 42 && tdsType != 40 && tdsType != 41 && tdsType != 43) {
			// Nulls in the max forms and in the xml form take the 8-byte all-ones marker above.
			// Other nulls repeat the length prefix with actualLength; for example, a null
			// varchar(8000) writes -1 as a short, and a null int writes a 0 byte.
			writeLengthPrefix(out, actualLength);
		} else {
			// Null temporal values write only their length byte, 0.
			out.writeByte(actualLength);
		}
	}


	/**
	 * Writes a length in the width the type needs: 2 bytes for the variable string and binary
	 * forms, 4 for text, ntext and image, and 1 for nullable fixed types. Fixed types get nothing
	 * and xml gets a zero byte.
	 */
	private final void writeLengthPrefix(PacketChannel out, int length) throws UtilException {
		switch (tdsType) {
		case -91:
		case -89:
		case -83: {
			out.writeShort(length);
			break;
		}
		case -25: {
			out.writeShort(length);
			break;
		}
		case -15: {
			out.writeByte(0);
			break;
		}
		case 34:
		case 35: {
			out.writeInt(length);
			break;
		}
		case 38:
		case 104:
		case 106:
		case 108:
		case 109:
		case 111: {
			out.writeByte(length);
			break;
		}
		case 48:
		case 50:
		case 52:
		case 56:
		case 61:
		case 62:
		case 127: {
			break;
		}
		case 99: {
			out.writeInt(length);
			break;
		}
		default: {
			Check.verify("Unexpected tdsType", false);
			break;
		}
		}
	}


	/**
	 * Compares the current typeIndex with the one saved by saveTypeIndex. Before any save the
	 * saved value is 0, so a first bind to bit reports no change.
	 */
	final boolean hasTypeChanged() {
		if (lastTypeIndex != typeIndex) {
			return true;
		}
		return false;
	}


	final void saveTypeIndex() {
		lastTypeIndex = typeIndex;
	}


	/**
	 * The stream has to be a LimitedInputStream, and its long length is narrowed to int.
	 */
	private final int getStreamLength(InputStream ra) throws SQLException {
		return (int) ((LimitedInputStream)ra).getLength();
	}


	/**
	 * The reader has to be a LimitedReader, and its length is narrowed to int.
	 */
	private final int getReaderLength(Reader r) throws SQLException {
		return (int)((LimitedReader)r).getLength();
	}


	//
	// Converts BigDecimal values in scientific notation into plain notation.
	//
	final String formatDecimal(BigDecimal val) {
		String str = val.toString();
		// Strings without an exponent are returned unchanged.
		if (str.indexOf('E') == -1) {
			return str;
		}

		// A negative scale is moved to 0, so 1E+3 (unscaled 1, scale -3) becomes 1000.
		if (val.scale() < 0) {
			val = val.setScale(0);
		}

		if (val.scale() == 0) {
			return val.unscaledValue().toString();
		}

		String unscl = val.unscaledValue().abs().toString();
		int sgn = val.signum();
		// pnt is the number of integer digits. For example, 1.23E-5 has unscaled 123 and scale 7,
		// so pnt = 3 - 7 = -4 and the result is "0." + "0000" + "123" = "0.0000123".
		int pnt = unscl.length() - val.scale();
		if (pnt == 0) {
			return (sgn < 0 ? "-0." : "0.") + unscl;
		} else if (pnt > 0) {
			builder.setLength(0);
			builder.append(unscl);
			builder.insert(pnt, '.');

			if (sgn < 0) {
				builder.insert(0, '-');
			}

			return builder.toString();
		} else {
			builder.setLength(0);
			builder.ensureCapacity(3 - pnt + unscl.length());
			builder.append(sgn < 0 ? "-0." : "0.");

			for (int i = 0; i < -pnt; i++) {
				builder.append('0');
			}

			builder.append(unscl);
			return builder.toString();
		}
	}


	// Reuses the current value if it already has the requested storage type.
	private final BaseData getOrCreateValue(int storageType) {
		// A new object comes from the protocol when there is no value or its storage code differs.
		// Callers assign the result back to value.
		if (value == null || value.getType() != storageType) {
			return owner.connection.protocol.createValue(storageType, TypeCodes.DEFAULT);
		}

		return value;
	}


	/**
	 * Sets the scale used in declarations and in the encrypted metadata.
	 */
	public void setFractionalScale(int fractionalScale) {
		this.fractionalScale = fractionalScale;
	}


	/**
	 * Set the parameter precision
	 *
	 * @param nPrecision
	 *        the new precision
	 */
	public void setPrecision(int nPrecision) {
		precision = nPrecision;
	}


	/**
	 * @return declared type
	 */
	public String getDeclaredType() {
		return declaredType;
	}


	public String getParamName() {
		return paramName;
	}


	/**
	 * @param info
	 *        metadata for the encrypted parameter
	 */
	public void setEncryptionInfo(EncryptionMetadata info) {
		encryptionInfo = info;
	}


	/**
	 * @return metadata for the encrypted parameter
	 */
	public EncryptionMetadata getEncryptionInfo() {
		return encryptionInfo;
	}


	/**
	 * Writes the metadata for CEK associated with the parameter
	 *
	 * @param out
	 *        channel used to write to the server
	 */
	private final void writeEncryptionInfo(PacketChannel out) throws UtilException {
		// Writes the encryption type, key length, and the database id, key id, key version and
		// metadata version of the first key metadata entry, then the key version. Nothing is
		// written without metadata.
		if (encryptionInfo != null) {
			out.writeByte((int)encryptionInfo.getEncryptionType());
			out.writeByte(encryptionInfo.getKeyLength());
			out.writeInt((encryptionInfo.getKeyMetadata().getValues().get(0).getDatabaseId()));
			out.writeInt((encryptionInfo.getKeyMetadata().getValues().get(0).getKeyId()));
			out.writeInt((encryptionInfo.getKeyMetadata().getValues().get(0).getKeyVersion()));
			out.writeBytes((encryptionInfo.getKeyMetadata().getValues().get(0).getMetadataVersion()));
			out.writeByte((int)encryptionInfo.getKeyVersion());
		}
	}


	/**
	 * Write out name, status, type info, datatype-specific info, and value for
	 * this encrypted parameter.
	 *
	 * @param va
	 *        byte array containing the plain value
	 */
	public void writeBytesValue(byte[] va, PacketChannel out) throws UtilException, SQLException {
		// Writing parameter name. Since it is not present, 0
		out.writeByte(0);

		// Status flags.
		out.writeByte(output ? 9 : 8);

		// Encrypted values are sent as BIGVARBINARY.
		out.writeByte(-91);

		// The plain bytes come from getValueBytes, which has also set valueLength for
		// writeTypeMetadata. actualLength then holds the encrypted length.
		if (null != va) {
			byte encryptedValue[] = ColumnEncryptionUtil.encryptValue(va, encryptionInfo, owner);
			actualLength = encryptedValue.length;
			writeLobValue(encryptedValue, out);
			writeTypeMetadata(out, false);
		} else // Null value type
		{
			writeLobValue(null, out);
			writeTypeMetadata(out, true);
		}

		writeEncryptionInfo(out);
	}


	/**
	 * Determine the length of the value and write it to the server
	 *
	 * @param obj
	 *        the encrypted bytes, or null
	 * @param out
	 *        channel used to write to the server
	 */
	private final void writeLobValue(byte[] obj, PacketChannel out) throws UtilException {
		// Up to 8000 bytes the value takes the short form. Above that it takes the PLP form, which
		// covers every array length because maxNTextLength is Integer.MAX_VALUE.
		long blobLength = (null == obj) ? 0 : obj.length;

		boolean bShortField = (blobLength <= 8000L);
		boolean bPLPField = (!bShortField && blobLength <= maxNTextLength);

		if (bShortField) {
			out.writeShort(8000);
		} else {
			if (bPLPField) {
				out.writeShort(-1);
			} else {
				out.writeInt(maxImageLength);
			}
		}

		// A null writes 8000 and then -1, both as shorts. For example, 100 bytes write 8000, 100
		// and the data, while 10000 bytes write -1, the long 10000, the int 10000, the data and a
		// zero int terminator.
		if (null == obj) {
			out.writeShort(-1);
		} else {
			// Write the length
			if (bShortField) {
				out.writeShort((int)blobLength);
			} else if (bPLPField) {
				out.writeLong(blobLength); // 8 byte
			} else {
				out.writeInt((int)blobLength); // 4 byte
			}

			if (blobLength != 0) {
				if (bPLPField) {
					out.writeInt((int)blobLength); // 4 byte
				}

				out.writeBytes(obj);
			}

			if (bPLPField) {
				// Write the terminator
				out.writeInt(0x00000000);
			}
		}
	}


	/**
	 * Writes the type info of the plain value of an encrypted parameter.
	 */
	private final void writeTypeMetadata(PacketChannel out, boolean bNullValue) throws SQLException, UtilException {
		// Chooses the plain type by the JDBC code saved in computeDeclaredTypeFor. Unicode lengths
		// are doubled into bytes, for example 10 characters give 20, and a length of 0 is sent as
		// 1.
		switch (jdbcType) {
		case -16:
		case -9: {
			out.writeByte(-25);
			if (bNullValue) {
				out.writeShort((short)(valueLength != 0 ? valueLength << 1 : 1));
			} else if (valueLength > 8000) {
				// Values over 8000 send maxLobLength, which the short cast turns into -1.
				out.writeShort((short)maxLobLength);
			} else {
				out.writeShort((short)(valueLength != 0 ? valueLength << 1 : 1));
			}
			out.writeBytes(owner.getRawBuffer());
			break;
		}
		case -15: {
			out.writeByte(-17);
			if (bNullValue) {
				out.writeShort((short)(0 != valueLength ? valueLength << 1 : 1));
			} else if (output) {
				out.writeShort((short)(valueLength << 1));
			} else if (valueLength > 8000) {
				out.writeShort((short)maxLobLength);
			} else {
				out.writeShort((short)(valueLength << 1));
			}
			out.writeBytes(owner.getRawBuffer());
			break;
		}
		case -7: {
			out.writeByte(104);
			out.writeByte(1);
			break;
		}
		case -6: {
			out.writeByte(38);
			out.writeByte(1);
			break;
		}
		case -5: {
			out.writeByte(38);
			out.writeByte(8);
			break;
		}
		case -4:
		case -3: {
			out.writeByte(-91);
			out.writeShort((short)(valueLength != 0 ? valueLength : 1));
			break;
		}
		case -2: {
			out.writeByte(-83);
			if (bNullValue) {
				out.writeShort((short)(valueLength != 0 ? valueLength : 1));
				break;
			}
			out.writeShort((short)valueLength);
			break;
		}
		case -1:
		case 12: {
			// tdsType 36 is set only by the uniqueidentifier handling in computeDeclaredTypeFor.
			// It sends 16 as the length for a value.
			if (tdsType == 36) {
				out.writeByte(36);
				if (bNullValue) {
					out.writeByte((int)(byte)(valueLength != 0 ? valueLength : 1));
					break;
				}
				out.writeByte(16);
				break;
			}

			// A string sent as Unicode (nvarchar, or nvarchar(max)) keeps that type.
			if (tdsType == -25) {
				out.writeByte(-25);
			} else {
				out.writeByte(-89);
			}

			if (bNullValue) {
				out.writeShort((short)(valueLength != 0 ? valueLength : 1));
			} else if (valueLength > 8000) {
				out.writeShort((short)maxLobLength);
			} else {
				out.writeShort((short)(valueLength != 0 ? (tdsType == -25 ? valueLength << 1 : valueLength) : 1));
			}
			out.writeBytes(owner.getRawBuffer());
			break;
		}
		case 1: {
			out.writeByte(-81);
			if (bNullValue) {
				out.writeShort((short)(0 != valueLength ? valueLength : 1));
			} else {
				out.writeShort((short)valueLength);
			}
			out.writeBytes(owner.getRawBuffer());
			break;
		}
		case 2:
		case 3: {
			// Decimals send type 108, length 17, then the precision and the fractional scale. The
			// money codes 60 and 122 send type 110 with width 8 or 4.
			if (tdsType != 60 && tdsType != 122 && tdsType != 110) {
				out.writeByte(108);
				out.writeByte(17);
				if (bNullValue) {
					out.writeByte((int)(byte)(valueLength != 0 ? valueLength : precision));
					out.writeByte((int)(byte)fractionalScale);
					break;
				}
				out.writeByte((int)(byte)precision);
				out.writeByte((int)(byte)fractionalScale);
				break;
			}
			out.writeByte(110);
			out.writeByte((int)(byte)(tdsType == 60 ? 8 : 4));
			break;
		}
		case 4: {
			out.writeByte(38);
			out.writeByte(4);
			break;
		}
		case 5: {
			out.writeByte(38);
			out.writeByte(2);
			break;
		}
		case 7: {
			out.writeByte(109);
			out.writeByte(4);
			break;
		}
		case 8: {
			out.writeByte(109);
			out.writeByte(8);
			break;
		}
		case 91: {
			out.writeByte(40);
			break;
		}
		case 92: {
			out.writeByte(41);
			out.writeByte(fractionalScale);
			break;
		}
		case 93: {
			// JDBC code 93 follows the wire type chosen earlier: 58 and 111 send datetime widths 4
			// and 8, and 42 and 43 send their scale.
			if (tdsType == 58) {
				out.writeByte(111);
				out.writeByte(4);
				break;
			}
			if (tdsType == 111) {
				out.writeByte(111);
				out.writeByte(8);
				break;
			}
			if (tdsType == 42) {
				out.writeByte(42);
				out.writeByte(fractionalScale);
				break;
			}
			if (tdsType == 43) {
				out.writeByte(43);
				out.writeByte(fractionalScale);
			}
			break;
		}
		case 2004: {
			if (tdsType == -83) {
				out.writeByte(-83);
				out.writeShort((short)(valueLength != 0 ? valueLength : 1));
				break;
			}
			if (tdsType == -91) {
				out.writeByte(-91);
				out.writeShort((short)(valueLength != 0 ? valueLength : 1));
			}
			break;
		}
		case 2005: {
			if (tdsType == -89) {
				out.writeByte(-89);
				out.writeShort((short)(valueLength != 0 ? valueLength : 1));
				out.writeBytes(owner.getRawBuffer());
			}
			break;
		}
		case 2011: {
			if (tdsType == -25) {
				out.writeByte(-25);
				out.writeShort((short)(valueLength != 0 ? valueLength << 1 : 1));
				out.writeBytes(owner.getRawBuffer());
			}
			break;
		}
		default: {
			// Any other JDBC code fails with error 7046.
			throw owner.connection.getExceptionFactory().createException(7046);
		}
		}
	}


	/**
	 * Retrieve the value of the parameter as bytes
	 *
	 * @return byte[] containing the parameter value
	 */
	public byte[] getValueBytes() throws SQLException, UtilException {
		byte[] bytes = null;
		// Builds the plain bytes to encrypt from the storage kind. Integer kinds are widened to
		// 8-byte little-endian longs, for example int 1 gives 01 followed by seven zero bytes.
		int valueType = value.getType();

		switch (valueType) {
		case -999:
		case 2: {
			bytes = value.getBytes();

			if (bytes == null) {
				// If input has NULL value.
				return bytes;
			}

			valueLength = bytes.length;

			// Byte values longer than maxTextLength fail with error 7075, which carries the key
			// alias.
			if (maxTextLength < valueLength) {
				String[] msgArgs = { encryptionInfo.getAlias(), String.valueOf(maxTextLength) };
				throw owner.connection.getExceptionFactory().createException(7075, msgArgs);
			}
			break;
		}
		case 1: {
			// The byte is read unsigned (0 to 255) before it is widened.
			bytes = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value.getByte() & 0xff).array();
			break;
		}
		case 3: {
			if (value != null && !value.isNull()) {
				bytes = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value.getShort()).array();
			}
			break;
		}
		case 4: {
			if (value != null && !value.isNull()) {
				Integer intValue = new Integer(value.getInt());
				bytes = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(intValue.longValue()).array();
			}
			break;
		}
		case 5: {
			if (value != null && !value.isNull()) {
				bytes = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value.getLong()).array();
			}
			break;
		}
		case 6: {
			if (value != null && !value.isNull()) {
				Float floatValue = value.getFloat();
				bytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(floatValue.floatValue()).array();
			}
			break;
		}
		case 7: {
			if (value != null && !value.isNull()) {
				bytes = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(value.getDouble()).array();
			}
			break;
		}
		case 8: {
			BigDecimal valueBigDecimal = value.getBigDecimal();

			// If input has NULL value.
			if (valueBigDecimal == null) {
				return bytes;
			}

			if (tdsType != 60 && tdsType != 122) {
				// The value is rounded half-up to fractionalScale. valueLength counts the
				// characters of the plain string minus the point; for example, 123.45 at scale 2
				// gives 5, and a precision below 5 then fails with 7075.
				BigDecimal scaledDecimal = valueBigDecimal.setScale(fractionalScale, RoundingMode.HALF_UP);

				String actualValStr = scaledDecimal.toPlainString();
				valueLength = actualValStr.indexOf('.') > -1 ? actualValStr.length() - 1 : actualValStr.length();
				byte[] decBytes = encodeDecimal(scaledDecimal, scaledDecimal.scale());

				// Remove the scale and length bytes from the beginning of the array.
				bytes = new byte[decBytes.length - 2];
				// Only the sign byte and the little-endian magnitude from encodeDecimal are kept.
				System.arraycopy(decBytes, 2, bytes, 0, decBytes.length - 2);

				scale = scaledDecimal.scale();

				// Compare actual length with the precision metadata.
				if (precision < valueLength) {
					String[] msgArgs = { encryptionInfo.getAlias(), String.valueOf(precision) };
					throw owner.connection.getExceptionFactory().createException(7075, msgArgs);
				}
				break;
			}

			// Money: stored as the value * 10^4 in 8 bytes.
			int digits = Math.max(valueBigDecimal.precision() - valueBigDecimal.scale(), 0) + 4;
			long scaled8ByteLongValue = valueBigDecimal.multiply(new BigDecimal(10000), new MathContext(digits, RoundingMode.HALF_UP)).longValue();

			ByteBuffer longBuffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);

			// MSB first.
			longBuffer.putInt((int) (scaled8ByteLongValue >> 32)).array();

			// LSB next.
			longBuffer.putInt((int) scaled8ByteLongValue).array();

			bytes = longBuffer.array();
			break;
		}
		case 9: {
			if (value != null && !value.isNull()) {
				bytes = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value.getBoolean() ? 1L : 0L).array();
			}
			break;
		}
		case 10: {
			String valueString = value.getStringValue();

			// If input has NULL value.
			if (valueString == null) {
				return bytes;
			}

			valueLength = valueString.length();

			// Strings bound for tdsType 36 have to parse as UUIDs; otherwise the call fails with
			// 7076.
			if (tdsType == 36) {
				try {
					bytes = uuidToBytes(UUID.fromString(valueString));
					break;
				} catch (Exception e) {
					String[] msgArgs = { encryptionInfo.getAlias(), "STRING", "UNIQUE IDENTIFIER" };
					throw owner.connection.getExceptionFactory().createException(7076, msgArgs);
				}
			}

			// Unicode wire types encode as UTF-16LE. Types -89, 39 and 47 use the parameter's
			// encoder or the connection charset. Any other type leaves the bytes null.
			if (tdsType != -25 && tdsType != -17 && -16 != valueType) {
				if (tdsType != 39 && tdsType != 47 && tdsType != -89) {
					break;
				}
				// Non-unicode strings use the connection charset here.
				if (charsetEncoder != null) {
					bytes = charsetEncoder.encode(valueString);
				} else {
					bytes = this.owner.currentCharset.encode(valueString);
				}
				break;
			}

			try {
				bytes = ByteStringCodec.encode("UTF-16LE", valueString.toCharArray());
				break;
			} catch (UnsupportedEncodingException paramException) {
				String[] msgArgs = { encryptionInfo.getAlias(), "NVARCHAR/NCHAR/LONGNVARCHAR", "UTF-16" };
				throw owner.connection.getExceptionFactory().createException(7076, msgArgs);
			}
		}
		case 13: {
			DateTimeValue dtv = value.getDateTimeValue();

			// If input has NULL value.
			if (dtv == null) {
				return bytes;
			}

			// Date-times are encoded in the chosen wire form. datetimeoffset is encoded from the
			// string form, and any other type code gives null.
			switch (tdsType) {
			case 40: {
				bytes = new byte[3];
				TemporalCodec.encodeDate(dtv, false, bytes);
				break;
			}
			case 41: {
				bytes = new byte[actualLength];
				TemporalCodec.encodeTime(dtv, scale, actualLength, false, bytes);
				break;
			}
			case 42: {
				bytes = TemporalCodec.toDateTime2Bytes(dtv, scale);
				break;
			}
			case 43: {
				bytes = TemporalCodec.toDateTimeOffsetBytes(value.getString(-1, errorFactory), scale);
				break;
			}
			case 58: {
				bytes = TemporalCodec.toBytes(TemporalCodec.encodeSmallDateTime(dtv, false));
				break;
			}
			case 111: {
				bytes = TemporalCodec.toBytes(TemporalCodec.encodeDateTime(dtv));
				break;
			}
			default: {
				break;
			}
			}
			break;
		}
		case 14: {
			if (tdsType != -25 && tdsType != -17 && -16 != valueType) {
				InputStream ra = value.getBinaryStream();

				// If input has NULL value.
				if (ra == null) {
					return bytes;
				}

				// The stream's declared length sizes the buffer, and readFully fills it completely
				// or fails.
				valueLength = (int) ((LimitedInputStream)ra).getLength();

				DataInputStream dis = new DataInputStream(value.getBinaryStream());

				// The whole stream is read into a buffer sized from LimitedInputStream. An
				// IOException fails the request (1030).
				bytes = new byte[valueLength];

				try {
					dis.readFully(bytes);
					break;
				} catch (IOException exception) {
					throw new UtilException(1030);
				}
			}

			try {
				// For Unicode wire types the stream is read as a string and encoded as UTF-16LE.
				String valueString = value.getString(-1, errorFactory);

				if (valueString != null) {
					bytes = ByteStringCodec.encode("UTF-16LE", valueString.toCharArray());
					break;
				}

				return bytes;
			} catch (UnsupportedEncodingException paramException) {
				String[] msgArgs = { encryptionInfo.getAlias(), "NVARCHAR/NCHAR/LONGNVARCHAR", "UTF-16" };
				throw owner.connection.getExceptionFactory().createException(7076, msgArgs);
			}
		}
		case 15: {
			if (tdsType != -25 && tdsType != -17 && -16 != valueType) {
				InputStream ra = value.getBinaryStream();

				// If input has NULL value.
				if (ra == null) {
					return bytes;
				}

				// Same full read as for binary streams, using the stream object already fetched.
				valueLength = (int) ((LimitedInputStream)ra).getLength();

				DataInputStream dis = new DataInputStream(ra);

				bytes = new byte[valueLength];

				try {
					dis.readFully(bytes);
					break;
				} catch (IOException exception) {
					throw new UtilException(1030);
				}
			}

			try {
				String valueString = value.getString(-1, errorFactory);

				if (valueString != null) {
					bytes = ByteStringCodec.encode("UTF-16LE", valueString.toCharArray());
					break;
				}

				return bytes;
			} catch (UnsupportedEncodingException paramException) {
				String[] msgArgs = { encryptionInfo.getAlias(), "NVARCHAR/NCHAR/LONGNVARCHAR", "UTF-16" };
				throw owner.connection.getExceptionFactory().createException(7076, msgArgs);
			}
		}
		case 18: {
			String valueString = value.getString(-1, errorFactory);

			// If input has NULL value.
			if (valueString == null) {
				return bytes;
			}

			// Reader text follows the same encoding rules as plain strings.
			if (tdsType != -25 && tdsType != -17 && -16 != valueType) {
				if (tdsType != 39 && tdsType != 47 && tdsType != -89) {
					break;
				}
				if (charsetEncoder != null) {
					bytes = charsetEncoder.encode(valueString);
				} else {
					bytes = this.owner.currentCharset.encode(valueString);
				}
				break;
			}

			try {
				bytes = ByteStringCodec.encode("UTF-16LE", valueString.toCharArray());
				break;
			} catch (UnsupportedEncodingException paramException) {
				String[] msgArgs = { encryptionInfo.getAlias(), "NVARCHAR/NCHAR/LONGNVARCHAR", "UTF-16" };
				throw owner.connection.getExceptionFactory().createException(7076, msgArgs);
			}
		}
		default: {
			throw owner.connection.getExceptionFactory().createException(7046);
		}
		}

		return bytes;
	}


	/**
	 * Layout: scale byte, a length byte equal to the magnitude bytes plus 1, a sign byte, then the
	 * magnitude little-endian. For example, 12.34 gives 2, 3, 1, D2, 04. A null gives just the
	 * scale and a 0 length.
	 */
	static final byte[] encodeDecimal(BigDecimal bigDecimal, int scale) {
		byte ret[] = null;

		if (bigDecimal == null) {
			ret = new byte[2];
			ret[0] = (byte) scale;
			ret[1] = 0x00;
		} else {
			boolean negative = (bigDecimal.signum() < 0);
			if (bigDecimal.scale() < 0) {
				bigDecimal = bigDecimal.setScale(0);
			}
			BigInteger bi = bigDecimal.unscaledValue();
			// The magnitude is made positive first so toByteArray yields its bytes, not the
			// two's-complement form.
			if (negative) {
				bi = bi.negate();
			}

			byte[] b = bi.toByteArray();
			ret = new byte[b.length + 3];
			int index = 0;
			// scale, length, then sign byte (0x01 for non-negative)
			ret[index++] = (byte) bigDecimal.scale();
			ret[index++] = (byte) (b.length + 1);
			ret[index++] = (byte) (negative ? 0x00 : 0x01);
			// byte array is big endian convert to little endian
			for (int i = b.length - 1; i >= 0; i--) {
				ret[index++] = b[i];
			}
		}

		return ret;
	}


	private final byte[] uuidToBytes(java.util.UUID uuid) {
		ByteBuffer buffer = ByteBuffer.wrap(new byte[16]);
		// The first three fields are written little-endian, the last 8 bytes big-endian.
		long msb = uuid.getMostSignificantBits();
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt((int)(msb >>> 32));
		buffer.putShort((short)(msb >>> 16));
		buffer.putShort((short)msb);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.putLong(uuid.getLeastSignificantBits());
		return buffer.array();
	}


	public void setDeclaredLength(int length) {
		declaredLength = length;
	}


	/**
	 * @param b
	 *        true if the column is encrypted
	 */
	public void setEncrypted(boolean b) {
		encrypted = b;
	}


	public void setEncryptionForced(boolean b) {
		encryptionForced = b;
	}


	/**
	 * String families get MAX when precision or length is 0 or length is 65535, and otherwise the
	 * precision. For example, precision 50 with length 8000 gives "VARCHAR(50)".
	 */
	private final void computeDefaultTypeName(int typeCode) {
		switch (typeCode) {
		case -89:
		case -1:
		case 1:
		case 12:
		case 39:
		case 47:
		case 2005: {
			if (precision == 0 || length == 0 || length == 65535) {
				declaredType = "VARCHAR(MAX)";
			} else {
				declaredType = "VARCHAR(" + precision + ')';
			}
			break;
		}
		case -25:
		case -17:
		case -16:
		case -15:
		case -9:
		case 2011: {
			if (precision == 0 || length == 0 || length == 65535) {
				declaredType = "NVARCHAR(MAX)";
			} else {
				declaredType = "NVARCHAR(" + precision + ')';
			}
			break;
		}
		case 36: {
			declaredType = "UNIQUEIDENTIFIER";

			// The wire type becomes 36 only when encryption metadata is present.
			if (null != getEncryptionInfo()) {
				tdsType = 36;
			}
			break;
		}
		default: {
			break;
		}
		}
	}


	//
	// Computes the declared SQL type name of the parameter.
	//
	private final void computeDeclaredTypeFor(int jdbcType, int declaredLength, boolean nullable, BaseData va, boolean output, int scale, boolean unicode, int queryStyle, int charType, boolean determineType) throws SQLException {
		// The JDBC code is recorded for writeTypeMetadata, which has to see the same code.
		this.jdbcType = jdbcType;

		boolean valueIsNull = va == null || va.isNull();

		switch (jdbcType) {
		case -16:
		case -15:
		case -9:
		case 2011:
			unicode = true;
			// fall through
		case -1:
		case 1:
		case 12:
		case 2005:
		case 2009: {
			// The xml check mirrors the one in chooseTdsType, so both choosers agree on the xml
			// form.
			if (jdbcType == 2009 && owner.getTdsVersion() >= 3 && owner.getBufferCode() >= 9) {
				declaredType = "XML";
				break;
			}

			if (output) {
				boolean typeChosen = false;

				if (typeName != null && (queryStyle == 1 || queryStyle == 2 || queryStyle == 5)) {
					typeName = typeName.toUpperCase();

					if (typeName.equals("XML")) {
						declaredType = "XML";
						typeChosen = true;
					} else if (typeName.equals("DATE")) {
						declaredType = "DATE";
						typeChosen = true;
					} else if (typeName.equals("TIME")) {
						declaredType = "TIME(7)";
						typeChosen = true;
					} else if (typeName.equals("DATETIME2")) {
						declaredType = "DATETIME2(7)";
						typeChosen = true;
					} else if (typeName.equals("DATETIME")) {
						declaredType = "DATETIME";
						typeChosen = true;
					} else if (typeName.equals("SMALLDATETIME")) {
						declaredType = "SMALLDATETIME";
						typeChosen = true;
					} else if (!typeName.equals("VARCHAR") && !typeName.equals("CHAR") && !typeName.equals("VARCHAR(MAX)")) {
						if (!typeName.equals("NVARCHAR") && !typeName.equals("NCHAR") && !typeName.equals("NVARCHAR(MAX)")
								|| getEncryptionInfo() == null) {
							if (typeName.equals("UNIQUEIDENTIFIER")) {
								if (getEncryptionInfo() != null) {
									tdsType = 36;
								} else {
									// A uniqueidentifier without encryption is sent as 8000-length
									// text, varchar when charType is 1 and nvarchar otherwise.
									if (charType == 1) {
										typeIndex = 6;
										tdsType = -89;
									} else {
										typeIndex = 7;
										tdsType = -25;
									}
									actualLength = -1;
									length = 8000;
								}
								declaredType = "UNIQUEIDENTIFIER";
								typeChosen = true;
							}
						} else {
							if (length == 65535) {
								typeIndex = 152;
								tdsType = -25;
								declaredType = "NVARCHAR(MAX)";
							} else {
								typeIndex = 7;
								tdsType = -25;
								declaredLength = -25;
								declaredType = "NVARCHAR(4000)";
							}
							typeChosen = true;
						}
					} else {
						if (length == 65535) {
							declaredType = "VARCHAR(MAX)";
						} else {
							declaredType = "VARCHAR(8000)";
						}
						typeChosen = true;
					}
				}

				// With no input and no accepted hint, the declaration follows the same length and
				// charType rule as chooseTdsType.
				if (!typeChosen && !nullable) {
					if (length == 65535) {
						if (charType == 1) {
							declaredType = "VARCHAR(MAX)";
						} else {
							declaredType = "NVARCHAR(MAX)";
						}
					} else if (charType == 1) {
						declaredType = "VARCHAR(8000)";
					} else {
						declaredType = "NVARCHAR(4000)";
					}
				}
			}

			if (nullable && !valueIsNull) {
				typeSwitch: switch (va.getType()) {
				case 14:
				case 16:
				case 17: {
					Check.verify("Unexpected input stream.", false);
					break;
				}
				case 15: {
					switch (declaredLength) {
					case -89:
					case -25:
					case -17:
					case 39:
					case 47:
						computeDefaultTypeName(declaredLength);
						break;
					case 35:
						declaredType = "TEXT";
						break;
					case 99:
						declaredType = "NTEXT";
						break;
					default:
						if (actualLength > 8000) {
							if (tdsVersion < 3) {
								declaredType = "TEXT";
							} else {
								declaredType = "VARCHAR(MAX)";
							}
						} else {
							declaredType = "VARCHAR(8000)";
						}

						// In this default path the parameter's own encoder is dropped unless
						// encryption metadata exists.
						if (getEncryptionInfo() == null && charsetEncoder != null) {
							charsetEncoder = null;
						}
						break;
					}
					break;
				}
				case 18: {
					switch (declaredLength) {
					case -89:
					case -25:
					case -17:
					case 39:
					case 47:
						computeDefaultTypeName(declaredLength);
						break;
					case 35:
						declaredType = "TEXT";
						break;
					case 99:
						declaredType = "NTEXT";
						break;
					default:
						if (actualLength > 4000) {
							if (tdsVersion < 3) {
								declaredType = "NTEXT";
								break;
							}
							declaredType = "NVARCHAR(MAX)";
							break;
						}
						declaredType = "NVARCHAR(4000)";
						break;
					}
					break;
				}
				case 20: {
					switch (declaredLength) {
					case -89:
					case 39:
					case 47:
						declaredType = "VARCHAR(MAX)";
						break;
					case -25:
					case -17:
						declaredType = "NVARCHAR(MAX)";
						break;
					case 35:
						declaredType = "TEXT";
						break;
					case 99:
						declaredType = "NTEXT";
						break;
					default:
						declaredType = "NVARCHAR(MAX)";
						break;
					}
					break;
				}
				default: {
					switch (declaredLength) {
					case -89:
					case -25:
					case -17:
					case 39:
					case 47:
						computeDefaultTypeName(declaredLength);
						break typeSwitch;
					case 35:
						declaredType = "TEXT";
						break typeSwitch;
					// A declared uniqueidentifier is sent as type 36 only with encryption
					// metadata. Otherwise it is sent as 8000-length text.
					case 36:
						if (getEncryptionInfo() != null) {
							tdsType = 36;
						} else {
							if (unicode) {
								typeIndex = 7;
								tdsType = -25;
							} else {
								typeIndex = 6;
								tdsType = -89;
							}
							length = 8000;
						}
						declaredType = "UNIQUEIDENTIFIER";
						break typeSwitch;
					case 40:
					case 41:
					case 42:
					case 43:
					case 111:
						// The temporal declarations take the scale from fractionalScale, not from
						// the scale chooseTdsType computed.
						try {
							if (declaredLength == 42) {
								declaredType = "DATETIME2(" + fractionalScale + ')';
								break typeSwitch;
							}
							if (declaredLength == 41) {
								declaredType = "TIME(" + fractionalScale + ')';
								break typeSwitch;
							}
							if (declaredLength == 40) {
								declaredType = "DATE";
								break typeSwitch;
							}
							if (declaredLength == 43) {
								declaredType = "DATETIMEOFFSET(" + fractionalScale + ')';
								break typeSwitch;
							}
							declaredType = "DATETIME";
							break typeSwitch;
						} catch (Exception e) {
							break;
						}
					case 99:
						declaredType = "NTEXT";
						break typeSwitch;
					default:
						break;
					}

					// Re-chooses the string type as chooseTdsType does. Encoding here applies only
					// while the value is still string storage, so bytes already encoded are not
					// encoded twice.
					boolean useUnicode = unicode;

					if (useUnicode) {
						if (actualLength > 4000) {
							if (tdsVersion < 3) {
								typeIndex = 9;
								length = maxNTextLength;
								tdsType = 99;
							} else {
								typeIndex = 152;
								tdsType = -25;
								length = 65535;
							}
						} else {
							typeIndex = 7;
							length = 8000;
							tdsType = -25;
						}
					} else {
						try {
							// chooseTdsType may have encoded the string already
							if (actualLength > 0 && actualLength <= 8000 && value.getType() == 10) {
								byte[] buffer;
								if (charsetEncoder != null) {
									buffer = charsetEncoder.encode(value.getStringValue());
								} else {
									buffer = this.owner.currentCharset.encode(value.getStringValue());
								}
								actualLength = buffer.length;
								value = getOrCreateValue(2);
								value.setBytes(buffer);
							}
						} catch (UtilException e) {
						}

						if (actualLength > 8000) {
							if (tdsVersion < 3) {
								typeIndex = 8;
								length = maxTextLength;
								tdsType = 35;
							} else {
								typeIndex = 151;
								tdsType = -89;
								length = 65535;
							}
						} else {
							typeIndex = 6;
							length = 8000;
							tdsType = -89;
						}
					}

					// The name follows declared length -15 or the JDBC code. For example, JDBC
					// code 12 with precision 0 gives "VARCHAR(MAX)".
					computeDefaultTypeName(declaredLength == -15 ? declaredLength : jdbcType);
					break;
				}
				}
			} else if (nullable && valueIsNull) {
				boolean useUnicode = unicode;
				// For a null, JDBC codes 12 and 2005 are sent non-Unicode even when the Unicode
				// flag is set.
				if (unicode && (jdbcType == 12 || jdbcType == 2005)) {
					useUnicode = false;
				}

				if (useUnicode) {
					if (length == 65535) {
						typeIndex = 152;
						tdsType = -25;
					} else {
						typeIndex = 7;
						tdsType = -25;
						length = 8000;
					}
				} else if (length == 65535) {
					typeIndex = 151;
					tdsType = -89;
				} else {
					typeIndex = 6;
					tdsType = -89;
					length = 8000;
				}

				computeDefaultTypeName(declaredLength == 36 ? declaredLength : jdbcType);
			}
			break;
		}
		case -7:
		case 16: {
			declaredType = "BIT";
			break;
		}
		case -6: {
			declaredType = "TINYINT";
			break;
		}
		case -5: {
			declaredType = "BIGINT";
			break;
		}
		case -4:
		case -3:
		case -2:
		case 2004: {
			boolean typeChosen = false;

			// A binary output without a type name always declares VARBINARY(8000).
			if (output) {
				if (typeName != null && typeName.toUpperCase().equals("VARBINARY(MAX)") && (queryStyle == 1 || queryStyle == 2 || queryStyle == 5)) {
					declaredType = "VARBINARY(MAX)";
				} else {
					declaredType = "VARBINARY(8000)";
				}

				if (typeName == null) {
					declaredType = "VARBINARY(8000)";
				}
			}

			if (nullable && !valueIsNull) {
				switch (va.getType()) {
				case 14:
				case 15: {
					if (!typeChosen) {
						// The precision, or 8000 when there is none, sets the declared size, and
						// length 65535 forces MAX.
						if (precision == 0) {
							declaredType = "VARBINARY(8000)";
						} else {
							declaredType = "VARBINARY(" + precision + ')';
						}

						if (length == 65535) {
							declaredType = "VARBINARY(MAX)";
						}
					}
					break;
				}
				case 16:
				case 17: {
					Check.verify("Unexpected input stream.", false);
					break;
				}
				case 18: {
					Check.verify("Unexpected input stream.", false);
					break;
				}
				case 19: {
					if (precision == 0) {
						declaredType = "VARBINARY(8000)";
					} else {
						declaredType = "VARBINARY(" + precision + ')';
					}

					if (length == 65535) {
						declaredType = "VARBINARY(MAX)";
					}
					break;
				}
				default: {
					if (precision == 0) {
						declaredType = "VARBINARY(8000)";
					} else {
						declaredType = "VARBINARY(" + precision + ')';
					}

					// For JDBC code -4 a value is always declared VARBINARY(MAX).
					if (jdbcType == -4) {
						declaredType = "VARBINARY(MAX)";
					}
					break;
				}
				}
				break;
			}

			if (nullable && valueIsNull) {
				if (precision == 0) {
					declaredType = "VARBINARY(8000)";
				} else {
					declaredType = "VARBINARY(" + precision + ')';
				}

				// A null becomes VARBINARY(MAX) when the declared length is -91 or the length is
				// 65535.
				if (declaredLength != -91 && length != 65535) {
					break;
				}

				declaredType = "VARBINARY(MAX)";
			}
			break;
		}
		case 2:
		case 3: {
			// Declared lengths 60 and 122 switch to the money forms. getValueBytes and
			// writeTypeMetadata both read the resulting tdsType.
			if (declaredLength == 60) {
				tdsType = 60;
				declaredType = "MONEY";
				break;
			}

			if (declaredLength == 122) {
				tdsType = 122;
				declaredType = "SMALLMONEY";
				break;
			}

			// With no precision, 18 is used; for example, fractionalScale 2 declares
			// "DECIMAL(18,2)".
			if (precision == 0) {
				precision = 18;
			}

			declaredType = "DECIMAL(" + precision + "," + fractionalScale + ')';
			break;
		}
		case 4: {
			declaredType = "INT";
			break;
		}
		case 5: {
			declaredType = "SMALLINT";
			break;
		}
		case 6:
		case 8: {
			declaredType = "FLOAT";
			break;
		}
		case 7: {
			declaredType = "REAL";
			break;
		}
		case 91:
		case 92:
		case 93: {
			if (tdsVersion > 3) {
				// Mirrors the temporal choice in chooseTdsType for values. Declared length 58
				// additionally maps to smalldatetime, which reuses typeIndex 5.
				if (nullable && !valueIsNull) {
					switch (declaredLength) {
					case 40:
						declaredType = "DATE";
						break;
					case 41:
						declaredType = "TIME(" + fractionalScale + ')';
						break;
					case 42:
						declaredType = "DATETIME2(" + fractionalScale + ')';
						break;
					case 43:
						declaredType = "DATETIMEOFFSET(" + fractionalScale + ')';
						break;
					case 58:
						typeIndex = 5;
						tdsType = 58;
						declaredType = "SMALLDATETIME";
						break;
					case 111:
						declaredType = "DATETIME";
						break;
					default: {
						SQLServerImplConnection conn = (SQLServerImplConnection)owner.connection.protocol;
						if (conn.dateTimeMapping == 1) {
							declaredType = "DATETIME";
							break;
						}
						if (conn.dateTimeMapping == 2) {
							declaredType = "DATETIMEOFFSET(" + fractionalScale + ')';
							break;
						}
						if (jdbcType == 91) {
							declaredType = "DATE";
							break;
						}
						if (jdbcType == 92) {
							declaredType = "TIME(" + fractionalScale + ')';
							break;
						}
						declaredType = "DATETIMEOFFSET(" + fractionalScale + ')';
						break;
					}
					}
					break;
				}

				if (typeName != null) {
					typeName = typeName.toUpperCase();

					if (typeName.equals("DATE")) {
						declaredType = "DATE";
						break;
					}
					if (typeName.equals("TIME")) {
						declaredType = "TIME(" + fractionalScale + ')';
						break;
					}
					if (typeName.equals("DATETIME2")) {
						declaredType = "DATETIME2(" + fractionalScale + ')';
						break;
					}
					if (!typeName.equals("DATETIME") && !typeName.equals("SMALLDATETIME")) {
						declaredType = "DATETIMEOFFSET(" + fractionalScale + ')';
						break;
					}
					// SMALLDATETIME keeps type 58 only for encrypted parameters with metadata and
					// is otherwise sent as datetime.
					if (typeName.equals("SMALLDATETIME")) {
						declaredType = "SMALLDATETIME";
						if (encrypted && getEncryptionInfo() != null) {
							tdsType = 58;
							break;
						}
						tdsType = 111;
						break;
					}
					declaredType = "DATETIME";
					tdsType = 111;
					break;
				}

				// The null mappings mirror chooseTdsType. For datetime-like codes, the declared
				// length can then pick datetime2, smalldatetime or datetime.
				SQLServerImplConnection conn = (SQLServerImplConnection)owner.connection.protocol;
				if (conn.nullDateTimeMapping == 1) {
					declaredType = "DATETIME";
					break;
				}
				if (conn.nullDateTimeMapping == 2) {
					declaredType = "DATETIMEOFFSET(" + fractionalScale + ')';
					break;
				}
				if (jdbcType == 91) {
					declaredType = "DATE";
					break;
				}
				if (jdbcType == 92) {
					declaredType = "TIME(" + fractionalScale + ')';
					break;
				}

				switch (declaredLength) {
				case 42:
					typeIndex = 156;
					tdsType = 42;
					declaredType = "DATETIME2(" + fractionalScale + ')';
					break;
				case 58:
					typeIndex = 5;
					if (encrypted && getEncryptionInfo() != null) {
						tdsType = 58;
					} else {
						tdsType = 111;
					}
					declaredType = "SMALLDATETIME";
					break;
				case 111:
					typeIndex = 5;
					tdsType = 111;
					declaredType = "DATETIME";
					break;
				default:
					typeIndex = 157;
					tdsType = 43;
					declaredType = "DATETIMEOFFSET(" + fractionalScale + ')';
					break;
				}

				// Without encryption metadata, the wire type for a null here always goes back to
				// datetimeoffset (typeIndex 157), whatever declaration was picked.
				if (getEncryptionInfo() == null) {
					typeIndex = 157;
					tdsType = 43;
				}
			}
			break;
		}
		default: {
			throw errorFactory.createException(6022);
		}
		}

		// Declared length 98 overrides every earlier choice of the declared type name.
		if (declaredLength == 98) {
			declaredType = "SQL_VARIANT";
		}
	}
}
