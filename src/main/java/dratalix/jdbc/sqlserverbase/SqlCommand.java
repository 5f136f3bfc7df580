package dratalix.jdbc.sqlserverbase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import dratalix.sqlserverutil.ObjectList;

/**
 * A parsed SQL statement. The text is tokenized with SqlTokenizer, JDBC escapes are translated
 * through the connection's EscapeTranslator, parameter markers are counted outside strings and
 * comments, and the statement kind and its clauses (select lists, tables, insert columns and
 * values) are found so that cursors can rewrite the statement. The text for the server has each
 * marker replaced by the text set for it.
 *
 * Statement kinds: 1 select (also WITH ... SELECT), 2 procedure call (EXEC or {call}), 3 any
 * other, 4 insert, 5 update, 6 delete. Parse flag 8 also builds the parameter type candidates.
 *
 * Made with only the escape settings and no SQL, the command is a batch container: entries are
 * added with addBatchEntry and nextBatchEntry makes the next one current, after which the getters
 * answer for that entry.
 */
public class SqlCommand {

    private static String footprint = "$Revision: #1 $";

    /** Parse flag: build the candidate queries that give each parameter's type. */
    static final int CANDIDATES = 8;

    static final int SELECT = 1;
    static final int CALL = 2;
    static final int OTHER = 3;
    static final int INSERT = 4;
    static final int UPDATE = 5;
    static final int DELETE = 6;

    /** Words that end a select list or a FROM clause at parenthesis depth 0. */
    private static final String[] CLAUSE_WORDS = { "from", "into", "where", "group", "having", "order",
            "union", "except", "intersect", "for", "option", "compute" };

    private static final String[] AGGREGATES = { "count", "count_big", "sum", "avg", "min", "max",
            "stdev", "stdevp", "var", "varp", "grouping", "checksum_agg", "string_agg" };

    /** Words that cannot be a table alias. */
    private static final String[] NOT_ALIAS = { "where", "join", "inner", "left", "right", "full", "cross",
            "outer", "on", "group", "order", "having", "union", "except", "intersect", "for", "option",
            "with", "pivot", "unpivot", "tablesample", "set", "values", "output", "default", "select" };

    private static final String[] COMPARISONS = { "=", "<", ">", "<=", ">=", "<>", "!=", "!<", "!>" };

    private boolean escapeProcessing;

    private EscapeTranslator translator;

    private ExceptionFactory errors;

    private int parseFlags;

    private String sql;

    private String statementText;

    private List<SqlToken> tokens;

    /** Token index of each parameter marker. */
    private int[] markers = new int[0];

    /**
     * The text written for each marker; null writes the marker as it stands.
     */
    private String[] paramTexts = new String[0];

    private int kind = OTHER;

    /**
     * Non-empty statements separated by ';' at depth 0; ";;" adds nothing.
     */
    private int statementCount;

    private String leadingKeyword = "";

    private boolean forBrowse;

    private boolean forXml;

    private boolean distinct;

    private boolean groupBy;

    private boolean union;

    private boolean aggregate;

    /** Token ranges, first and last token inclusive, of the select lists of the first statement. */
    private List<int[]> selectLists = new ArrayList<int[]>();

    private ObjectList tables;

    /** Set when the FROM clause holds something other than plain table names (joins aside). */
    private boolean complexFrom;

    private boolean joined;

    private String targetTable;

    private String targetAlias;

    private String insertColumns;

    /** Token range of the first VALUES row, parentheses included. */
    private int[] valuesRow;

    private List<String> valueTexts = new ArrayList<String>();

    private String rowIdColumn;

    private ObjectList candidates;

    private boolean batch;

    private ObjectList batchEntries;

    /**
     * -1 until nextBatchEntry is first called; until then the container answers for itself.
     */
    private int batchIndex = -1;

    public SqlCommand(String sql, int parseFlags, boolean escapeProcessing, EscapeTranslator translator,
            ExceptionFactory errors) throws SQLException {
        this.escapeProcessing = escapeProcessing;
        this.translator = translator;
        this.errors = errors;
        this.parseFlags = parseFlags;
        parse(sql);
    }

    /**
     * A new statement parsed with the settings of another.
     */
    public SqlCommand(String sql, SqlCommand like) throws SQLException {
        this(sql, like.parseFlags, like.escapeProcessing, like.translator, like.errors);
    }

    /**
     * The statement of another command parsed again with other flags.
     */
    public SqlCommand(SqlCommand source, int parseFlags) throws SQLException {
        // getSql reads the current entry, so a batch container as source gives its current entry's
        // SQL.
        this(source.getSql(), parseFlags, source.escapeProcessing, source.translator, source.errors);
    }

    /**
     * An empty batch container.
     */
    public SqlCommand(boolean escapeProcessing, EscapeTranslator translator, ExceptionFactory errors) {
        this.escapeProcessing = escapeProcessing;
        this.translator = translator;
        this.errors = errors;
        this.batch = true;
        this.batchEntries = new ObjectList();
        // Empty texts let the getters answer on the container before any entry is current.
        this.sql = "";
        this.statementText = "";
        this.tokens = new ArrayList<SqlToken>();
    }

    // ----------------------------------------------------------------- parsing

    private void parse(String text) throws SQLException {
        this.sql = (text == null) ? "" : text;
        // Without a '{' no escape can be present, so the escape pass is skipped.
        String translated = (escapeProcessing && sql.indexOf('{') >= 0) ? expandEscapes(sql) : sql;
        analyze(translated);
        if ((parseFlags & CANDIDATES) != 0) {
            // The candidates need the analysis first: markers, tables and the VALUES row.
            buildCandidates();
        }
    }

    private static List<SqlToken> tokenize(String text) {
        SqlTokenizer tokenizer = new SqlTokenizer();
        tokenizer.setInput(text, '\'', '"');
        List<SqlToken> list = new ArrayList<SqlToken>();
        // The END token is not kept in the list.
        for (SqlToken tok = tokenizer.nextToken(); tok.type != SqlTokenizer.END; tok = tokenizer.nextToken()) {
            list.add(tok);
        }
        return list;
    }

    private static boolean isBlank(SqlToken tok) {
        return tok.type == SqlTokenizer.WHITESPACE || tok.type == SqlTokenizer.COMMENT;
    }

    private static boolean is(SqlToken tok, String text) {
        // Compares text only, for any token type and ignoring case; null never matches.
        return tok != null && tok.text.equalsIgnoreCase(text);
    }

    private static boolean isWord(SqlToken tok, String word) {
        // Unlike is, only a WORD token matches, so a string or quoted name with the same text does
        // not.
        return tok != null && tok.type == SqlTokenizer.WORD && tok.text.equalsIgnoreCase(word);
    }

    private static boolean isOneOf(SqlToken tok, String[] words) {
        if (tok == null || tok.type != SqlTokenizer.WORD) {
            return false;
        }
        for (String word : words) {
            if (tok.text.equalsIgnoreCase(word)) {
                return true;
            }
        }
        return false;
    }

    // ----------------------------------------------------------------- escapes

    /**
     * Replaces every JDBC escape by its translation. Escapes the translator leaves alone (null)
     * and braces that start no known escape stay as written.
     */
    private String expandEscapes(String text) throws SQLException {
        List<SqlToken> list = tokenize(text);
        StringBuilder out = new StringBuilder(text.length());
        int[] end = new int[1];
        for (int i = 0; i < list.size(); i++) {
            SqlToken tok = list.get(i);
            if (is(tok, "{")) {
                EscapeToken escape = parseEscape(list, i, end);
                if (escape != null) {
                    escape.render(out, false);
                    // Scanning goes on after the escape's '}'. When parsing fails, the '{' is
                    // copied and the next tokens are scanned again, so escapes nested inside an
                    // unknown brace are still translated.
                    i = end[0];
                    continue;
                }
            }
            out.append(tok.text);
        }
        return out.toString();
    }

    /**
     * Parses the escape whose "{" is at start and translates it, its inner escapes first. Returns
     * null when the braces do not hold a complete known escape; end[0] gets the index of "}".
     */
    private EscapeToken parseEscape(List<SqlToken> list, int start, int[] end) throws SQLException {
        int i = start + 1;
        // open gathers '{' and the blanks after it, so the escape's parts give back the text as
        // written.
        StringBuilder open = new StringBuilder("{");
        i = appendBlanks(list, i, open);
        if (i >= list.size()) {
            return null;
        }
        EscapeToken marker = null;
        EscapeToken equals = null;
        // The "{? = call proc}" form keeps the marker, its blanks and '=' as parts before the
        // keyword.
        if (list.get(i).type == SqlTokenizer.PARAMETER) {
            StringBuilder text = new StringBuilder("?");
            i = appendBlanks(list, i + 1, text);
            marker = new EscapeToken(EscapeToken.PARAMETER, text.toString());
            if (i >= list.size() || list.get(i).type != SqlTokenizer.EQUALS) {
                return null;
            }
            text = new StringBuilder("=");
            i = appendBlanks(list, i + 1, text);
            equals = new EscapeToken(EscapeToken.TEXT, text.toString());
            // After "? =" only CALL is accepted.
            if (!isWord(i < list.size() ? list.get(i) : null, "call")) {
                return null;
            }
        }
        SqlToken keyword = (i < list.size()) ? list.get(i) : null;
        if (keyword == null || keyword.type != SqlTokenizer.WORD) {
            return null;
        }
        String word = keyword.text.toLowerCase();
        int type;
        if (marker != null) {
            // A "? =" escape gets this type whatever follows.
            type = 8210;
        } else if (word.equals("t")) {
            type = 8193;
        } else if (word.equals("d")) {
            type = 8194;
        } else if (word.equals("ts")) {
            type = 8196;
        } else if (word.equals("fn")) {
            type = 8200;
        } else if (word.equals("call")) {
            type = 8209;
        } else if (word.equals("escape")) {
            type = 8212;
        } else if (word.equals("oj")) {
            type = 8214;
        } else {
            return null;
        }
        EscapeToken escape = new EscapeToken(type, "");
        escape.add(new EscapeToken(EscapeToken.TEXT, open.toString()));
        if (marker != null) {
            escape.add(marker);
            escape.add(equals);
        }
        // kw holds the keyword as written plus the blanks after it.
        StringBuilder kw = new StringBuilder(keyword.text);
        i = appendBlanks(list, i + 1, kw);
        escape.add(new EscapeToken(EscapeToken.TEXT, kw.toString()));

        switch (type) {
            case 8193:
            case 8194:
            case 8196:
            case 8212: {
                // t, d, ts and escape each take exactly one string literal.
                if (i >= list.size() || list.get(i).type != SqlTokenizer.STRING) {
                    return null;
                }
                StringBuilder lit = new StringBuilder(list.get(i).text);
                i = appendBlanks(list, i + 1, lit);
                escape.add(new EscapeToken(EscapeToken.LITERAL, lit.toString()));
                break;
            }
            case 8200: {
                if (i >= list.size() || list.get(i).type != SqlTokenizer.WORD) {
                    return null;
                }
                StringBuilder name = new StringBuilder(list.get(i).text);
                // The index ScalarFunctionNode gives the name becomes the type of the name part.
                int id = ScalarFunctionNode.indexOfFunction(list.get(i).text);
                i = appendBlanks(list, i + 1, name);
                escape.add(new EscapeToken(id, name.toString()));
                // A function escape needs an argument list, so "{fn now}" without parentheses
                // stays untranslated.
                if (i >= list.size() || !is(list.get(i), "(")) {
                    return null;
                }
                EscapeToken group = parseGroup(list, i, end);
                if (group == null) {
                    return null;
                }
                i = closeGroup(list, group, end[0]);
                escape.add(group);
                break;
            }
            case 8209:
            case 8210: {
                StringBuilder name = new StringBuilder();
                // The procedure name runs over words, quoted names, dots, semicolons and numbers,
                // as in "db.dbo.proc;1".
                while (i < list.size()) {
                    SqlToken tok = list.get(i);
                    if (tok.type == SqlTokenizer.WORD || tok.type == SqlTokenizer.QUOTED_IDENTIFIER
                            || tok.type == SqlTokenizer.DOT || tok.type == SqlTokenizer.SEMICOLON
                            || tok.type == SqlTokenizer.NUMBER) {
                        name.append(tok.text);
                        i++;
                    } else {
                        break;
                    }
                }
                if (name.length() == 0) {
                    return null;
                }
                i = appendBlanks(list, i, name);
                escape.add(new EscapeToken(EscapeToken.NAME, name.toString()));
                // The argument list of a call is optional.
                if (i < list.size() && is(list.get(i), "(")) {
                    EscapeToken group = parseGroup(list, i, end);
                    if (group == null) {
                        return null;
                    }
                    i = closeGroup(list, group, end[0]);
                    escape.add(group);
                }
                break;
            }
            default: {
                // {oj ...}: everything up to the closing brace is one part.
                EscapeToken body = new EscapeToken(EscapeToken.ARGUMENT, null);
                // Tracks parentheses so only a '}' outside them ends the oj body.
                int depth = 0;
                while (i < list.size()) {
                    SqlToken tok = list.get(i);
                    if (is(tok, "}") && depth == 0) {
                        break;
                    }
                    if (is(tok, "{")) {
                        // Nested escapes in the body are translated in place; a brace that starts
                        // none is kept as an ordinary token.
                        EscapeToken inner = parseEscape(list, i, end);
                        if (inner != null) {
                            body.add(inner);
                            i = end[0] + 1;
                            continue;
                        }
                    }
                    if (is(tok, "(")) {
                        depth++;
                    } else if (is(tok, ")")) {
                        depth--;
                    }
                    body.add(new EscapeToken(tok.type, tok.text));
                    i++;
                }
                escape.add(body);
            }
        }
        // Without the closing brace the whole escape is dropped and the text stays unchanged.
        if (i >= list.size() || !is(list.get(i), "}")) {
            return null;
        }
        escape.add(new EscapeToken(EscapeToken.TEXT, "}"));
        // Inner parses write end too, so the outer end is set last.
        end[0] = i;
        // Inner escapes were translated while being parsed, so the outer one is translated last.
        translate(escape);
        return escape;
    }

    /**
     * Appends the whitespace and comments starting at i to text and returns the next index.
     */
    private static int appendBlanks(List<SqlToken> list, int i, StringBuilder text) {
        while (i < list.size() && isBlank(list.get(i))) {
            text.append(list.get(i).text);
            i++;
        }
        return i;
    }

    /**
     * Adds the blanks after the group's ")" at close to its suffix; returns the next index.
     */
    private static int closeGroup(List<SqlToken> list, EscapeToken group, int close) {
        StringBuilder suffix = new StringBuilder(group.suffix);
        int i = appendBlanks(list, close + 1, suffix);
        group.suffix = suffix.toString();
        return i;
    }

    /**
     * Parses the parenthesized list starting at the "(" at start into arguments and separators;
     * blanks around an argument stay outside it. end[0] gets the index of the matching ")".
     */
    private EscapeToken parseGroup(List<SqlToken> list, int start, int[] end) throws SQLException {
        EscapeToken group = new EscapeToken(EscapeToken.GROUP, "(");
        List<EscapeToken> pending = new ArrayList<EscapeToken>();
        int i = start + 1;
        while (i < list.size()) {
            SqlToken tok = list.get(i);
            // A ')' or a comma closes the pending argument; only ')' closes the group.
            if (is(tok, ")") || tok.type == SqlTokenizer.COMMA) {
                addArgument(group, pending);
                if (is(tok, ")")) {
                    group.suffix = ")";
                    end[0] = i;
                    return group;
                }
                group.add(new EscapeToken(EscapeToken.SEPARATOR, ","));
                i++;
            } else if (is(tok, "(")) {
                // A nested parenthesis becomes a group inside the argument; if it is unclosed, the
                // whole group fails.
                EscapeToken inner = parseGroup(list, i, end);
                if (inner == null) {
                    return null;
                }
                pending.add(inner);
                i = end[0] + 1;
            } else if (is(tok, "{")) {
                EscapeToken inner = parseEscape(list, i, end);
                if (inner != null) {
                    pending.add(inner);
                    i = end[0] + 1;
                } else {
                    // A '{' that starts no escape is kept as plain text.
                    pending.add(new EscapeToken(EscapeToken.TEXT, tok.text));
                    i++;
                }
            } else {
                pending.add(new EscapeToken(tok.type, tok.text));
                i++;
            }
        }
        // The end was reached without ')', so there is no complete group.
        return null;
    }

    private static void addArgument(EscapeToken group, List<EscapeToken> pending) {
        int first = 0;
        int last = pending.size() - 1;
        // Only WHITESPACE is moved outside the argument; comments stay inside it.
        while (first <= last && pending.get(first).type == SqlTokenizer.WHITESPACE) {
            group.add(pending.get(first++));
        }
        List<EscapeToken> trailing = new ArrayList<EscapeToken>();
        while (last >= first && pending.get(last).type == SqlTokenizer.WHITESPACE) {
            trailing.add(0, pending.get(last--));
        }
        // An empty argument, as in "f()" or "f(a,,b)", adds no ARGUMENT part.
        if (first <= last) {
            EscapeToken argument = group.add(new EscapeToken(EscapeToken.ARGUMENT, null));
            for (int k = first; k <= last; k++) {
                argument.add(pending.get(k));
            }
        }
        for (EscapeToken blank : trailing) {
            group.add(blank);
        }
        pending.clear();
    }

    /**
     * Asks the translator for the escape's SQL; a translator that needs parentheses gets them
     * around escapes ranked below the literal forms.
     */
    private void translate(EscapeToken escape) throws SQLException {
        if (translator == null) {
            return;
        }
        translator.translate(escape, null);
        String translated = translator.getSql();
        // A null result leaves the escape untranslated, written as it stands.
        if (translated != null) {
            if (translator.needsParentheses() && translator.getPrecedence(escape.type) < 2) {
                translated = "(" + translated + ")";
            }
            escape.translation = translated;
        }
    }

    // ----------------------------------------------------------------- analysis

    private void analyze(String text) {
        statementText = text;
        tokens = tokenize(text);
        List<Integer> found = new ArrayList<Integer>();
        for (int i = 0; i < tokens.size(); i++) {
            if (tokens.get(i).type == SqlTokenizer.PARAMETER) {
                found.add(Integer.valueOf(i));
            }
        }
        // Marker texts are kept by position when the marker count is unchanged and dropped
        // otherwise.
        String[] oldTexts = paramTexts;
        markers = new int[found.size()];
        paramTexts = new String[found.size()];
        for (int m = 0; m < markers.length; m++) {
            markers[m] = found.get(m).intValue();
            if (oldTexts.length == markers.length) {
                paramTexts[m] = oldTexts[m];
            }
        }

        // Everything derived from the text is reset, so setSelectList can analyze again on the
        // same object.
        kind = OTHER;
        leadingKeyword = "";
        statementCount = 0;
        forBrowse = forXml = distinct = groupBy = union = aggregate = false;
        complexFrom = joined = false;
        selectLists = new ArrayList<int[]>();
        tables = new ObjectList();
        targetTable = targetAlias = insertColumns = null;
        valuesRow = null;
        valueTexts = new ArrayList<String>();

        int depth = 0;
        boolean content = false;
        int firstEnd = -1;
        for (int i = 0; i < tokens.size(); i++) {
            SqlToken tok = tokens.get(i);
            if (isBlank(tok)) {
                continue;
            }
            if (is(tok, "(")) {
                depth++;
            } else if (is(tok, ")")) {
                depth--;
            }
            // A ';' at depth 0 ends a statement. firstEnd marks the end of the first one, the only
            // statement analyzed further.
            if (tok.type == SqlTokenizer.SEMICOLON && depth <= 0) {
                if (content) {
                    statementCount++;
                    if (firstEnd < 0) {
                        firstEnd = i;
                    }
                }
                content = false;
                continue;
            }
            content = true;
            // FOR BROWSE and FOR XML are looked for at depth 0 in every statement, not only the
            // first.
            if (depth == 0 && isWord(tok, "for")) {
                SqlToken next = nextSignificant(i);
                forBrowse |= isWord(next, "browse");
                forXml |= isWord(next, "xml");
            }
        }
        if (content) {
            statementCount++;
        }
        if (firstEnd < 0) {
            firstEnd = tokens.size();
        }

        // firstWord passes over leading '(', so "(SELECT ...)" still counts as a select.
        int first = firstWord(0, firstEnd);
        if (first < 0) {
            return;
        }
        leadingKeyword = tokens.get(first).text;
        int verb = first;
        // For WITH, the verb is the first listed word at depth 0. The CTE bodies are inside
        // parentheses: "WITH c AS (SELECT 1) SELECT * FROM c" finds the second SELECT.
        if (isWord(tokens.get(first), "with")) {
            verb = findWord(first + 1, firstEnd, new String[] { "select", "insert", "update", "delete", "merge" });
        }
        if (verb < 0) {
            return;
        }
        String word = tokens.get(verb).text.toLowerCase();
        if (word.equals("select")) {
            kind = SELECT;
            analyzeSelect(verb, firstEnd);
        } else if (word.equals("insert")) {
            kind = INSERT;
            analyzeInsert(verb, firstEnd);
        } else if (word.equals("update")) {
            kind = UPDATE;
            analyzeUpdateOrDelete(verb, firstEnd, false);
        } else if (word.equals("delete")) {
            kind = DELETE;
            analyzeUpdateOrDelete(verb, firstEnd, true);
        } else if (word.equals("exec") || word.equals("execute")) {
            // Any other verb, MERGE included, leaves the kind OTHER.
            kind = CALL;
        }
    }

    private SqlToken nextSignificant(int i) {
        int k = nextIndex(i);
        return (k < 0) ? null : tokens.get(k);
    }

    /** Index of the first significant token after i, or -1. */
    private int nextIndex(int i) {
        for (int k = i + 1; k < tokens.size(); k++) {
            if (!isBlank(tokens.get(k))) {
                return k;
            }
        }
        return -1;
    }

    /** Index of the last significant token before i, or -1. */
    private int previousIndex(int i) {
        for (int k = i - 1; k >= 0; k--) {
            if (!isBlank(tokens.get(k))) {
                return k;
            }
        }
        return -1;
    }

    private int firstWord(int from, int to) {
        for (int i = from; i < to; i++) {
            SqlToken tok = tokens.get(i);
            if (tok.type == SqlTokenizer.WORD) {
                return i;
            }
            // Anything but a word, a blank or '(' first means no leading keyword, for example an
            // untranslated "{call".
            if (!isBlank(tok) && !is(tok, "(")) {
                return -1;
            }
        }
        return -1;
    }

    /** The first of the words at depth 0 (relative to from) between from and to, or -1. */
    private int findWord(int from, int to, String[] words) {
        // Depth counts from from, so after a ')' that closes an outer parenthesis nothing more is
        // at depth 0.
        int depth = 0;
        for (int i = from; i < to; i++) {
            SqlToken tok = tokens.get(i);
            if (is(tok, "(")) {
                depth++;
            } else if (is(tok, ")")) {
                depth--;
            } else if (depth == 0 && isOneOf(tok, words)) {
                return i;
            }
        }
        return -1;
    }

    private void analyzeSelect(int verb, int end) {
        int depth = 0;
        int fromAt = -1;
        for (int i = verb; i < end; i++) {
            SqlToken tok = tokens.get(i);
            if (is(tok, "(")) {
                depth++;
                continue;
            }
            if (is(tok, ")")) {
                depth--;
                continue;
            }
            // Only words at depth 0 count, so subqueries and function arguments are passed over.
            if (depth != 0 || tok.type != SqlTokenizer.WORD) {
                continue;
            }
            String word = tok.text.toLowerCase();
            if (word.equals("select")) {
                // Each SELECT at depth 0, one per UNION branch, adds a list; the last one is what
                // gets rewritten.
                int start = skipSelectPrefix(i, end);
                int stop = findWord(start, end, CLAUSE_WORDS);
                // The list ends before the first clause word or at the statement end;
                // previousIndex drops trailing blanks.
                int last = previousIndex(stop < 0 ? end : stop);
                // "SELECT FROM" gives no list, since last falls before start.
                if (start < end && last >= start) {
                    selectLists.add(new int[] { start, last });
                    for (int k = start; k < last; k++) {
                        // A name counts as an aggregate only with '(' after it, so a column named
                        // count does not.
                        if (isOneOf(tokens.get(k), AGGREGATES) && is(nextSignificant(k), "(")) {
                            aggregate = true;
                        }
                    }
                }
            } else if (word.equals("union") || word.equals("except") || word.equals("intersect")) {
                union = true;
            } else if (word.equals("having") || (word.equals("group") && isWord(nextSignificant(i), "by"))) {
                groupBy = true;
            } else if (word.equals("from") && fromAt < 0 && !union) {
                fromAt = i;
            }
        }
        if (fromAt >= 0) {
            analyzeFrom(fromAt, end);
        }
        // A target table needs exactly one plain table and no join.
        if (tables.size() == 1 && !complexFrom && !joined) {
            TableReference table = (TableReference) tables.get(0);
            targetTable = table.getQualifiedName();
            targetAlias = table.getAlias().length() == 0 ? null : table.getAlias();
        }
    }

    /** Skips DISTINCT/ALL and TOP n [PERCENT] [WITH TIES]; returns the index after them. */
    private int skipSelectPrefix(int select, int end) {
        int i = nextIndex(select);
        if (i < 0) {
            return end;
        }
        if (isWord(tokens.get(i), "distinct") || isWord(tokens.get(i), "all")) {
            // Only DISTINCT on the first select list sets the flag.
            if (selectLists.isEmpty() && isWord(tokens.get(i), "distinct")) {
                distinct = true;
            }
            i = nextIndex(i);
        }
        if (i >= 0 && isWord(tokens.get(i), "top")) {
            i = nextIndex(i);
            if (i >= 0 && is(tokens.get(i), "(")) {
                // TOP (expr) is skipped to its matching ')'; with TOP n, n is the single next
                // token.
                i = matching(i);
            }
            i = (i < 0) ? -1 : nextIndex(i);
            if (i >= 0 && isWord(tokens.get(i), "percent")) {
                i = nextIndex(i);
            }
            if (i >= 0 && isWord(tokens.get(i), "with") && isWord(nextSignificant(i), "ties")) {
                // Skips both WITH and TIES.
                i = nextIndex(nextIndex(i));
            }
        }
        return (i < 0) ? end : i;
    }

    /** The index of the ")" matching the "(" at open, or -1. */
    private int matching(int open) {
        int depth = 0;
        // Starts at open, so depth is 1 right after it.
        for (int i = open; i < tokens.size(); i++) {
            if (is(tokens.get(i), "(")) {
                depth++;
            } else if (is(tokens.get(i), ")")) {
                if (--depth == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Collects the tables of the FROM clause: names separated by commas or joins, each with its
     * alias. Derived tables and table functions mark the clause as complex.
     */
    private void analyzeFrom(int from, int end) {
        int stop = findWord(from + 1, end, new String[] { "where", "group", "having", "order", "union",
                "except", "intersect", "for", "option", "compute" });
        if (stop < 0) {
            stop = end;
        }
        int i = nextIndex(from);
        boolean expectTable = true;
        while (i >= 0 && i < stop) {
            SqlToken tok = tokens.get(i);
            if (expectTable) {
                // For a derived table "(SELECT ...) x", the alias is passed over as an ordinary
                // token.
                if (is(tok, "(")) {
                    complexFrom = true;
                    i = matching(i);
                    i = (i < 0) ? -1 : nextIndex(i);
                    expectTable = false;
                    continue;
                }
                int[] next = new int[1];
                TableReference table = readTable(i, stop, next, false);
                // Anything that is not a plain name stops the scan. Tables already read are kept,
                // but the clause is marked complex.
                if (table == null) {
                    complexFrom = true;
                    return;
                }
                tables.add(table);
                i = next[0];
                expectTable = false;
                continue;
            }
            // ON conditions and words such as INNER or LEFT are passed over; only a comma, JOIN or
            // APPLY opens the next table.
            if (tok.type == SqlTokenizer.COMMA) {
                joined = true;
                expectTable = true;
            } else if (isWord(tok, "join") || isWord(tok, "apply")) {
                joined = true;
                expectTable = true;
            } else if (is(tok, "(")) {
                // Parentheses after a table, such as an ON condition's, are skipped whole; an
                // unmatched one ends the scan.
                i = matching(i);
                if (i < 0) {
                    return;
                }
            }
            i = nextIndex(i);
        }
    }

    /**
     * Reads "name [AS] [alias] [WITH (hints)]" at i. Returns null for anything that is not a
     * plain name (a table function, a variable); next[0] gets the index after the reference.
     */
    private TableReference readTable(int i, int stop, int[] next, boolean columnList) {
        List<String> parts = new ArrayList<String>();
        StringBuilder written = new StringBuilder();
        boolean wantName = true;
        int k = i;
        while (k >= 0 && k < stop) {
            SqlToken tok = tokens.get(k);
            if (wantName && (tok.type == SqlTokenizer.WORD || tok.type == SqlTokenizer.QUOTED_IDENTIFIER)) {
                parts.add(tok.text);
                written.append(tok.text);
                wantName = false;
            } else if (!wantName && tok.type == SqlTokenizer.DOT) {
                written.append(tok.text);
                wantName = true;
            } else if (wantName && tok.type == SqlTokenizer.DOT) {
                // "db..table": an empty schema part
                parts.add("");
                written.append(tok.text);
            } else {
                break;
            }
            // Moves to the next significant token, so "dbo . t" reads as one name.
            k = (k + 1 < tokens.size() && !isBlank(tokens.get(k + 1))) ? k + 1 : nextIndex(k);
        }
        // A name ending on a dot ("t.") or starting with '@' is not a plain name.
        if (parts.isEmpty() || wantName || parts.get(0).startsWith("@")) {
            return null;
        }
        // "name(" is a function, unless columnList is set; then the '(' opens INSERT's column list
        // and no alias is read.
        if (k >= 0 && k < stop && is(tokens.get(k), "(")) {
            if (!columnList) {
                return null;
            }
            next[0] = k;
            return new TableReference(written.toString(), parts, null);
        }
        String alias = null;
        if (k >= 0 && k < stop && isWord(tokens.get(k), "as")) {
            k = nextIndex(k);
        }
        // A word is an alias only when it is not in NOT_ALIAS: "FROM t WHERE" has none, "UPDATE t
        // SET" has none.
        if (k >= 0 && k < stop && (tokens.get(k).type == SqlTokenizer.QUOTED_IDENTIFIER
                || (tokens.get(k).type == SqlTokenizer.WORD && !isOneOf(tokens.get(k), NOT_ALIAS)))) {
            alias = tokens.get(k).text;
            k = nextIndex(k);
        }
        // Table hints WITH (...) are skipped; a WITH without '(' is not a hint.
        if (k >= 0 && k < stop && isWord(tokens.get(k), "with") && is(nextSignificant(k), "(")) {
            k = matching(nextIndex(k));
            k = (k < 0) ? -1 : nextIndex(k);
        }
        // Running past stop or the end of the tokens sets next to stop.
        next[0] = (k < 0) ? stop : k;
        return new TableReference(written.toString(), parts, alias);
    }

    private void analyzeInsert(int verb, int end) {
        int i = nextIndex(verb);
        if (i >= 0 && isWord(tokens.get(i), "top")) {
            i = nextIndex(i);
            // TOP (n) is skipped together with its parentheses.
            i = (i >= 0 && is(tokens.get(i), "(")) ? nextIndex(matching(i)) : i;
        }
        if (i >= 0 && isWord(tokens.get(i), "into")) {
            i = nextIndex(i);
        }
        if (i < 0 || i >= end) {
            return;
        }
        int[] next = new int[1];
        TableReference table = readTable(i, end, next, true);
        if (table == null) {
            return;
        }
        tables.add(table);
        targetTable = table.getQualifiedName();
        i = next[0];
        // A '(' right after the table name is the column list, kept with marker texts substituted.
        if (i < end && is(tokens.get(i), "(")) {
            int close = matching(i);
            if (close < 0) {
                return;
            }
            insertColumns = text(i + 1, close).trim();
            i = close + 1;
        }
        // Only the first VALUES row is recorded; INSERT ... SELECT has none.
        int values = findWord(i, end, new String[] { "values" });
        if (values < 0) {
            return;
        }
        int open = nextIndex(values);
        if (open < 0 || !is(tokens.get(open), "(")) {
            return;
        }
        int close = matching(open);
        if (close < 0) {
            return;
        }
        valuesRow = new int[] { open, close };
        int depth = 0;
        int itemStart = open + 1;
        // Splits at commas outside nested parentheses, and the closing ')' ends the last entry.
        // "(?, f(1, 2))" gives "?" and "f(1, 2)", while "()" gives one empty entry.
        for (int k = open + 1; k <= close; k++) {
            SqlToken tok = tokens.get(k);
            if (is(tok, "(")) {
                depth++;
            } else if (is(tok, ")") && depth > 0) {
                depth--;
            } else if (depth == 0 && (tok.type == SqlTokenizer.COMMA || k == close)) {
                valueTexts.add(text(itemStart, k).trim());
                itemStart = k + 1;
            }
        }
    }

    private void analyzeUpdateOrDelete(int verb, int end, boolean delete) {
        int i = nextIndex(verb);
        if (i >= 0 && isWord(tokens.get(i), "top")) {
            i = nextIndex(i);
            i = (i >= 0 && is(tokens.get(i), "(")) ? nextIndex(matching(i)) : i;
        }
        // "DELETE FROM t" skips FROM; "DELETE t FROM t JOIN u" takes t.
        if (delete && i >= 0 && isWord(tokens.get(i), "from")) {
            i = nextIndex(i);
        }
        if (i < 0 || i >= end) {
            return;
        }
        int[] next = new int[1];
        // Only the table is kept; a possible alias is read past but not stored.
        TableReference table = readTable(i, end, next, false);
        if (table != null) {
            tables.add(table);
            targetTable = table.getQualifiedName();
        }
    }

    /** The texts of tokens from (inclusive) to (exclusive), with marker texts substituted. */
    private String text(int from, int to) {
        StringBuilder out = new StringBuilder();
        for (int i = from; i < to && i < tokens.size(); i++) {
            out.append(tokenText(i));
        }
        return out.toString();
    }

    private String tokenText(int i) {
        SqlToken tok = tokens.get(i);
        if (tok.type == SqlTokenizer.PARAMETER) {
            // Maps the token to its marker by searching the marker positions.
            for (int m = 0; m < markers.length; m++) {
                if (markers[m] == i) {
                    return (paramTexts[m] == null) ? tok.text : paramTexts[m];
                }
            }
        }
        return tok.text;
    }

    // ----------------------------------------------------------------- candidates

    /**
     * For each marker, the queries whose single column has the type the marker stands for: the
     * column it is compared with, set to or inserted into, selected from each table that may hold
     * it. A marker used with LIKE also gets "charish" (any character type).
     */
    private void buildCandidates() {
        candidates = new ObjectList();
        for (int m = 0; m < markers.length; m++) {
            ObjectList queries = new ObjectList();
            String column = null;
            boolean charish = false;
            int at = markers[m];
            int prev = previousIndex(at);
            // A marker in the first VALUES row maps by its position to the column list. With "(a,
            // b) VALUES (?, ?)" the second marker gets "b"; a marker inside an expression takes
            // its top-level entry's position.
            if (kind == INSERT && valuesRow != null && at > valuesRow[0] && at < valuesRow[1]
                    && insertColumns != null) {
                int position = valuePosition(at);
                String[] columns = insertColumns.split(",");
                // With more values than columns, the extra ones get no column.
                if (position < columns.length) {
                    column = columns[position].trim();
                }
            } else if (prev >= 0) {
                // "col = ?", "col >= ?", "col != ?": the column ends just before the operator.
                int opStart = operatorStart(prev);
                if (opStart >= 0) {
                    column = columnBefore(previousIndex(opStart));
                } else if (isWord(tokens.get(prev), "like")) {
                    charish = true;
                    int before = previousIndex(prev);
                    // "col NOT LIKE ?" reaches the column past NOT.
                    if (isWord(before >= 0 ? tokens.get(before) : null, "not")) {
                        before = previousIndex(before);
                    }
                    column = columnBefore(before);
                } else if (isWord(tokens.get(prev), "between")) {
                    column = columnBefore(previousIndex(prev));
                } else if (isWord(tokens.get(prev), "and") && m > 0 && markers[m - 1] == previousIndex(prev)) {
                    int between = previousIndex(markers[m - 1]);
                    if (between >= 0 && isWord(tokens.get(between), "between")) {
                        column = columnBefore(previousIndex(between));
                    }
                } else if (is(tokens.get(prev), "(") || tokens.get(prev).type == SqlTokenizer.COMMA) {
                    // "col IN (?, ?)": walks back over significant tokens to the '(' and looks for
                    // IN before it.
                    int open = prev;
                    while (open >= 0 && !is(tokens.get(open), "(")) {
                        open = previousIndex(open);
                    }
                    int in = (open < 0) ? -1 : previousIndex(open);
                    if (in >= 0 && isWord(tokens.get(in), "in")) {
                        int before = previousIndex(in);
                        if (isWord(before >= 0 ? tokens.get(before) : null, "not")) {
                            before = previousIndex(before);
                        }
                        column = columnBefore(before);
                    }
                }
            }
            if (column == null) {
                // "? = column": the marker on the left of a comparison
                int next = nextIndex(at);
                // Only directly adjacent tokens combine, as in "<=" or "!=".
                if (next >= 0 && isOperatorToken(tokens.get(next))) {
                    int opEnd = (next + 1 < tokens.size() && isOperatorToken(tokens.get(next + 1))) ? next + 1 : next;
                    if (isComparison(text(next, opEnd + 1))) {
                        column = columnAfter(nextIndex(opEnd));
                    }
                }
            }
            if (column != null) {
                addQueries(queries, column);
            }
            // "charish" is added even when no column was found.
            if (charish) {
                queries.add("charish");
            }
            // One list per marker, in marker order, possibly empty.
            candidates.add(queries);
        }
    }

    private int valuePosition(int at) {
        int depth = 0;
        int position = 0;
        for (int k = valuesRow[0] + 1; k < at; k++) {
            SqlToken tok = tokens.get(k);
            if (is(tok, "(")) {
                depth++;
            } else if (is(tok, ")")) {
                depth--;
            } else if (depth == 0 && tok.type == SqlTokenizer.COMMA) {
                position++;
            }
        }
        return position;
    }

    private static boolean isOperatorToken(SqlToken tok) {
        return tok.type == SqlTokenizer.EQUALS || is(tok, "<") || is(tok, ">") || is(tok, "!");
    }

    private static boolean isComparison(String op) {
        for (String c : COMPARISONS) {
            if (c.equals(op)) {
                return true;
            }
        }
        return false;
    }

    /** When the tokens ending at last form a comparison operator, the index of its first token. */
    private int operatorStart(int last) {
        if (!isOperatorToken(tokens.get(last))) {
            return -1;
        }
        int start = last;
        int before = previousIndex(start);
        // A two-token operator such as "<>" joins only when the tokens touch.
        if (before >= 0 && before == start - 1 && isOperatorToken(tokens.get(before))) {
            start = before;
        }
        return isComparison(text(start, last + 1)) ? start : -1;
    }

    /** The column name (dotted parts) ending at last, or null. */
    private String columnBefore(int last) {
        if (last < 0) {
            return null;
        }
        int k = last;
        if (tokens.get(k).type != SqlTokenizer.WORD && tokens.get(k).type != SqlTokenizer.QUOTED_IDENTIFIER) {
            return null;
        }
        // Walks back over "name." pairs written without blanks: "t.c" gives "t.c", "1 + c" gives
        // "c".
        while (k - 2 >= 0 && tokens.get(k - 1).type == SqlTokenizer.DOT
                && (tokens.get(k - 2).type == SqlTokenizer.WORD
                        || tokens.get(k - 2).type == SqlTokenizer.QUOTED_IDENTIFIER)) {
            k -= 2;
        }
        return text(k, last + 1);
    }

    /** The column name (dotted parts) starting at first, or null. */
    private String columnAfter(int first) {
        if (first < 0 || (tokens.get(first).type != SqlTokenizer.WORD
                && tokens.get(first).type != SqlTokenizer.QUOTED_IDENTIFIER)) {
            return null;
        }
        int k = first;
        while (k + 2 < tokens.size() && tokens.get(k + 1).type == SqlTokenizer.DOT
                && (tokens.get(k + 2).type == SqlTokenizer.WORD
                        || tokens.get(k + 2).type == SqlTokenizer.QUOTED_IDENTIFIER)) {
            k += 2;
        }
        return text(first, k + 1);
    }

    /**
     * One "SELECT column FROM table WHERE 1 = 0" per table that may hold the column: the one
     * whose name or alias qualifies it, else every table of the statement.
     */
    private void addQueries(ObjectList queries, String column) {
        int dot = column.lastIndexOf('.');
        // The qualifier is everything before the last dot: "db.dbo.t.c" gives "db.dbo.t".
        String qualifier = (dot > 0) ? column.substring(0, dot) : null;
        for (int t = 0; t < tables.size(); t++) {
            TableReference table = (TableReference) tables.get(t);
            // A qualifier matching no table's alias, full name or last part gives no query.
            if (qualifier != null && !qualifier.equalsIgnoreCase(table.getAlias())
                    && !qualifier.equalsIgnoreCase(table.getQualifiedName())
                    && !qualifier.equalsIgnoreCase(table.getLastPart())) {
                continue;
            }
            String from = table.getQualifiedName();
            if (table.getAlias().length() > 0) {
                from += " " + table.getAlias();
            }
            // WHERE 1 = 0 returns no rows, so only the column's type comes back.
            queries.add("SELECT " + column + " FROM " + from + " WHERE 1 = 0");
        }
    }

    // ----------------------------------------------------------------- batch container

    private SqlCommand current() {
        // Outside a batch, or before the first nextBatchEntry, the command answers for itself.
        if (batch && batchIndex >= 0 && batchIndex < batchEntries.size()) {
            return (SqlCommand) batchEntries.get(batchIndex);
        }
        return this;
    }

    /**
     * The translator for the entries added from now on.
     */
    public void addEscapeTranslator(EscapeTranslator translator) {
        // Entries already added keep the translator they were made with.
        this.translator = translator;
    }

    public void addBatchEntry(String sql, int parseFlags) throws SQLException {
        batchEntries.add(new SqlCommand(sql, parseFlags, escapeProcessing, translator, errors));
    }

    public int getBatchSize() {
        return batch ? batchEntries.size() : 0;
    }

    /**
     * Makes the next entry current, starting again with the first after the last.
     */
    public void nextBatchEntry() {
        if (batch && batchEntries.size() > 0) {
            // Wraps around: the first entry comes again after the last.
            batchIndex = (batchIndex + 1) % batchEntries.size();
        }
    }

    public String currentSql() {
        return current().getSqlText();
    }

    public void clearBatch() {
        if (batch) {
            batchEntries.clear();
            // Back to -1 so the next nextBatchEntry starts at the first entry.
            batchIndex = -1;
        }
    }

    // ----------------------------------------------------------------- text

    /**
     * The SQL as given to the parser, escapes untranslated.
     */
    public String getSql() {
        return current().sql;
    }

    /**
     * The SQL with the escapes translated and the markers still written as "?".
     */
    public String getStatementText() {
        return current().statementText;
    }

    /**
     * The text for the server: escapes translated, each marker written as the text set for it,
     * and the select list replaced by the row-id column once one is set.
     */
    public String getSqlText() {
        SqlCommand cmd = current();
        if (cmd != this) {
            // Delegates so the entry's own row-id column and marker texts are used.
            return cmd.getSqlText();
        }
        // Only the last select list is replaced, and marker texts elsewhere are kept. "SELECT a, b
        // FROM t" with row id "id" gives "SELECT id FROM t".
        if (rowIdColumn != null && !selectLists.isEmpty()) {
            int[] range = selectLists.get(selectLists.size() - 1);
            return text(0, range[0]) + rowIdColumn + text(range[1] + 1, tokens.size());
        }
        return text(0, tokens.size());
    }

    public int getCommandKind() {
        return current().kind;
    }

    public boolean isInsert() {
        return current().kind == INSERT;
    }

    public int getStatementCount() {
        return current().statementCount;
    }

    /**
     * The first word of the statement as written.
     */
    public String getLeadingKeyword() {
        return current().leadingKeyword;
    }

    public boolean hasForBrowse() {
        return current().forBrowse;
    }

    public boolean hasForXml() {
        return current().forXml;
    }

    /**
     * Whether the rows of this statement can be followed with bookmarks: a single select, not FOR
     * BROWSE or FOR XML, with bookmarks switched on (a setting other than 0).
     */
    public boolean isTrackable(int bookmarkSetting) {
        SqlCommand cmd = current();
        return bookmarkSetting != 0 && cmd.kind == SELECT && cmd.statementCount == 1 && !cmd.forBrowse
                && !cmd.forXml;
    }

    // ----------------------------------------------------------------- parameters

    public int getParamCount() {
        return current().markers.length;
    }

    /**
     * The text of the n-th entry (from 1) of the first VALUES row of an insert, as written.
     */
    public String getParamText(int n) {
        List<String> texts = current().valueTexts;
        return (n >= 1 && n <= texts.size()) ? texts.get(n - 1) : null;
    }

    /**
     * Sets the text written in place of the marker at index (from 0).
     */
    public void setParamText(int index, String text) {
        // An index past the marker count throws ArrayIndexOutOfBoundsException.
        current().paramTexts[index] = text;
    }

    /**
     * The statement text between the previous marker (or the start) and the marker at index
     * (from 0), for example "EXEC " before the return-value marker of "EXEC ? = proc".
     */
    public String getParamModifier(int index) {
        SqlCommand cmd = current();
        // For "EXEC ? = proc ?", index 0 gives "EXEC " and index 1 gives " = proc ".
        int from = (index == 0) ? 0 : cmd.markers[index - 1] + 1;
        return cmd.text(from, cmd.markers[index]);
    }

    /**
     * The number of entries in the first VALUES row of an insert.
     */
    public int getValueCount() {
        return current().valueTexts.size();
    }

    /**
     * The first VALUES row of an insert as written, "(?, ?)", or null; appending "," and this row
     * to the statement adds one more row.
     */
    public String getRowSql() {
        SqlCommand cmd = current();
        return (cmd.valuesRow == null) ? null : cmd.text(cmd.valuesRow[0], cmd.valuesRow[1] + 1);
    }

    /**
     * Per marker a list of queries, each giving the marker's type as its single column, and
     * "charish" where any character type fits; built with parse flag 8, else null.
     */
    public ObjectList getSqlCandidates() {
        return current().candidates;
    }

    // ----------------------------------------------------------------- tables and select lists

    /**
     * The table an updatable cursor inserts into, written as in the statement, or null when the
     * statement is not an updatable select.
     */
    public String renderSql(BaseConnection connection) {
        SqlCommand cmd = current();
        return cmd.isUpdatableSelect() ? cmd.targetTable : null;
    }

    /**
     * The one table of a single-table statement as written, with its alias when withAlias is set
     * (for SELECTs that use the alias), without it for UPDATE, DELETE and INSERT; null when the
     * statement reads more than one table.
     */
    public String getTableReference(boolean withAlias, BaseConnection connection) {
        SqlCommand cmd = current();
        // For selects, joins and derived tables give null; the other kinds record only one table.
        if (cmd.targetTable == null || (cmd.kind == SELECT && (cmd.joined || cmd.complexFrom))) {
            return null;
        }
        return (withAlias && cmd.targetAlias != null) ? cmd.targetTable + " " + cmd.targetAlias : cmd.targetTable;
    }

    /**
     * The table the statement inserts into, updates, deletes from or (single-table select) reads.
     */
    public String getTableName() {
        return current().targetTable;
    }

    /**
     * The select list of a select as written (the last one), or null.
     */
    public String getColumnsClause() {
        SqlCommand cmd = current();
        if (cmd.kind != SELECT || cmd.selectLists.isEmpty()) {
            return null;
        }
        int[] range = cmd.selectLists.get(cmd.selectLists.size() - 1);
        return cmd.text(range[0], range[1] + 1);
    }

    /**
     * The column list of an insert without its parentheses, "a, b", or null when none is given.
     */
    public String getColumnList() {
        return current().insertColumns;
    }

    /**
     * Whether the statement uses, outside parentheses, any of the given words.
     */
    public boolean usesUnsupportedFeature(String[] words) {
        SqlCommand cmd = current();
        if (words == null || words.length == 0) {
            return false;
        }
        // Searches every statement of the text but only at depth 0, and only WORD tokens match.
        return cmd.findWord(0, cmd.tokens.size(), words) >= 0;
    }

    public boolean hasDistinct() {
        return current().distinct;
    }

    public boolean hasGroupBy() {
        return current().groupBy;
    }

    public boolean hasUnion() {
        return current().union;
    }

    public boolean hasAggregate() {
        return current().aggregate;
    }

    /**
     * A single select from a single table, without DISTINCT, grouping, set operators, aggregates,
     * FOR BROWSE or FOR XML.
     */
    public boolean isUpdatableSelect() {
        SqlCommand cmd = current();
        return cmd.kind == SELECT && cmd.statementCount == 1 && cmd.targetTable != null && !cmd.joined
                && !cmd.complexFrom && !cmd.distinct && !cmd.groupBy && !cmd.union && !cmd.aggregate
                && !cmd.forBrowse && !cmd.forXml;
    }

    /**
     * The number of entries in the select list (the last one), split at the commas outside
     * parentheses.
     */
    public int getSelectListCount() {
        return current().selectEntries().size();
    }

    /**
     * The tokens of a select-list entry, whitespace included, as Strings.
     */
    public ObjectList getSelectList(int index) {
        SqlCommand cmd = current();
        // index counts from 0; out of range throws IndexOutOfBoundsException.
        int[] range = cmd.selectEntries().get(index);
        ObjectList list = new ObjectList();
        for (int i = range[0]; i <= range[1]; i++) {
            list.add(cmd.tokenText(i));
        }
        return list;
    }

    /**
     * Replaces a select-list entry and parses the new statement text; marker texts are kept when
     * the number of markers stays the same.
     */
    public void setSelectList(int index, String text) {
        SqlCommand cmd = current();
        int[] range = cmd.selectEntries().get(index);
        StringBuilder rebuilt = new StringBuilder();
        for (int i = 0; i < cmd.tokens.size(); i++) {
            if (i == range[0]) {
                rebuilt.append(text);
                // Skips the old entry's tokens. The rest is written with raw token text, so
                // markers stay "?" and are counted again.
                i = range[1];
            } else {
                rebuilt.append(cmd.tokens.get(i).text);
            }
        }
        // Only the analysis is redone; the tokens already hold translated escapes, and the
        // candidates stay as built before.
        cmd.analyze(rebuilt.toString());
    }

    /** The token ranges of the entries of the last select list. */
    private List<int[]> selectEntries() {
        List<int[]> entries = new ArrayList<int[]>();
        if (selectLists.isEmpty()) {
            return entries;
        }
        int[] range = selectLists.get(selectLists.size() - 1);
        int depth = 0;
        int start = range[0];
        for (int i = range[0]; i <= range[1]; i++) {
            SqlToken tok = tokens.get(i);
            if (is(tok, "(")) {
                depth++;
            } else if (is(tok, ")")) {
                depth--;
            } else if (depth == 0 && tok.type == SqlTokenizer.COMMA) {
                // "a, (b, c)" gives two entries; the comma inside parentheses does not split.
                entries.add(new int[] { start, i - 1 });
                start = i + 1;
            }
        }
        entries.add(new int[] { start, range[1] });
        return entries;
    }

    public boolean containsToken(ObjectList list, String token) {
        for (int i = 0; i < list.size(); i++) {
            // Entries are compared after trimming, with case significant.
            if (token.equals(((String) list.get(i)).trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the column that identifies a row; the text for the server then selects only it.
     */
    public void setRowIdColumn(String column) {
        // In a batch, this sets the current entry's column.
        current().rowIdColumn = column;
    }

    /**
     * The tables of the FROM clause (TableReference), or null for a statement that is not a select.
     */
    public ObjectList getTables() {
        SqlCommand cmd = current();
        // A complex FROM gives null even for a select.
        return (cmd.kind == SELECT && !cmd.complexFrom) ? cmd.tables : null;
    }

    /**
     * The entries of the first select list, split at the commas outside parentheses, or null.
     */
    public SelectItem[] getSelectItems() {
        SqlCommand cmd = current();
        if (cmd.kind != SELECT || cmd.selectLists.isEmpty()) {
            return null;
        }
        // Uses the first select list, while getColumnsClause and getSelectListCount use the last.
        int[] range = cmd.selectLists.get(0);
        List<SelectItem> items = new ArrayList<SelectItem>();
        List<SqlToken> item = new ArrayList<SqlToken>();
        int depth = 0;
        // One pass beyond the range flushes the last item; an empty entry still yields a
        // SelectItem.
        for (int i = range[0]; i <= range[1] + 1; i++) {
            SqlToken tok = (i <= range[1]) ? cmd.tokens.get(i) : null;
            if (tok == null || (depth == 0 && tok.type == SqlTokenizer.COMMA)) {
                items.add(new SelectItem(item));
                item = new ArrayList<SqlToken>();
                continue;
            }
            if (is(tok, "(")) {
                depth++;
            } else if (is(tok, ")")) {
                depth--;
            }
            item.add(tok);
        }
        return items.toArray(new SelectItem[items.size()]);
    }
}
