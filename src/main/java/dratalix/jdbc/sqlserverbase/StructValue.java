package dratalix.jdbc.sqlserverbase;

/**
 * A driver-made java.sql.Struct: it hands its attributes to a statement or result set as a value
 * slot.
 */
public interface StructValue extends java.sql.Struct
{
	/**
	 * The struct's attributes as one slot a statement can bind or a result set can read.
	 */
	BaseData toSqlValue() throws java.sql.SQLException;
}
