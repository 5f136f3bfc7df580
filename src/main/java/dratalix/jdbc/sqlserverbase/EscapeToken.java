package dratalix.jdbc.sqlserverbase;

/**
 * Node of the tree SqlCommand builds for a JDBC escape, linked first-child/next-sibling. An escape
 * node has the escape's type code (8193 {t}, 8194 {d}, 8196 {ts}, 8200 {fn}, 8209 {call},
 * 8210 {?= call}, 8212 {escape}, 8214 {oj}) and as children the opening brace, the keyword, the
 * parts of the escape and the closing brace. Leaves carry their SQL text (trailing whitespace
 * included); an argument list holds arguments (type 1024) separated by commas (type 1019).
 * Joining all leaf texts gives back the escape as written.
 */
public class EscapeToken {

    private static String footprint = "$Revision: #1 $";

    /** A leaf with plain SQL text. */
    static final int TEXT = 0;
    static final int PARAMETER = 8;
    /**
     * The quoted text of a date, time or timestamp literal escape.
     */
    static final int LITERAL = 14;
    /**
     * EscapeCursor leaves these out when counting condition tokens.
     */
    static final int WHITESPACE = 17;
    /** A comma between list entries. */
    static final int SEPARATOR = 1019;
    /** A procedure name in {call}. */
    static final int NAME = 1021;
    /** A parenthesized group; its text is the opening and its suffix the closing parenthesis. */
    static final int GROUP = 1023;
    /** One entry of an argument or column list. */
    static final int ARGUMENT = 1024;

    int type;

    /** Leaf text, or the text written before the children of an inner node. */
    String text;

    /** Text written after the children of an inner node. */
    String suffix = "";

    /** For an escape node: the translator's SQL, or null when the escape stays as written. */
    String translation;

    private EscapeToken child;

    private EscapeToken next;

    EscapeToken(int type, String text) {
        this.type = type;
        this.text = text;
    }

    public EscapeToken getNext() {
        return next;
    }

    public EscapeToken getChild() {
        return child;
    }

    /**
     * Appends a child after the last one and returns it.
     */
    EscapeToken add(EscapeToken node) {
        // Each append walks the sibling chain, so adding n children follows about n²/2 links.
        if (child == null) {
            child = node;
        } else {
            EscapeToken last = child;
            while (last.next != null) {
                last = last.next;
            }
            last.next = node;
        }
        return node;
    }

    /**
     * Returns the first child of the given type, or null.
     */
    final EscapeToken findChild(int childType) {
        for (EscapeToken tok = child; tok != null; tok = tok.next) {
            if (tok.type == childType) {
                return tok;
            }
        }
        return null;
    }

    /**
     * The subtree as SQL. With original set, inner escapes are written as they were given;
     * otherwise each inner escape is written as its translation when it has one.
     */
    final String render(boolean original) {
        StringBuilder out = new StringBuilder();
        render(out, original);
        return out.toString();
    }

    /**
     * Recursion descends only into children; siblings are looped, so the depth follows nesting
     * rather than list length.
     */
    final void render(StringBuilder out, boolean original) {
        // A translated node stands for its whole subtree: its text, children and suffix are not
        // written.
        if (!original && translation != null) {
            out.append(translation);
            return;
        }
        // An inner node with null text writes nothing before its children.
        if (text != null) {
            out.append(text);
        }
        for (EscapeToken tok = child; tok != null; tok = tok.next) {
            tok.render(out, original);
        }
        // suffix starts as "", so a node without closing text appends nothing.
        out.append(suffix);
    }
}
