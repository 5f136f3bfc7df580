/*
 * Tests the XA branch state rules of ConnectionXAResource through Recorded, whose protected branch
 * methods append a word to sent instead of talking to a server. Each test calls start, end,
 * prepare and commit, sometimes out of order. It checks both the XAException code of each refused
 * call and, through sent, that a refused call never reached a branch method.
 */
package dratalix.jdbcx.sqlserverbase;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.jupiter.api.Test;

class ConnectionXAResourceTest {

	// Records the server requests instead of sending them.
	static class Recorded extends ConnectionXAResource {
		final List<String> sent = new ArrayList<String>();

		public void open(int loginTimeout) {}
		public void close() {}
		public void flush() {}
		protected void startBranch(Xid xid, int flags) { sent.add("start"); }
		protected void endBranch(Xid xid, int flags) { sent.add("end"); }
		protected int prepareBranch(Xid xid) { sent.add("prepare"); return XA_OK; }
		protected void commitBranch(Xid xid, boolean onePhase) { sent.add("commit"); }
		protected void rollbackBranch(Xid xid) { sent.add("rollback"); }
		protected void forgetBranch(Xid xid) { sent.add("forget"); }
		protected Xid[] recoverBranches(int flag) { return new Xid[0]; }
	}

	// A new Xid object each time: branches are matched by value.
	static Xid xid(int branch) {
		// Each call builds a new Xid object with equal format id, global id and qualifier, so the
		// resource has to match branches by value.
		return new Xid() {
			public int getFormatId() { return 1; }
			public byte[] getGlobalTransactionId() { return new byte[] {7}; }
			public byte[] getBranchQualifier() { return new byte[] {(byte) branch}; }
		};
	}

	static int code(Executable call) {
		// Returns the errorCode of the XAException the call must throw; the test fails if the call
		// returns normally.
		return assertThrows(XAException.class, call::run).errorCode;
	}

	interface Executable {
		void run() throws XAException;
	}

	@Test
	void aBranchIsCompletedOnlyAfterItsAssociationEnds() throws Exception {
		Recorded resource = new Recorded();

		resource.start(xid(1), XAResource.TMNOFLAGS);
		// While xid 1 is still associated, preparing it and starting another branch are both
		// refused with XAER_PROTO.
		assertEquals(XAException.XAER_PROTO, code(() -> resource.prepare(xid(1))));
		assertEquals(XAException.XAER_PROTO, code(() -> resource.start(xid(2), XAResource.TMNOFLAGS)));
		resource.end(xid(1), XAResource.TMSUCCESS);
		// After end, starting xid 1 again with TMNOFLAGS is refused as a duplicate.
		assertEquals(XAException.XAER_DUPID, code(() -> resource.start(xid(1), XAResource.TMNOFLAGS)));
		resource.prepare(xid(1));
		resource.commit(xid(1), false);

		// The refused calls are missing from this list because they were rejected before any
		// branch method ran.
		assertEquals(List.of("start", "end", "prepare", "commit"), resource.sent);
	}

	@Test
	void onlyASuspendedBranchIsResumed() throws Exception {
		Recorded resource = new Recorded();

		resource.start(xid(1), XAResource.TMNOFLAGS);
		resource.end(xid(1), XAResource.TMSUSPEND);
		// Resuming xid 2, which was never suspended, is refused; only the suspended xid 1 may be
		// resumed.
		assertEquals(XAException.XAER_PROTO, code(() -> resource.start(xid(2), XAResource.TMRESUME)));
		resource.start(xid(1), XAResource.TMRESUME);
		resource.end(xid(1), XAResource.TMSUCCESS);

		assertEquals(List.of("start", "end", "start", "end"), resource.sent);
	}
}
