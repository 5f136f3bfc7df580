/*
 * Decodes a money value held as little-endian bytes into a BigDecimal with scale 4. A 4-byte value
 * is one signed 32-bit integer. Any other length is read as 8 bytes: the first four give the high
 * 32 bits and the last four give the low 32 bits.
 */
package dratalix.jdbc.sqlserver;

import java.math.BigDecimal;
import java.sql.SQLException;

import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.BaseDecimalData;

public abstract class MoneyValue extends BaseDecimalData
{
    public MoneyValue(BaseConnection conn, int jdbcType)
   {
         super(conn, jdbcType, 8, 19, 4);
      }

    @Override
    protected BigDecimal decimalValue() throws SQLException
    {
        // Construct a big decimal from the unscaled value of a money object.
        BigDecimal result;
        if (length == 4)
        {
            int intVal = (data[0] & 0xFF) |
                           (data[1] << 8 & 0xFF00) |
                           (data[2] << 16 & 0xFF0000) |
                           (data[3] << 24);
            // Scale 4 divides the integer by 10000, so bytes 0x10 0x27 0x00 0x00 give 10000, which
            // becomes 1.0000.
            result = BigDecimal.valueOf(intVal,4);
        } else
        {
            long longVal = (data[0] & 0xFF) |
                           (data[1] & 0xFF) << 8 |
                           (data[2] & 0xFF) << 16 |
                           (data[3]) << 24;
            // The low half is masked with 0xFFFFFFFFL so that the sign of byte 7 does not spread
            // into the high half once the two halves are OR-ed.
            longVal = longVal << 32 |
                          ((data[4] & 0xFF) |
                          (data[5] & 0xFF) << 8 |
                          (data[6] & 0xFF) << 16 |
                          (data[7]) << 24) & 0xFFFFFFFFL;
            result = BigDecimal.valueOf(longVal,4);
        }

        return result;
    }

}
