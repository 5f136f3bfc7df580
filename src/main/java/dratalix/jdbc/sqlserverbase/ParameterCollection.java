package dratalix.jdbc.sqlserverbase;

import java.sql.SQLException;
import java.util.Arrays;

/**
 * Holds the input and output slots of a statement up to capacity, plus optional per-position info.
 * The first access fixes the addressing mode to index or name. Using the other mode then fails
 * with 07009 until reset().
 */
public class ParameterCollection {
	static private String footprint = "$Revision: #2 $";
	/**
	 * Creates the exceptions to throw. 
	 */
	private ExceptionFactory errors;
	
	public ParameterInfo[] infos;
	
	/**
	 * Our input parameters
	 */
	public ParameterValue[] inputs;
	/**
	 * Our outputs parameters
	 */
	public ParameterValue[] outputs;
	
	private int capacity;
	/**
	 * Slots used by name addressing, shared by inputs and outputs; index addressing never raises
	 * it.
	 */
	int count = 0;
	

	
	/**
	 * The current addressing mode of the parameters -- 0 unset, 1 by name, 2 by index
	 */
	public int state = 0;
	/** 
	 * used to indicate that there are output parameters.
	 */
	boolean hasOutputs = false;
	
	/**
	 * Set when a parameter's type or the set of values changed since the last execution, so the
	 * parameters have to be described to the server again.
	 */
	public boolean typesChanged = false;

	/**
	 * If this parameter collection may be cached.
	 */
	public boolean cacheable = true;
	
	/**
	 * The conneciton through which this parameter shall be created 
	 */
	public BaseConnection connection;
	
	public ParameterCollection(int capac, ExceptionFactory errors, BaseConnection con) {
		capacity = capac;
		inputs = new ParameterValue[capacity];
		outputs = new ParameterValue[capacity];
		this.errors = errors;
		connection = con;
	}
	
	public ParameterCollection(ParameterCollection pcol, ExceptionFactory errors, BaseConnection con) throws SQLException {
		copyFrom(pcol, errors, con);
	}
	
	/**
	 * Arrays are reused when large enough. hasOutputs is only ever set here, never cleared.
	 */
	public void copyFrom(ParameterCollection pcol, ExceptionFactory errors, BaseConnection con) throws SQLException {
		count = pcol.count;
		state = pcol.state;
		cacheable = pcol.cacheable;
		capacity = pcol.capacity;
		if (inputs == null || inputs.length < capacity) {
			inputs = new ParameterValue[capacity];
		}
		if (outputs == null || outputs.length < capacity) {
			outputs = new ParameterValue[capacity];
		}
		this.errors = errors;
		connection = con;
		
		// With no source infos, a large enough array of ours is emptied in place. Otherwise infos
		// becomes the source's array itself, shared rather than copied.
		if (pcol.infos == null && infos != null && infos.length >= capacity) {
			Arrays.fill(infos, null);
		} else {
			infos = pcol.infos;
		}
		
		// A null slot in the source leaves our existing entry untouched.
		for (int i = 0; i<capacity; i++) {
			if (pcol.inputs[i] != null) {
				if (inputs[i] == null) {
					inputs[i] = new ParameterValue(pcol.inputs[i], con);
				} else {
					inputs[i].copyFrom(pcol.inputs[i], con);
				}
			}
			if (pcol.outputs[i] != null) {
				if (outputs[i] == null) {
					outputs[i] = new ParameterValue(pcol.outputs[i], con);
				} else {
					outputs[i].copyFrom(pcol.outputs[i], con);
				}
				hasOutputs = true;
			}
		}
	}
	
	
	
	/**
	 * Sets the given position to the supplied parameter -- this is ONLY valid when parameters are addressed by index!
	 * 
	 * @param iNdx
	 * @throws SQLException
	 */
	public void setValueAt(int iNdx, int iOutput, ParameterValue pv) throws SQLException {
		
		
		if(state == 0)state = 2;
		// An index of 0 or below passes this test and reaches the catch below, giving the same
		// 07009 error.
		if (iNdx > capacity || state == 1) {
			throw errors.createException(6010, "07009");
		}
		try {
			// 1 means input and 2 means output; any other code stores nothing without error.
			if (iOutput == 1) {
				inputs[iNdx-1] = pv;
			} 
			else if (iOutput == 2) {
				outputs[iNdx-1] = pv;	
				hasOutputs = true;
			}
		}
		catch (ArrayIndexOutOfBoundsException ex) {
			throw errors.createException(6010, "07009");
		}
	}
	
	public void setNamedValue(String paramName, int iOutput, ParameterValue pv)  throws SQLException {
		if(state == 0) {
			state = 1;
		}
		if (state == 2) {
			throw errors.createException(6010, "07009");
		}
		try {
			boolean found = false;
			// The name is written onto pv before the lookup, even if the call then throws.
			pv.name = paramName;
			int i;
			if (iOutput == 1) {
				for (i = 0; i<count && !found; i++) {
					// Matching ignores case over the first count slots. A name found only as an
					// output still takes that position's input slot, so one name keeps one
					// position. Every non-null slot there must carry a name.
					if (inputs[i] != null && inputs[i].name.equalsIgnoreCase(paramName)) {
						inputs[i] = pv;
						found = true;
					} else if (outputs[i] != null && outputs[i].name.equalsIgnoreCase(paramName)) {
						inputs[i] = pv;
						found = true;
					}
				}
				if (!found) {
					// A new name takes the next position in both arrays, since count is shared.
					if (count >= capacity) {
						throw errors.createException(6010, "07009");
					} 
					inputs[count++] = pv;
				}
			} 
			
			else if (iOutput == 2) {
				for (i = 0; i<count && !found; i++) {
					if (outputs[i] != null && outputs[i].name.equalsIgnoreCase(paramName)) {
						outputs[i] = pv;
						found = true;
					} else if (inputs[i] != null && inputs[i].name.equalsIgnoreCase(paramName)) {
						outputs[i] = pv;
						found = true;
					}
				}
				if (!found) {
					if (count >= capacity) {
						throw errors.createException(6010, "07009");
					} 
					outputs[count++] = pv;
				}
				hasOutputs = true;
			}
		} catch (ArrayIndexOutOfBoundsException ex) {					
			throw errors.createException(6010, "07009");
		}
	}
	
	
	
	/**
	 * Returns the input parameter at the given 1-based index, creating it if needed.
	 * @throws SQLException
	 */
	public ParameterValue getOrCreateInput(int iNdx) throws SQLException {
		
		// index-based addressing
		if(state == 0)state = 2;
		if (iNdx > capacity || state == 1) {
			throw errors.createException(6010, "07009");
		}
		
		try {
			ParameterValue pv = inputs[iNdx-1];
			if (pv == null) {
				pv = new ParameterValue(connection);
				inputs[iNdx-1] = pv;
			}
			pv.extra = null;
			return pv;
		} catch (ArrayIndexOutOfBoundsException ex) {
			throw errors.createException(6010, "07009");
		}
	}
	
	/**
	 * Returns the input parameter with the given name, creating it if needed.
	 * @throws SQLException
	 */
	public ParameterValue getOrCreateByName(String pName) throws SQLException {
		if(state == 0) {
			state = 1;
		}
		if (state == 2) {
			throw errors.createException(6010, "07009");
		}
		
		ParameterValue pv = null;
		
		boolean found = false;
		for (int i = 0; i<count && !found; i++) {
			if (inputs[i] != null && inputs[i].name.equalsIgnoreCase(pName)) {
				pv = inputs[i];
				found = true;
			} else if (outputs[i] != null && outputs[i].name.equalsIgnoreCase(pName)) {
				// A name known only as an output gets a fresh input value at the same position.
				pv = new ParameterValue(connection);
				pv.name = pName;
				inputs[i] = pv;
				found = true;
			}
		}
		
		if (!found) {
			if (count >= capacity) {
				throw errors.createException(6010, "07009");
			}
			pv = new ParameterValue(connection);
			pv.name = pName;
			inputs[count++] = pv;
		}
		return pv;
	}
	
	
	/**
	 * Marks all the input parameters as unset and resets the count and addressing mode.
	 */
	public void reset() {
		// Inputs stay in place and are only marked unset, so their buffers can be reused. Outputs
		// are left alone.
		for (int i = 0; i<capacity; i++) {
			if (inputs[i] != null)
				inputs[i].resetModified();
		}
		count = 0;
		state = 0;
	}
	
	/**
	 * Clears all the output parameters.
	 * @param full. If true, then the output entries are removed.
	 */
	public void clearOutputs(boolean full)  {
		for (int i = 0; i<capacity; i++) {
			if (outputs[i] != null) {
				if (full) {
					// hasOutputs is cleared only when some output slot exists; with full false it
					// keeps its value.
					hasOutputs = false;
					outputs[i] = null;
				}
				else {
					outputs[i].resetModified();
				}
			}
		}
	}
	
	
	public void setDirty(boolean dirty) {
		typesChanged = dirty;
	}

	public int getCapacity() {
		return capacity;
	}
	
	/**
	 * true if outputs have been set.
	 */
	public boolean isOutputSet() {
		return hasOutputs;
	}
	
	/**
	 * Returns the input or output parameter at the given 1-based index.
	 * @param iNdx
	 * @throws SQLException
	 */
	public ParameterValue getValueAt(int iNdx, int output) throws SQLException {
		// Unlike setValueAt, the mode is neither checked nor changed. An empty slot, or a code
		// other than 1 or 2, yields null.
		if (iNdx > capacity) {
			throw errors.createException(6010, "07009");
		}
		try {
			ParameterValue pv = null;
			if (output == 1) {
				pv = inputs[iNdx-1];
			}
			else if (output == 2) {
				pv = outputs[iNdx-1];
			}
			return pv;
		} catch (ArrayIndexOutOfBoundsException ex) {
			throw errors.createException(6010, "07009");
		}
	}
	
	/**
	 * Returns the parameter specified by name, or null if none matches.
	 * @param pName
	 * @throws SQLException
	 */
	public ParameterValue findValue(String pName, int output) throws SQLException {
		try {
			ParameterValue pv = null;
			if (output == 1) {
				// Only the first count slots are searched, so nothing is found after index
				// addressing.
				for (int i = 0; i<count; i++) {
					if (inputs[i] != null && inputs[i].name.equalsIgnoreCase(pName)) {
						pv = inputs[i];
						break;
					}
				}
			} else if (output == 2) {
				for (int i = 0; i<count; i++) {
					if (outputs[i] != null && outputs[i].name.equalsIgnoreCase(pName)) {
						pv = outputs[i];
						break;
					}
				}
			}
			return pv;
		} catch (ArrayIndexOutOfBoundsException ex) {
			throw errors.createException(6010, "07009");
		}
	}
	
	public ParameterValue getInput(int iNdx) {
		// No bounds check: an out-of-range index throws ArrayIndexOutOfBoundsException directly.
		return inputs[iNdx-1];
	}
	public ParameterValue getOutput(int iNdx) {
		return outputs[iNdx-1];
	}
	
	/**
	 * Returns true if we have all the parameter data needed.
	 */
	protected boolean isComplete() {
		boolean complete = true;
		int cnt = 0;
		int cntInput = 0; 
		int cntOutput = 0;
		// By index, a position counts once if its input is modified or, failing that, it has any
		// output. Example: capacity 3, inputs 1 and 2 set, output 3 present gives 3, so complete.
		// By name, count must reach capacity.
		if (state == 2) {
			for (int i = 0; i<capacity; i++) {
				if (inputs[i] != null && inputs[i].isBound()) {
					cntInput++;
				} else if (outputs[i]!= null) {
					cntOutput++;
				}
			}
			cnt = cntInput + cntOutput;
			if (cnt < capacity) 
				complete = false;
		} else {
			if (count < capacity) 
				complete = false;
		}
		return complete;
	}
	
	/**
	 * @param iNdx
	 * @param info
	 */
	public void setInfo(int iNdx, ParameterInfo info) {
		if (infos == null) {
			infos = new ParameterInfo[capacity];
		}
		// iNdx is 0-based here, unlike the value accessors.
		infos[iNdx] = info;
	}
	
	/**
	 * Returns the parameter info at the given 0-based index.
	 * @throws SQLException
	 */
	public ParameterInfo getInfo(int iNdx) throws SQLException {
		try {
			// Missing info gives error 6088; a negative index reaches the catch and gives 07009.
			if (infos == null || iNdx > capacity-1 ||infos[iNdx] == null) {
				throw errors.createException(6088);
			} else {
				return infos[iNdx];
			}
		} catch (ArrayIndexOutOfBoundsException ex) {
			throw errors.createException(6010, "07009");
		}
	}
	
	/**
	 * true if parameter infos have been set.
	 */
	public boolean hasInfos() {
		// Only slot 0 is checked, and an empty array counts as set.
		return infos != null && ((infos.length == 0) || (infos[0] != null));
	}

}
