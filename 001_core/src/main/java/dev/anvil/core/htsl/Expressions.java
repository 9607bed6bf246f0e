/*
 * Evaluates by recursive descent, one method per precedence level. sum handles + and -, product
 * handles * / %, and unary handles signs, parentheses and number literals. Every level reads and
 * advances the one shared pos cursor over text. evaluate starts at sum, then requires the whole
 * text to be consumed and the result to be finite before printing it.
 */
package dev.anvil.core.htsl;

/**
 * Evaluates the arithmetic inside an HTSL argument's braces: numbers, {@code + - * / %},
 * parentheses and unary minus, with the usual precedence. An integral result prints without
 * ".0".
 */
final class Expressions {

    /** Any expression that does not evaluate to a finite number. */
    static final class ExpressionException extends RuntimeException {
        ExpressionException(String message) {
            super(message);
        }
    }

    private final String text;
    /**
     * Index of the next unread character, shared by all levels; each successful eat or literal
     * scan moves it forward.
     */
    private int pos;

    private Expressions(String text) {
        this.text = text;
    }

    static String evaluate(String expression) {
        Expressions parser = new Expressions(expression);
        double value = parser.sum();
        parser.skipSpaces();
        // sum stops at the first character it cannot use, so "1 2" returns 1 with "2" left over;
        // leftovers are an error, not ignored.
        if (parser.pos < expression.length()) {
            throw new ExpressionException("unexpected '" + expression.charAt(parser.pos) + "' in " + expression);
        }
        if (!Double.isFinite(value)) {
            throw new ExpressionException(expression + " is not a finite number");
        }
        // Integral results below 1e15 print through long: "6/2" gives 3.0 and prints "3", while
        // "7/2" prints "3.5". Larger values keep Double's form, so 1e15 prints "1.0E15".
        return value == Math.rint(value) && Math.abs(value) < 1e15
                ? String.valueOf((long) value) : String.valueOf(value);
    }

    private double sum() {
        double value = product();
        // The loop makes + and - left-associative: "5-2-1" is (5-2)-1 = 2.
        while (true) {
            if (eat('+')) {
                value += product();
            } else if (eat('-')) {
                value -= product();
            } else {
                return value;
            }
        }
    }

    private double product() {
        double value = unary();
        while (true) {
            if (eat('*')) {
                value *= unary();
            } else if (eat('/')) {
                // Dividing by zero yields Infinity or NaN rather than throwing; evaluate's finite
                // check rejects it afterwards.
                value /= unary();
            } else if (eat('%')) {
                // Java's floating remainder keeps the dividend's sign: "-7%3" gives -1.
                value %= unary();
            } else {
                return value;
            }
        }
    }

    private double unary() {
        // Signs recurse, so "--2" is 2, and they bind tighter than *: "-2*3" is (-2)*3.
        if (eat('-')) {
            return -unary();
        }
        if (eat('+')) {
            return unary();
        }
        if (eat('(')) {
            double value = sum();
            if (!eat(')')) {
                throw new ExpressionException("missing ')' in " + text);
            }
            return value;
        }
        skipSpaces();
        int start = pos;
        // Only digits and dots are scanned, so "1.2.3" and an empty literal (as in "2*") both
        // reach parseDouble and fail there.
        while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
            pos++;
        }
        try {
            return Double.parseDouble(text.substring(start, pos));
        } catch (NumberFormatException e) {
            throw new ExpressionException("expected a number at " + start + " in " + text);
        }
    }

    /** Consumes {@code c} after any spaces, if it is next. */
    private boolean eat(char c) {
        skipSpaces();
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void skipSpaces() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }
}
