/*
 * Parses a blank-separated postfix expression into tokens once, then evaluates it each time
 * toString is called. Numbers are longs in 16.16 fixed point, with 16 fractional bits. A quoted
 * token becomes a String, a lone non-digit character becomes an operator Character, and any other
 * token is a number from parseFixed. Evaluation runs two parallel 16-slot stacks, and a slot whose
 * string entry is null counts as a number. Form fields and PacketIo.totalBytes are read at
 * evaluation time, so repeated calls can give different results.
 */
package unnamed;

import java.util.Vector;

/**
 * Small postfix interpreter with fixed-point numbers.
 * <br>
 * Examples:
 * <pre>
 * 120             gives 120,00
 * 120 3 $         gives 120,000
 * 'abc            gives abc
 * 123,45 7 *      gives 864,15
 * 's1 @           gives the value of the form field named "s1"
 * 'abc 'def 0 ?   gives def
 * </pre>
 */

public final class Expression {

    private final FormFields form;
    private final Vector tokens = new Vector();

    /**
     * Parses the expression into tokens.
     * @param form 
     *            the form to read reference values
     */
    public Expression(String e, FormFields form) {
        this.form = form;
        // t0 is the token start and t1 the next blank; runs of blanks give empty tokens, which are
        // skipped.
        for (int t0 = 0; t0 < e.length();) {
            int t1 = e.indexOf(' ', t0);
            if (t1 == -1) {
                t1 = e.length();
            }
            if (t1 > t0) {
                char c0 = e.charAt(t0);
                if (c0 == '\'') {
                    // 'abc' up to its closing quote, or 'abc up to the blank
                    int q = e.indexOf(c0, t0 + 1);
                    // A closing quote counts only before a blank or at the end, so "'a b'" yields
                    // "a b", while "'it's" runs to the blank and yields "it's".
                    if (q != -1 && (q + 1 == e.length() || e.charAt(q + 1) == ' ')) {
                        t1 = q;
                    }
                    tokens.addElement(e.substring(t0 + 1, t1));
                } else {
                    // A one-character non-digit token is an operator, so "-" subtracts while "-5"
                    // is a number.
                    if (t1 == t0 + 1 && (c0 < '0' || c0 > '9')) {
                        tokens.addElement(new Character(c0));
                    } else {
                        tokens.addElement(new Long(parseFixed(e
                                .substring(t0, t1))));
                    }
                }
            }
            t0 = t1 + 1;
        }
    }

    /**
     * Converts a 16.16 value to a decimal string with the given number of digits, applying the
     * sign to the magnitude.
     */
    private static String formatFixed(long value, int digits) {
        boolean neg = value < 0;
        if (neg) {
            value = -value;
        }
        int scale = 1;
        for (int i = 0; i < digits; i++) {
            scale *= 10;
        }
        // Adds half a unit of the last digit in 1/65536 steps; for 2 digits that is 32768/100 =
        // 327.
        value += 32768 / scale; // rounding
        StringBuffer sb = new StringBuffer();
        if (neg) {
            sb.append('-');
        }
        // Example: 120 is 7864320; after adding 327 the integer part is 120, and the fraction 327
        // yields digits 0 and 0, giving "120,00".
        sb.append(value >> 16);
        if (digits > 0) {
            value &= 65535;
            sb.append(',');
            for (int i = 0; i < digits; i++) {
                value *= 10;
                sb.append((value >> 16) % 10);
            }
        }
        return sb.toString();
    }

    /**
     * Every digit enters value, and the separator starts fraction at 1, which each later digit
     * multiplies by 10. Example: "1,5" gives value 15 and fraction 10, so (15 << 16) / 10 = 98304,
     * which is 1.5. A '-' anywhere negates, and other characters are ignored.
     */
    private static long parseFixed(String v) {
        v = v.trim();
        boolean neg = false;
        long value = 0;
        long fraction = 0;
        for (int x = 0; x < v.length(); x++) {
            char c = v.charAt(x);
            if (c >= '0' && c <= '9') {
                value = value * 10 + (c - '0');
                fraction *= 10;
            } else if (c == '.' || c == ',') {
                fraction = 1;
            } else if (c == '-') {
                neg = true;
            }
        }
        if (neg) {
            value = -value;
        }
        if (fraction == 0) {
            return value << 16;
        }
        return (value << 16) / fraction;
    }
    
    /**
     * Evaluates the expression.
     * @return the string on top of the stack, or else the number on top of
     *  the stack formatted with two decimals
     */
    public final String toString() {
        // A null entry in ss marks the slot as numeric; more than 16 pushes overrun the arrays.
        long[] sd = new long[16]; // Stack
        String[] ss = new String[sd.length];
        int p = 0; // Stack Level
        for (int ip = 0; ip < tokens.size();) {
            Object token = tokens.elementAt(ip++);
            if (token instanceof Long) {
                ss[p] = null;
                sd[p++] = ((Long) token).longValue();
            } else if (token instanceof String) {
                ss[p++] = (String) token;
            } else if (token instanceof Character) {
                char op = ((Character) token).charValue();
                switch (op) {
                    // Operators:
                    case '*':
                        // Shifting each operand right by 8 keeps the product at 16 fractional
                        // bits: 2 * 3 is (131072 >> 8) * (196608 >> 8) = 512 * 768 = 393216, which
                        // is 6.
                        sd[p - 2] = ((sd[p - 1] >> 8) * (sd[p - 2] >> 8));
                        p -= 1;
                        break;
                    case '/':
                        // Shifting the dividend left by 8 and the divisor right by 8 keeps the
                        // quotient at 16 fractional bits.
                        sd[p - 2] = ((sd[p - 2] << 8) / (sd[p - 1] >> 8));
                        p -= 1;
                        break;
                    case '-':
                        sd[p - 2] -= sd[p - 1];
                        p -= 1;
                        break;
                    case '+':
                        // '+' concatenates when the lower operand is a string and adds otherwise.
                        if (ss[p - 2] == null) {
                            sd[p - 2] += sd[p - 1];
                        } else {
                            ss[p - 2] = ss[p - 2] + ss[p - 1];
                        }
                        p -= 1;
                        break;
                    case '?':
                        // The top is the condition: zero picks the middle operand and nonzero the
                        // lower one. Both arrays are copied so strings and numbers survive, e.g.
                        // 'abc 'def 0 ? gives def.
                        sd[p - 3] = sd[p - (sd[p - 1] == 0 ? 2 : 3)];
                        ss[p - 3] = ss[p - (sd[p - 1] == 0 ? 2 : 3)];
                        p -= 2;
                        break;
                    case '@':
                        // '@' replaces a field name with the text of that form field.
                        ss[p - 1] = form.findByName(ss[p - 1]).getText();
                        break;
                    case '%':
                        // '%' pushes the byte count divided by 1000 as a fixed-point number.
                        sd[p] = (((long) PacketIo.totalBytes << 16) + 500)
                                / 1000;
                        ss[p] = null;
                        p++;
                        break;
                    case '#':
                        // '#' turns the string on top into a number.
                        sd[p - 1] = parseFixed(ss[p - 1]);
                        ss[p - 1] = null;
                        break;
                    case '$':
                        // '$' formats the lower number with the integer part of the top as digit
                        // count, so 120 3 $ gives "120,000", which is then a string.
                        ss[p - 2] = formatFixed(sd[p - 2],
                                (int) (sd[p - 1] >> 16));
                        p -= 1;
                        break;
                    case '~':
                        // '~' yields -1 (raw, not shifted) for equal strings and 0 otherwise,
                        // which suits '?'.
                        sd[p - 2] = ss[p - 2].equals(ss[p - 1]) ? -1 : 0;
                        p -= 1;
                        break;
                    default:
                        throw new RuntimeException("Illegal OP: " + token);
                }
            } else {
                throw new RuntimeException("Illgeal code: " + token);
            }
        }
        // Reads slot 0, which holds the result when the expression leaves exactly one value.
        return ss[0] == null ? formatFixed(sd[0], 2) : ss[0];
    }
}
