// Stand-in for the game's TagParser: reads SNBT (as toString writes it) into tags or any DynamicOps format.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SNBT parser: compounds, lists, {@code [I;…]} int arrays, quoted and bare strings, {@code true}/{@code false}
 * and numbers with the b/s/L/f/d suffixes (a bare whole number is an int, one with a point a double).
 * Malformed input throws {@link CommandSyntaxException}.
 */
public class class_2522<T> {

    private static final Pattern NUMBER = Pattern.compile("([-+]?(?:[0-9]+\\.?[0-9]*|\\.[0-9]+)([eE][-+]?[0-9]+)?)([bBsSlLfFdD]?)");

    private final DynamicOps<T> ops;

    private class_2522(DynamicOps<T> ops) {
        this.ops = ops;
    }

    public static <T> class_2522<T> method_68662(DynamicOps<T> ops) {
        return new class_2522<>(ops);
    }

    /** Parses a whole string that must hold one compound. */
    public static class_2487 method_67315(String snbt) throws CommandSyntaxException {
        Reader reader = new Reader(snbt);
        if (!(reader.readFully() instanceof class_2487 compound)) throw reader.error("Expected a compound tag");
        return compound;
    }

    /** Parses a whole string holding any one value, in this parser's format. */
    public T method_67313(String snbt) throws CommandSyntaxException {
        return class_2509.field_11560.convertTo(ops, new Reader(snbt).readFully());
    }

    private static final class Reader {
        private final String s;
        private int pos;

        Reader(String s) {
            this.s = s;
        }

        CommandSyntaxException error(String message) {
            return new CommandSyntaxException(message + " at position " + pos + ": " + s);
        }

        class_2520 readFully() throws CommandSyntaxException {
            class_2520 tag = readValue();
            skipWhitespace();
            if (pos < s.length()) throw error("Unexpected trailing data");
            return tag;
        }

        private class_2520 readValue() throws CommandSyntaxException {
            skipWhitespace();
            if (pos >= s.length()) throw error("Expected value");
            char c = s.charAt(pos);
            if (c == '{') return readCompound();
            if (c == '[') return readList();
            if (c == '"' || c == '\'') return class_2519.method_23256(readQuoted());
            String token = readBare();
            if (token.isEmpty()) throw error("Expected value");
            return typed(token);
        }

        private class_2487 readCompound() throws CommandSyntaxException {
            class_2487 compound = new class_2487();
            pos++;
            skipWhitespace();
            if (peek() == '}') {
                pos++;
                return compound;
            }
            while (true) {
                skipWhitespace();
                String key = peek() == '"' || peek() == '\'' ? readQuoted() : readBare();
                if (key.isEmpty()) throw error("Expected key");
                skipWhitespace();
                expect(':');
                compound.method_10566(key, readValue());
                if (!next(',', '}')) return compound;
            }
        }

        private class_2520 readList() throws CommandSyntaxException {
            pos++;
            skipWhitespace();
            boolean ints = s.startsWith("I;", pos);
            if (ints) pos += 2;
            List<class_2520> items = new ArrayList<>();
            skipWhitespace();
            if (peek() == ']') {
                pos++;
            } else {
                do items.add(readValue()); while (next(',', ']'));
            }
            if (!ints) {
                class_2499 list = new class_2499();
                list.addAll(items);
                return list;
            }
            int[] values = new int[items.size()];
            for (int i = 0; i < values.length; i++) {
                if (!(items.get(i) instanceof class_2497 v)) throw error("Int arrays hold only ints");
                values[i] = v.value();
            }
            return new class_2495(values);
        }

        /** After an element: true on the separator, false on the closing bracket (both consumed). */
        private boolean next(char separator, char close) throws CommandSyntaxException {
            skipWhitespace();
            if (peek() == separator) {
                pos++;
                return true;
            }
            expect(close);
            return false;
        }

        private String readQuoted() throws CommandSyntaxException {
            char quote = s.charAt(pos++);
            StringBuilder sb = new StringBuilder();
            while (pos < s.length()) {
                char c = s.charAt(pos++);
                if (c == quote) return sb.toString();
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                if (pos >= s.length()) break;
                char e = s.charAt(pos++);
                switch (e) {
                    case '\\', '"', '\'' -> sb.append(e);
                    case 'n' -> sb.append('\n');
                    case 'r' -> sb.append('\r');
                    case 't' -> sb.append('\t');
                    default -> throw error("Invalid escape \\" + e);
                }
            }
            throw error("Unclosed quoted string");
        }

        private String readBare() {
            int start = pos;
            while (pos < s.length() && isBareChar(s.charAt(pos))) pos++;
            return s.substring(start, pos);
        }

        private static boolean isBareChar(char c) {
            return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'
                    || c == '.' || c == '_' || c == '+' || c == '-';
        }

        /** A bare token: a boolean, a number by its suffix, else a string. */
        private static class_2520 typed(String token) {
            if (token.equals("true")) return class_2481.method_23234(true);
            if (token.equals("false")) return class_2481.method_23234(false);
            Matcher m = NUMBER.matcher(token);
            if (m.matches()) {
                String body = m.group(1);
                boolean whole = !body.contains(".") && m.group(2) == null;
                try {
                    switch (m.group(3).toLowerCase()) {
                        case "b": if (whole) return new class_2481(Byte.parseByte(body)); break;
                        case "s": if (whole) return new class_2516(Short.parseShort(body)); break;
                        case "l": if (whole) return new class_2503(Long.parseLong(body)); break;
                        case "f": return new class_2494(Float.parseFloat(body));
                        case "d": return new class_2489(Double.parseDouble(body));
                        default: return whole ? new class_2497(Integer.parseInt(body)) : new class_2489(Double.parseDouble(body));
                    }
                } catch (NumberFormatException e) {
                    // Out of range for its type: kept as text.
                }
            }
            return class_2519.method_23256(token);
        }

        private char peek() {
            return pos < s.length() ? s.charAt(pos) : '\0';
        }

        private void expect(char c) throws CommandSyntaxException {
            if (peek() != c) throw error("Expected '" + c + "'");
            pos++;
        }

        private void skipWhitespace() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
        }
    }
}
