package dratalix.jdbc.sqlserverbase;

/**
 * Walks a list escape (type 8208) whose parenthesized list holds "name value" entries (type 1024)
 * and condition entries (type 1025). hasNext and hasNextCondition each step to the next entry of
 * their kind; the getters read the entry stepped to.
 */
public class EscapeCursor extends EscapeNode {

    private static String footprint = "$Revision: #1 $";

    /**
     * Type code of a condition entry; name-value entries use EscapeToken.ARGUMENT.
     */
    static final int CONDITION = 1025;

    private final EscapeToken head;

    private EscapeToken entry;

    private boolean entryStarted;

    private EscapeToken condition;

    private boolean conditionStarted;

    public EscapeCursor(EscapeToken token, ExceptionFactory fact) {
        super(token, fact);
        // Only the first parenthesized group is walked; with none, head is null and both hasNext
        // methods return false at once.
        EscapeToken group = token.findChild(EscapeToken.GROUP);
        head = (group == null) ? null : group.getChild();
    }

    /**
     * Before the first step the search starts at head itself; after that it starts after from.
     * Tokens of other types, such as commas, are skipped.
     */
    private EscapeToken nextOfType(EscapeToken from, boolean started, int type) {
        EscapeToken tok = started ? (from == null ? null : from.getNext()) : head;
        while (tok != null && tok.type != type) {
            tok = tok.getNext();
        }
        return tok;
    }

    public boolean hasNext() {
        // Once past the last entry the cursor stays at the end; it cannot be rewound.
        if (entryStarted && entry == null) {
            return false;
        }
        entry = nextOfType(entry, entryStarted, EscapeToken.ARGUMENT);
        entryStarted = true;
        return entry != null;
    }

    /**
     * The first word of the current entry.
     */
    public String getName() {
        String text = entryText();
        // Split at the first whitespace of the trimmed, translated entry: "timeout 30" gives name
        // "timeout" and value "30", while "nowait" gives value null.
        int split = firstSpace(text);
        return (split < 0) ? text : text.substring(0, split);
    }

    /**
     * What follows the name in the current entry, or null for an entry that is only a name.
     */
    public String getValue() {
        String text = entryText();
        int split = firstSpace(text);
        return (split < 0) ? null : text.substring(split + 1).trim();
    }

    public boolean hasNextCondition() {
        if (conditionStarted && condition == null) {
            return false;
        }
        condition = nextOfType(condition, conditionStarted, CONDITION);
        conditionStarted = true;
        return condition != null;
    }

    public String getCondition() {
        // Empty before the first successful hasNextCondition and after the last one.
        return (condition == null) ? "" : escapeCache.translateOrEmpty(condition, exceptionFactory);
    }

    /**
     * The number of non-blank tokens in the current condition.
     */
    public int getConditionTokenCount() {
        int count = 0;
        if (condition != null) {
            // Only direct children are counted, so a nested group counts as one token.
            for (EscapeToken tok = condition.getChild(); tok != null; tok = tok.getNext()) {
                if (tok.type != EscapeToken.WHITESPACE) {
                    count++;
                }
            }
        }
        return count;
    }

    private String entryText() {
        return (entry == null) ? "" : escapeCache.translateOrEmpty(entry, exceptionFactory);
    }

    private static int firstSpace(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (Character.isWhitespace(text.charAt(i))) {
                return i;
            }
        }
        return -1;
    }
}
