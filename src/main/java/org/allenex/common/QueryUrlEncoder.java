/*
 * Turns an IndexQuery into a single string and back. encode writes a version tag, the escaped
 * query text, the count-only and sampling flags as "1" or "0", and the caching value, joined by
 * SPLITTER. decode splits on SPLITTER and rebuilds the query through IndexQuery.builder(). The
 * query text goes through encodeString, which replaces each of fourteen sensitive characters with
 * a three-character escape: "-_" plus a code. decodeString reverses that. Because '-' is itself
 * sensitive, every '-' in encoded text starts an escape, which is how the decoder tells escapes
 * from literal text.
 */
package org.allenex.common;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.allenex.client.IndexQuery;

public class QueryUrlEncoder {
    /**
     * Characters that encodeString must escape; each has a one-character code among the *_ESCAPE
     * constants below.
     */
    public static final char SPACE = ' ';
    public static final char LEFT_PARENTHESIS = '(';
    public static final char RIGHT_PARENTHESIS = ')';
    public static final char WEIGHT = '^';
    public static final char PLUS = '+';
    public static final char MINUS = '-';
    public static final char COLON = ':';
    public static final char SLASH = '/';
    public static final char HASHTAG = '#';
    public static final char PERCENT = '%';
    public static final char AND = '&';
    public static final char EQUALS = '=';
    public static final char QUESTION = '?';
    public static final char COMMA = ',';

    /**
     * Filled by the static block from the public constants; encodeString escapes exactly the
     * characters in this set, and each of them has a case in its switch.
     */
    final static Set<Character> SENSITIVE_CHARS = new HashSet<>();

    static {
        SENSITIVE_CHARS.add(SPACE);
        SENSITIVE_CHARS.add(LEFT_PARENTHESIS);
        SENSITIVE_CHARS.add(RIGHT_PARENTHESIS);
        SENSITIVE_CHARS.add(WEIGHT);
        SENSITIVE_CHARS.add(PLUS);
        SENSITIVE_CHARS.add(MINUS);
        SENSITIVE_CHARS.add(COLON);
        SENSITIVE_CHARS.add(SLASH);
        SENSITIVE_CHARS.add(HASHTAG);
        SENSITIVE_CHARS.add(PERCENT);
        SENSITIVE_CHARS.add(AND);
        SENSITIVE_CHARS.add(EQUALS);
        SENSITIVE_CHARS.add(QUESTION);
        SENSITIVE_CHARS.add(COMMA);
    }

    /**
     * Codes written after the "-_" prefix, '1' to '9' then 'a' to 'e', one per sensitive
     * character. They are plain characters and are not escaped themselves; they only carry meaning
     * right after "-_".
     */
    static final char SPACE_ESCAPE = '1';
    static final char LEFT_PARENTHESIS_ESCAPE = '2';
    static final char RIGHT_PARENTHESIS_ESCAPE = '3';
    static final char WEIGHT_ESCAPE = '4';
    static final char PLUS_ESCAPE = '5';
    static final char MINUS_ESCAPE = '6';
    static final char COLON_ESCAPE = '7';
    static final char SLASH_ESCAPE = '8';
    static final char HASHTAG_ESCAPE = '9';
    static final char PERCENT_ESCAPE = 'a';
    static final char AND_ESCAPE = 'b';
    static final char EQUALS_ESCAPE = 'c';
    static final char QUESTION_ESCAPE = 'd';
    static final char COMMA_ESCAPE = 'e';

    /**
     * Version tag written as the first field; decode rejects any string whose first field differs.
     * It holds the same "1" as TRUE, so decode also uses it to read the flags.
     */
    final static String V1 = "1";
    /**
     * Number of SPLITTER-separated fields in a version-1 string: tag, query, count-only flag,
     * sampling flag and caching.
     */
    final static int V1_PARAMS = 5;
    /**
     * Code-side mirror of SENSITIVE_CHARS; decodeString treats "-_X" as an escape only when X is
     * in this set.
     */
    final static Set<Character> ESCAPE_CHARS = new HashSet<>();

    static {
        ESCAPE_CHARS.add(SPACE_ESCAPE);
        ESCAPE_CHARS.add(LEFT_PARENTHESIS_ESCAPE);
        ESCAPE_CHARS.add(RIGHT_PARENTHESIS_ESCAPE);
        ESCAPE_CHARS.add(WEIGHT_ESCAPE);
        ESCAPE_CHARS.add(PLUS_ESCAPE);
        ESCAPE_CHARS.add(MINUS_ESCAPE);
        ESCAPE_CHARS.add(COLON_ESCAPE);
        ESCAPE_CHARS.add(SLASH_ESCAPE);
        ESCAPE_CHARS.add(HASHTAG_ESCAPE);
        ESCAPE_CHARS.add(PERCENT_ESCAPE);
        ESCAPE_CHARS.add(AND_ESCAPE);
        ESCAPE_CHARS.add(EQUALS_ESCAPE);
        ESCAPE_CHARS.add(QUESTION_ESCAPE);
        ESCAPE_CHARS.add(COMMA_ESCAPE);
    }

    /**
     * Escape prefix "-_". PRE_CHAR_1 is the same character as MINUS, so a literal '-' is always
     * written as "-_6" and never appears bare in encoded text.
     */
    final static char PRE_CHAR_1 = MINUS;
    final static char PRE_CHAR_2 = '_';

    /**
     * Field separator. decode passes it to String.split, which reads it as a regular expression;
     * it holds no regex metacharacters, so it matches literally.
     */
    final static String SPLITTER = "_LMN_";
    final static String TRUE = "1";
    final static String FALSE = "0";

    /**
     * Example: query "a:b", count-only true, sampling false and caching 100 give
     * "1_LMN_a-_7b_LMN_1_LMN_0_LMN_100". A null or empty query adds nothing between the first two
     * separators.
     */
    public static String encode(IndexQuery query) {
        StringBuilder builder = new StringBuilder();
        builder.append(V1);

        builder.append(SPLITTER);
        String q = query.getQuery();
        encodeString(builder, q);

        builder.append(SPLITTER);
        builder.append(query.isCountOnly() ? TRUE : FALSE);

        builder.append(SPLITTER);
        builder.append(query.isSampling() ? TRUE : FALSE);

        builder.append(SPLITTER);
        // Written as decimal text, which decode reads back with Integer.valueOf.
        builder.append(query.getCaching() + "");

        return builder.toString();
    }

    /**
     * Inverse of encode. Throws IOException when the field count is not V1_PARAMS or the tag is
     * not V1; a caching field that is not an integer ends instead in NumberFormatException from
     * Integer.valueOf.
     */
    public static IndexQuery decode(String query) throws IOException {
        // split drops trailing empty fields but keeps inner ones, so "1_LMN__LMN_0_LMN_0_LMN_5",
        // with an empty query, still yields five elements, with "" at index 1.
        String[] ss = query.split(SPLITTER);
        int offset = 0;
        // offset advances only if the length test passes, since && short-circuits; each read below
        // then takes the next field in the order encode wrote them.
        if (ss.length == V1_PARAMS && V1.equals(ss[offset++])) {
            IndexQuery.Builder b = IndexQuery.builder();

            // query string
            String q = ss[offset++];
            // An empty field decodes to null, so a query that was null or empty before encoding
            // comes back as null.
            b.setQuery(decodeString(q));

            // isCountOnly flag
            String countOnly = ss[offset++];
            // Any value other than "1" reads as false.
            b.setCountOnly(V1.equals(countOnly));

            // isSampling flag
            String sampling = ss[offset++];
            b.setSampling(V1.equals(sampling));

            // caching
            String caching = ss[offset++];
            b.setCaching(Integer.valueOf(caching));
            return b.build();
        } else {
            throw new IOException("Could not decode query " + query);
        }
    }

    /**
     * Appends s to builder with each sensitive character replaced by "-_" and its code; a null or
     * empty s appends nothing. Example: "a b-c" becomes "a-_1b-_6c".
     */
    static void encodeString(StringBuilder builder, String s) {
        if (s != null && s.length() != 0) {
            char[] chars = s.toCharArray();
            char c;
            for (int i = 0; i < chars.length; i++) {
                c = chars[i];
                if (!SENSITIVE_CHARS.contains(c)) {
                    // normal char
                    builder.append(c);
                } else {
                    // sensitive char, escaping
                    builder.append(PRE_CHAR_1);
                    // The prefix goes first and the switch then adds the code character, so every
                    // escape is exactly three characters long.
                    builder.append(PRE_CHAR_2);
                    switch (c) {
                        case SPACE: {
                            builder.append(SPACE_ESCAPE);
                            break;
                        }
                        case LEFT_PARENTHESIS: {
                            builder.append(LEFT_PARENTHESIS_ESCAPE);
                            break;
                        }
                        case RIGHT_PARENTHESIS: {
                            builder.append(RIGHT_PARENTHESIS_ESCAPE);
                            break;
                        }
                        case WEIGHT: {
                            builder.append(WEIGHT_ESCAPE);
                            break;
                        }
                        case PLUS: {
                            builder.append(PLUS_ESCAPE);
                            break;
                        }
                        case MINUS: {
                            builder.append(MINUS_ESCAPE);
                            break;
                        }
                        case COLON: {
                            builder.append(COLON_ESCAPE);
                            break;
                        }
                        case SLASH: {
                            builder.append(SLASH_ESCAPE);
                            break;
                        }
                        case HASHTAG: {
                            builder.append(HASHTAG_ESCAPE);
                            break;
                        }
                        case PERCENT: {
                            builder.append(PERCENT_ESCAPE);
                            break;
                        }
                        case AND: {
                            builder.append(AND_ESCAPE);
                            break;
                        }
                        case EQUALS: {
                            builder.append(EQUALS_ESCAPE);
                            break;
                        }
                        case QUESTION: {
                            builder.append(QUESTION_ESCAPE);
                            break;
                        }
                        case COMMA: {
                            builder.append(COMMA_ESCAPE);
                            break;
                        }
                        default:
                            // not even know
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reverses encodeString and returns null for null or empty input. It copies characters through
     * until it meets '-'. It takes an escape only when '-' is followed by '_' and a code in
     * ESCAPE_CHARS; it then appends the original character and skips the two extra characters.
     * Round trip example: "-_1" encodes to "-_6_1", which decodes as '-' from "-_6", then '_' and
     * '1' copied, giving "-_1" again.
     */
    static String decodeString(String s) {
        if (s == null || s.length() == 0) {
            return null;
        } else {
            StringBuilder builder = new StringBuilder();
            char[] chars = s.toCharArray();
            char c, ec;
            for (int i = 0, cl = chars.length; i < cl; i++) {
                c = chars[i];
                if (PRE_CHAR_1 != c) {
                    // normal char
                    builder.append(c);
                } else {
                    // A '-' with fewer than two characters after it cannot start an escape, so it
                    // is copied; this also keeps chars[i + 2] below in bounds. Example: length 5
                    // with '-' at index 3 gives 5 <= 5, so the '-' is copied.
                    if (cl <= i + 2) {
                        // nothing to escape
                        builder.append(c);
                    } else {
                        // encodeString always writes '-' followed by '_', so text it produced
                        // always takes this branch.
                        if (PRE_CHAR_2 == chars[i + 1]) {
                            // need escaping, now it might be escaped char
                            ec = chars[i + 2];
                            // "-_" followed by a non-code character: only the '-' is appended
                            // here, and the loop goes on at '_', which is copied as a normal
                            // character.
                            if (!ESCAPE_CHARS.contains(ec)) {
                                // not a escaped char since no corresponding escape char
                                builder.append(c);
                            } else {
                                switch (ec) {
                                    case SPACE_ESCAPE: {
                                        builder.append(SPACE);
                                        break;
                                    }
                                    case LEFT_PARENTHESIS_ESCAPE: {
                                        builder.append(LEFT_PARENTHESIS);
                                        break;
                                    }
                                    case RIGHT_PARENTHESIS_ESCAPE: {
                                        builder.append(RIGHT_PARENTHESIS);
                                        break;
                                    }
                                    case WEIGHT_ESCAPE: {
                                        builder.append(WEIGHT);
                                        break;
                                    }
                                    case PLUS_ESCAPE: {
                                        builder.append(PLUS);
                                        break;
                                    }
                                    case MINUS_ESCAPE: {
                                        builder.append(MINUS);
                                        break;
                                    }
                                    case COLON_ESCAPE: {
                                        builder.append(COLON);
                                        break;
                                    }
                                    case SLASH_ESCAPE: {
                                        builder.append(SLASH);
                                        break;
                                    }
                                    case HASHTAG_ESCAPE: {
                                        builder.append(HASHTAG);
                                        break;
                                    }
                                    case PERCENT_ESCAPE: {
                                        builder.append(PERCENT);
                                        break;
                                    }
                                    case AND_ESCAPE: {
                                        builder.append(AND);
                                        break;
                                    }
                                    case EQUALS_ESCAPE: {
                                        builder.append(EQUALS);
                                        break;
                                    }
                                    case QUESTION_ESCAPE: {
                                        builder.append(QUESTION);
                                        break;
                                    }
                                    case COMMA_ESCAPE: {
                                        builder.append(COMMA);
                                        break;
                                    }
                                    default:
                                        // not even know
                                        break;
                                }
                                // Skips the '_' and the code so they are not copied again; the
                                // loop's own i++ then moves past the whole triple.
                                i += 2;
                            }
                        }
                    }
                }
            }
            return builder.toString();
        }
    }

}
