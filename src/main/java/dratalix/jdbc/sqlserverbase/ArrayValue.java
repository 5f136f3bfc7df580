package dratalix.jdbc.sqlserverbase;

/**
 * A driver-made java.sql.Array: it hands its contents to a statement or result set as a value
 * slot.
 */
public interface ArrayValue extends java.sql.Array
{
	BaseData toSqlValue() throws java.sql.SQLException;
}
