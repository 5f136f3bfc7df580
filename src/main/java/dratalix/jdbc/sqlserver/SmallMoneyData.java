/*
 * Abstract base for 4-byte smallmoney values: decimalValue assembles the bytes as a little-endian
 * signed integer and returns it with a scale of four decimal places.
 */
package dratalix.jdbc.sqlserver;

import java.math.BigDecimal;
import java.sql.SQLException;

import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.BaseDecimalData;

public abstract class SmallMoneyData extends BaseDecimalData {

	public SmallMoneyData(BaseConnection con, int srcJdbcType) {
		super(con, srcJdbcType, 4, 10, 4);
	}

	// Little-endian 4-byte integer scaled by four decimal places
	@Override
	protected BigDecimal decimalValue() throws SQLException {
		// Masking the lower three bytes strips sign extension, and the top byte stays unmasked so
		// it carries the sign. Example: {0x10, 0x27, 0, 0} gives 10000, which is 1.0000.
		int scaledValue =
		    (data[0] & 0xFF) |
		    (data[1] << 8 & 0xFF00) |
		    (data[2] << 16 & 0xFF0000) |
		    (data[3] << 24);
		return BigDecimal.valueOf(scaledValue, 4);
	}
}
