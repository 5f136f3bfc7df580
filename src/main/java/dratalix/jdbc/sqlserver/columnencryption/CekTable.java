package dratalix.jdbc.sqlserver.columnencryption;

/**
 * Describes the set of column encryption keys (CEK).
 * 
 * Each entry in this table is identified by an ordinal and holds the
 * list of values for that CEK.
 */
public class CekTable {
	private CekValueList[] entries;

	/**
	 * Creates an empty Cek Table.
	 * 
	 * @param size the number of (null) entries allocated for the table
	 */
	public CekTable(int size) {
		// All slots start as null until setEntry fills them.
		entries = new CekValueList[size];
	}

	/**
	 * Access the CEK entry for a given ordinal.
	 * 
	 * @param ordinal the CEK number to access
	 * @return the CEK entry at the ordinal
	 */
	public CekValueList getEntry(int ordinal) {
		// The ordinal must lie in 0..size()-1, otherwise an ArrayIndexOutOfBoundsException is
		// thrown.
		return entries[ordinal];
	}

	/**
	 * Sets the CEK table entry for the given ordinal.
	 * 
	 * @param ordinal the ordinal number
	 * @param valueList the CEK entry for the ordinal
	 */
	public void setEntry(int ordinal, CekValueList valueList) {
		entries[ordinal] = valueList;
	}

	/**
	 * The count of entries in the table.
	 *
	 * @return the number of entries in the table.
	 */
	public int size() {
		return entries.length;
	}
}
