package dratalix.jdbc.sqlserverbase;

/**
 * Splits SQL text into tokens without losing a character: whitespace and comments come back as
 * tokens of their own, so joining the texts of all tokens rebuilds the input. The string quote
 * and the identifier quote are given with the input; square brackets always quote identifiers.
 * After the end of the input every call returns an end token (type 6) with empty text.
 */
public class SqlTokenizer {

    private static String footprint = "$Revision: #1 $";

    /** Any other single character: operators, parentheses, braces. */
    static final int OTHER = 0;
    static final int COMMA = 1;
    /** A line comment ("--" to the end of the line) or a block comment. */
    static final int COMMENT = 2;
    /** A quoted or bracketed identifier. */
    static final int QUOTED_IDENTIFIER = 4;
    static final int DOT = 5;
    static final int END = 6;
    static final int EQUALS = 7;
    static final int PARAMETER = 8;
    /** A word: keyword or plain identifier, also variables such as @p and temp names such as #t. */
    static final int WORD = 9;
    static final int STRING = 14;
    static final int SEMICOLON = 15;
    static final int NUMBER = 16;
    static final int WHITESPACE = 17;

    private String input = "";

    private int pos;

    private char stringQuote = '\'';

    private char identQuote = '"';

    public void setInput(String sql, char stringQuote, char identQuote) {
        this.input = (sql == null) ? "" : sql;
        this.stringQuote = stringQuote;
        this.identQuote = identQuote;
        this.pos = 0;
    }

    public SqlToken nextToken() {
        int length = input.length();
        // Past the end, pos is not moved and every call returns a fresh end token, so repeated
        // calls are harmless.
        if (pos >= length) {
            return new SqlToken(END, "");
        }
        int start = pos;
        char ch = input.charAt(pos);
        int type;
        if (Character.isWhitespace(ch)) {
            while (pos < length && Character.isWhitespace(input.charAt(pos))) {
                pos++;
            }
            type = WHITESPACE;
        } else if (ch == '-' && peek(1) == '-') {
            while (pos < length && input.charAt(pos) != '\n') {
                pos++;
            }
            type = COMMENT;
        } else if (ch == '/' && peek(1) == '*') {
            skipBlockComment();
            type = COMMENT;
        } else if (ch == stringQuote) {
            skipQuoted(stringQuote);
            type = STRING;
        } else if ((ch == 'N' || ch == 'n') && peek(1) == stringQuote) {
            // A national string literal: N'text'
            pos++;
            skipQuoted(stringQuote);
            type = STRING;
        } else if (ch == identQuote) {
            skipQuoted(identQuote);
            type = QUOTED_IDENTIFIER;
        } else if (ch == '[') {
            skipQuoted(']');
            type = QUOTED_IDENTIFIER;
        } else if (Character.isDigit(ch) || (ch == '.' && Character.isDigit(peek(1)))) {
            skipNumber();
            type = NUMBER;
        } else if (isWordStart(ch)) {
            // Words may go on with digits and $ but cannot start with them.
            while (pos < length && isWordPart(input.charAt(pos))) {
                pos++;
            }
            type = WORD;
        } else {
            pos++;
            switch (ch) {
                case ',':
                    type = COMMA;
                    break;
                case '.':
                    type = DOT;
                    break;
                case '=':
                    type = EQUALS;
                    break;
                case '?':
                    type = PARAMETER;
                    break;
                case ';':
                    type = SEMICOLON;
                    break;
                default:
                    type = OTHER;
            }
        }
        // Every branch moves pos by at least one character, so a caller looping until END always
        // finishes.
        return new SqlToken(type, input.substring(start, pos));
    }

    private char peek(int offset) {
        int at = pos + offset;
        // Past the end, '\0' matches none of the fixed characters compared with it, so lookahead
        // needs no bounds check.
        return at < input.length() ? input.charAt(at) : '\0';
    }

    /**
     * Block comments nest, as they do in SQL Server; an unclosed comment runs to the end.
     */
    private void skipBlockComment() {
        int depth = 0;
        int length = input.length();
        while (pos < length) {
            if (input.charAt(pos) == '/' && peek(1) == '*') {
                depth++;
                pos += 2;
            } else if (input.charAt(pos) == '*' && peek(1) == '/') {
                depth--;
                pos += 2;
                if (depth == 0) {
                    return;
                }
            } else {
                pos++;
            }
        }
    }

    /**
     * Moves past a quoted run starting at pos; a doubled closing quote stands for one quote
     * character. An unclosed run goes to the end of the input.
     */
    private void skipQuoted(char close) {
        int length = input.length();
        pos++;
        while (pos < length) {
            if (input.charAt(pos) == close) {
                // With ' as quote, 'it''s' is one token of 7 characters.
                if (peek(1) == close) {
                    pos += 2;
                    continue;
                }
                pos++;
                return;
            }
            pos++;
        }
    }

    /**
     * Digits with an optional fraction and exponent, or a 0x hexadecimal (binary) constant.
     */
    private void skipNumber() {
        int length = input.length();
        // The two characters 0x are taken even with no hex digits after them, so 0x alone is one
        // number token.
        if (input.charAt(pos) == '0' && (peek(1) == 'x' || peek(1) == 'X')) {
            pos += 2;
            while (pos < length && Character.digit(input.charAt(pos), 16) >= 0) {
                pos++;
            }
            return;
        }
        while (pos < length && Character.isDigit(input.charAt(pos))) {
            pos++;
        }
        if (pos < length && input.charAt(pos) == '.') {
            pos++;
            while (pos < length && Character.isDigit(input.charAt(pos))) {
                pos++;
            }
        }
        if (pos < length && (input.charAt(pos) == 'e' || input.charAt(pos) == 'E')) {
            int mark = pos;
            pos++;
            if (pos < length && (input.charAt(pos) == '+' || input.charAt(pos) == '-')) {
                pos++;
            }
            if (pos < length && Character.isDigit(input.charAt(pos))) {
                while (pos < length && Character.isDigit(input.charAt(pos))) {
                    pos++;
                }
            } else {
                // An e without digits is not part of the number: 1e and 1e+ both give the number
                // 1, then the word e.
                pos = mark;
            }
        }
    }

    private static boolean isWordStart(char ch) {
        // @ and # start words, so @p, @@ROWCOUNT and #t come back as one token each.
        return Character.isLetter(ch) || ch == '_' || ch == '@' || ch == '#';
    }

    private static boolean isWordPart(char ch) {
        return Character.isLetterOrDigit(ch) || ch == '_' || ch == '@' || ch == '#' || ch == '$';
    }
}
