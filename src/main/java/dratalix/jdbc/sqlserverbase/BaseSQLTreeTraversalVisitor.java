package dratalix.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * Interface to a class that knows how to visit nodes in the
 * tree. 
 */
public interface BaseSQLTreeTraversalVisitor {

	/** revision information */
	public static final String footprint = "$Revision: #1 $";

	/**
	 * The return value and the meaning of direction are decided by the tree walker that calls this
	 * visitor.
	 */
	public boolean visit(EscapeToken p,int direction) throws SQLException;
}
