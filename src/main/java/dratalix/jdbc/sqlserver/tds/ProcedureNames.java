package dratalix.jdbc.sqlserver.tds;

/**
 * Names of the system procedures that an RPC request names by id (0xFFFF followed by the id). A
 * TDS 7.0 server does not take the ids, so the request sends the name instead:
 * names[id - 1] is the procedure with that id.
 */
final class ProcedureNames {
   private static String footprint = "$Revision: #1 $";

   /**
    * Order is fixed: the entry for id n sits at index n - 1, so inserting or reordering breaks
    * every lookup after that point.
    */
   static final String[] names = {
      "sp_cursor",            // 1
      "sp_cursoropen",        // 2
      "sp_cursorprepare",     // 3
      "sp_cursorexecute",     // 4
      "sp_cursorprepexec",    // 5
      "sp_cursorunprepare",   // 6
      "sp_cursorfetch",       // 7
      "sp_cursoroption",      // 8
      "sp_cursorclose",       // 9
      "sp_executesql",        // 10
      "sp_prepare",           // 11
      "sp_execute",           // 12
      "sp_prepexec",          // 13
      "sp_prepexecrpc",       // 14
      "sp_unprepare"          // 15
   };

   /**
    * Holds only the table; no instances.
    */
   private ProcedureNames() {
   }
}
