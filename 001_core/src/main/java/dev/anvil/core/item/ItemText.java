package dev.anvil.core.item;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Anvil's text-component model and its wire form. A piece of item text is an ordered list of
 * styled {@link Segment}s; that model converts to vanilla's item-text JSON ({@link #toJson}) and
 * to and from the legacy {@code &}-code scheme ({@link #parseLegacy} / {@link #toLegacy}). Italic
 * is modeled as a tri-state: {@code ON}, {@code OFF} or {@code DEFAULT}.
 */
public final class ItemText {

    private ItemText() {
    }

    /** Style flag: inherit the slot default, force on, or force off. */
    public enum Italic {
        /**
         * DEFAULT means no italic field is written, which leaves the slot's own default in effect.
         */
        DEFAULT, ON, OFF
    }

    /**
     * One run style. {@code color} is a vanilla color NAME ({@code "red"}, {@code "white"}, …) or a
     * {@code #RRGGBB} string, or {@code null} for no explicit color. Format flags are concrete.
     */
    public record Style(String color, boolean bold, Italic italic, boolean underlined,
                        boolean strikethrough, boolean obfuscated) {
    }

    public record Segment(String text, Style style) {
    }

    /** A recognized-but-unsupported or malformed text feature. */
    public static final class ItemTextException extends RuntimeException {
        public ItemTextException(String message) {
            super(message);
        }
    }

    /** The neutral root style: no color, default italic, no formats. */
    public static final Style DEFAULT_STYLE = new Style(null, false, Italic.DEFAULT, false, false, false);

    /**
     * Also serves as the lowercase hex digit set used by isHex.
     */
    private static final String CODE_CHARS = "0123456789abcdef";

    /** Vanilla color names in code order (0-f): an & code's index in CODE_CHARS is its slot here. */
    private static final String[] COLOR_NAMES = {
            "black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "gold",
            "gray", "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white"
    };

    /**
     * Maps a lowercase color name to its code character; it is also used to check that a color
     * name is known.
     */
    private static final Map<String, Character> NAME_TO_CODE = buildNameToCode();

    private static Map<String, Character> buildNameToCode() {
        Map<String, Character> map = new HashMap<>();
        for (int i = 0; i < COLOR_NAMES.length; i++) {
            map.put(COLOR_NAMES[i], CODE_CHARS.charAt(i));
        }
        return map;
    }

    // -----------------------------------------------------------------------------------
    // Legacy &-code text  ↔  segments
    // -----------------------------------------------------------------------------------

    /**
     * Parses the Anvil &-code scheme ({@code &0-9a-f} colors, {@code &#RRGGBB} hex, {@code &l &m
     * &n &o &k &r} formats). A named color code sets the color, resets every format and forces
     * italic off (so such a run never inherits italic from the slot default); a hex code changes
     * only the color; {@code &r} resets to the neutral root. Any other {@code &}-prefixed token
     * (e.g. an unknown code like {@code &z}) passes through verbatim.
     */
    public static List<Segment> parseLegacy(String line) {
        List<Segment> out = new ArrayList<>();
        String color = null;
        boolean bold = false, underlined = false, strikethrough = false, obfuscated = false;
        Italic italic = Italic.DEFAULT;
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // A lone '&' at the end of the line has no code letter and is kept as text.
            if (c != '&' || i + 1 >= line.length()) {
                buf.append(c);
                continue;
            }
            // Lowercasing makes codes case-insensitive: "&A" and "&a" are the same color.
            char code = Character.toLowerCase(line.charAt(i + 1));
            // The check i + 8 <= length guarantees the six digits at i+2..i+7 exist before isHex
            // reads them. A short or non-hex "&#" falls through and is kept literally.
            if (code == '#' && i + 8 <= line.length() && isHex(line, i + 2)) {
                flush(out, buf, color, bold, italic, underlined, strikethrough, obfuscated);
                // Uppercasing makes "&#ff0000" and "&#FF0000" produce equal styles, matching
                // normalizeColor, so merge can join them.
                color = "#" + line.substring(i + 2, i + 8).toUpperCase(Locale.ROOT);
                // Together with the loop's own increment, this skips all eight characters of
                // "&#RRGGBB".
                i += 7; // consume '&', '#', and the six hex digits
                continue;
            }
            int hexIdx = CODE_CHARS.indexOf(code);
            if (hexIdx >= 0) {
                flush(out, buf, color, bold, italic, underlined, strikethrough, obfuscated);
                color = COLOR_NAMES[hexIdx];
                bold = underlined = strikethrough = obfuscated = false;
                italic = Italic.OFF;
                i += 1;
                continue;
            }
            // Only recognized format codes end the current run. An unknown code leaves the buffer
            // open, so its '&' joins the surrounding text.
            if (code == 'l' || code == 'o' || code == 'n' || code == 'm' || code == 'k' || code == 'r') {
                flush(out, buf, color, bold, italic, underlined, strikethrough, obfuscated);
            }
            switch (code) {
                // Formats add up within a run: "&l&n" gives bold and underlined. Only a color code
                // or &r clears them.
                case 'l' -> bold = true;
                case 'n' -> underlined = true;
                case 'm' -> strikethrough = true;
                case 'k' -> obfuscated = true;
                case 'o' -> italic = Italic.ON;
                case 'r' -> {
                    color = null;
                    bold = underlined = strikethrough = obfuscated = false;
                    italic = Italic.DEFAULT;
                }
                default -> {
                    // Not a recognized code: keep the character(s) literally.
                    buf.append(c);
                    continue;
                }
            }
            i += 1; // consume the code letter
        }
        flush(out, buf, color, bold, italic, underlined, strikethrough, obfuscated);
        // flush already drops empty buffers; merge joins runs split by redundant codes. For
        // example, "&lA&lB" becomes one bold "AB".
        return merge(out);
    }

    /**
     * Reads exactly six characters starting at from, and callers must make sure they exist,
     * otherwise charAt throws. Both upper- and lower-case digits are accepted.
     */
    private static boolean isHex(String s, int from) {
        for (int i = from; i < from + 6; i++) {
            char c = Character.toLowerCase(s.charAt(i));
            if (CODE_CHARS.indexOf(c) < 0) {
                return false;
            }
        }
        return true;
    }

    private static void flush(List<Segment> out, StringBuilder buf, String color, boolean bold,
                              Italic italic, boolean underlined, boolean strikethrough,
                              boolean obfuscated) {
        if (buf.isEmpty()) {
            return;
        }
        out.add(new Segment(buf.toString(),
                new Style(color, bold, italic, underlined, strikethrough, obfuscated)));
        buf.setLength(0);
    }

    /** Merges adjacent segments that share an equal style. */
    private static List<Segment> merge(List<Segment> in) {
        List<Segment> out = new ArrayList<>();
        for (Segment s : in) {
            if (s.text().isEmpty()) {
                continue;
            }
            if (!out.isEmpty() && out.get(out.size() - 1).style().equals(s.style())) {
                Segment prev = out.remove(out.size() - 1);
                out.add(new Segment(prev.text() + s.text(), s.style()));
            } else {
                out.add(s);
            }
        }
        return out;
    }

    /**
     * Renders segments to &-codes; the inverse of {@link #parseLegacy}. Throws when a state has no
     * &-code spelling (colorless italic:off, or a named color with default italic).
     */
    public static String toLegacy(List<Segment> segments) {
        StringBuilder out = new StringBuilder();
        // Starting from the neutral root means a leading default-style run writes no codes.
        Style current = DEFAULT_STYLE;
        for (Segment s : segments) {
            // Empty segments are skipped so they produce no stray codes.
            if (s.text().isEmpty()) {
                continue;
            }
            Style target = s.style();
            if (!target.equals(current)) {
                emitTransition(out, current, target);
                current = target;
            }
            String text = s.text();
            for (int i = 0; i < text.length(); i++) {
                out.append(text.charAt(i));
                // A literal '&' before a code letter would read back as a code, so a code that
                // restates the run's style comes between them: &r at the root, else the run's own.
                if (text.charAt(i) == '&' && i + 1 < text.length()
                        && (CODE_CHARS + "lonmkr#").indexOf(Character.toLowerCase(text.charAt(i + 1))) >= 0) {
                    if (current.equals(DEFAULT_STYLE)) {
                        out.append("&r");
                    } else {
                        emitTransition(out, current, current);
                    }
                }
            }
        }
        return out.toString();
    }

    /**
     * Writes the codes that move from {@code current} to {@code target}. A hex step with equal
     * formats and italic is a single {@code &#} code. Otherwise only the target's own format codes
     * are written (formatting is additive), after a color code, or after one {@code &r} when the
     * current state carries anything to reset. The inexpressible states (colorless italic:off;
     * named color with default italic) throw.
     */
    private static void emitTransition(StringBuilder out, Style current, Style target) {
        // In parseLegacy a hex code changes only the color, so one &# code is enough when formats
        // and italic already match. Going from DEFAULT_STYLE to plain #FF0000 writes just
        // "&#FF0000".
        if (target.color() != null && target.color().startsWith("#")
                && sameFormats(current, target) && current.italic() == target.italic()) {
            out.append("&#").append(target.color().substring(1));
            return;
        }
        if (target.color() == null) {
            if (target.italic() == Italic.OFF) {
                throw new IllegalStateException("colorless italic:false is not expressible in & codes");
            }
            // Skipping &r when nothing is set avoids a redundant code; a leading italic run writes
            // just "&o".
            if (!current.equals(DEFAULT_STYLE)) {
                out.append("&r");
            }
            appendFormats(out, target);
            return;
        }
        if (!target.color().startsWith("#")) {
            if (target.italic() == Italic.DEFAULT) {
                throw new IllegalStateException(
                        "named color with slot-default italic is not expressible in & codes");
            }
            // The color code itself clears formats and sets italic off, so appending only the
            // target's formats (plus &o for italic on) reproduces the target exactly. Default
            // italic cannot follow a named code, which is why that case throws above.
            out.append('&').append(NAME_TO_CODE.get(target.color()));
            appendFormats(out, target);
            return;
        }
        // hex with a format change: reset (via &r for default italic, via &f otherwise), then set
        // the color and exactly the target's own formats
        if (target.italic() == Italic.DEFAULT) {
            // &r brings italic back to the slot default, which no color code can do; &# then sets
            // the color without touching italic.
            if (!current.equals(DEFAULT_STYLE)) {
                out.append("&r");
            }
        } else {
            // A named color code clears every format and forces italic off, so "&f" resets the run
            // without falling back to default italic; the following &# then replaces white with
            // the hex color. For example, going from bold #FF0000 italic-off to plain #00FF00
            // italic-off writes "&f&#00FF00".
            out.append("&f");
        }
        out.append("&#").append(target.color().substring(1));
        appendFormats(out, target);
    }

    /** Value-only format comparison: colors and Italic differences are handled separately. */
    private static boolean sameFormats(Style a, Style b) {
        return a.bold() == b.bold() && a.underlined() == b.underlined()
                && a.strikethrough() == b.strikethrough() && a.obfuscated() == b.obfuscated();
    }

    /**
     * These codes are written after any color code, because a color code would clear them. Their
     * order among themselves is fixed so the output is deterministic.
     */
    private static void appendFormats(StringBuilder out, Style target) {
        if (target.obfuscated()) out.append("&k");
        if (target.bold()) out.append("&l");
        if (target.strikethrough()) out.append("&m");
        if (target.underlined()) out.append("&n");
        if (target.italic() == Italic.ON) out.append("&o");
    }

    // -----------------------------------------------------------------------------------
    // segments  ↔  vanilla item-text JSON
    // -----------------------------------------------------------------------------------

    /**
     * Renders segments to vanilla's item-text component JSON: a single segment becomes one
     * component object, several become {@code {"text":"","extra":[…]}}, and a zero-segment line
     * encodes as {@code {"text":""}}.
     */
    public static JsonElement toJson(List<Segment> segments) {
        // An empty line still needs a component, so it is encoded as empty text.
        if (segments.isEmpty()) {
            JsonObject obj = new JsonObject();
            obj.addProperty("text", "");
            return obj;
        }
        if (segments.size() == 1) {
            return segmentJson(segments.get(0));
        }
        // The root carries no style, so extra children inherit nothing from it and each keeps its
        // own fields.
        JsonObject root = new JsonObject();
        root.addProperty("text", "");
        JsonArray extra = new JsonArray();
        for (Segment s : segments) {
            extra.add(segmentJson(s));
        }
        root.add("extra", extra);
        return root;
    }

    /** One segment as a component object: only non-default style fields, text last. */
    private static JsonObject segmentJson(Segment s) {
        JsonObject obj = new JsonObject();
        Style st = s.style();
        if (st.color() != null) {
            obj.addProperty("color", st.color());
        }
        if (st.bold()) {
            obj.addProperty("bold", true);
        }
        // DEFAULT is omitted so the slot default applies; ON and OFF are written explicitly as
        // true or false.
        if (st.italic() != Italic.DEFAULT) {
            obj.addProperty("italic", st.italic() == Italic.ON);
        }
        if (st.underlined()) {
            obj.addProperty("underlined", true);
        }
        if (st.strikethrough()) {
            obj.addProperty("strikethrough", true);
        }
        if (st.obfuscated()) {
            obj.addProperty("obfuscated", true);
        }
        // Gson keeps insertion order, so "text" comes last in the output object.
        obj.addProperty("text", s.text());
        return obj;
    }

    /** Sparse inheritance accumulator: null = inherit from the enclosing node. */
    private record Partial(String color, Boolean bold, Boolean italic, Boolean underlined,
                           Boolean strikethrough, Boolean obfuscated) {
        /**
         * ROOT has every field unset, so leaves outside any styled component get the neutral
         * style.
         */
        static final Partial ROOT = new Partial(null, null, null, null, null, null);
    }

    /**
     * Converts a vanilla item-text component tree to normalized segments, honoring component
     * inheritance ({@code extra} children inherit unset style fields from their parent). A
     * colorless {@code italic:OFF} run takes {@code slotColor}, and a named-color run with unset
     * italic becomes italic-ON. Runs that still cannot be written in & codes, and unsupported
     * features, refuse with {@link ItemTextException}. The result is merged, identical in shape to
     * {@link #parseLegacy}.
     *
     * @param slotColor the slot's current color NAME
     */
    public static List<Segment> fromJson(JsonElement element, String slotColor) {
        // slotColor must be a lowercase vanilla color name; a hex value or "RED" is rejected here.
        if (!NAME_TO_CODE.containsKey(slotColor)) {
            throw new IllegalArgumentException("unknown slot color '" + slotColor + "'");
        }
        List<Segment> flat = new ArrayList<>();
        walk(element, Partial.ROOT, flat);
        List<Segment> out = new ArrayList<>();
        for (Segment s : merge(flat)) {
            Style st = s.style();
            Style fixed;
            // Both of these states make emitTransition throw; settling them here lets the result
            // pass through toLegacy.
            if (st.color() == null && st.italic() == Italic.OFF) {
                // a colorless italic:OFF run gets the slot color explicitly, keeping italic off
                fixed = new Style(slotColor, st.bold(), Italic.OFF,
                        st.underlined(), st.strikethrough(), st.obfuscated());
            } else if (st.color() != null && !st.color().startsWith("#")
                    && st.italic() == Italic.DEFAULT) {
                // a named-color run with unset italic is settled as italic-ON
                fixed = new Style(st.color(), st.bold(), Italic.ON,
                        st.underlined(), st.strikethrough(), st.obfuscated());
            } else {
                fixed = st;
            }
            out.add(new Segment(s.text(), fixed));
        }
        // Fixing runs can make neighbours equal, such as a colorless italic:false run next to a
        // run already in the slot color, so the list is merged again after the fixes.
        List<Segment> merged = merge(out);
        for (Segment s : merged) {
            // Checks the same two states that emitTransition throws for, so a returned list can be
            // handed to toLegacy.
            validateRepresentable(s);
        }
        return merged;
    }

    /** Depth-first walk resolving inheritance; returns the node's resolved style. */
    private static Partial walk(JsonElement el, Partial inherited, List<Segment> out) {
        // Number and boolean leaves are taken in their string form. JSON null is neither
        // primitive, list nor object, so it is refused below.
        if (el.isJsonPrimitive()) {
            emit(el.getAsString(), inherited, out);
            return inherited;
        }
        if (el.isJsonArray()) {
            JsonArray arr = el.getAsJsonArray();
            Partial style = inherited;
            // An empty list emits nothing and hands the inherited style back unchanged.
            if (arr.isEmpty()) {
                return style;
            }
            // In a list, the first element's resolved style becomes the parent of every later
            // element. For example, [{"color":"red","text":"a"},"b"] also makes "b" red. Later
            // elements do not pass their style on.
            style = walk(arr.get(0), style, out);
            for (int i = 1; i < arr.size(); i++) {
                walk(arr.get(i), style, out);
            }
            return style;
        }
        if (!el.isJsonObject()) {
            throw new ItemTextException("unsupported text node: " + el);
        }
        JsonObject obj = el.getAsJsonObject();
        // Keys are checked before any style is resolved or text is emitted for this node, so any
        // other component feature refuses the whole conversion.
        for (String key : obj.keySet()) {
            switch (key) {
                case "text", "extra", "color", "bold", "italic", "underlined", "strikethrough",
                     "obfuscated" -> {
                }
                default -> throw new ItemTextException("unsupported text feature '" + key + "'");
            }
        }
        // A present field overrides the parent even when false, so "bold":false inside a bold
        // parent turns bold off.
        Partial resolved = new Partial(
                obj.has("color") ? normalizeColor(obj.get("color")) : inherited.color(),
                obj.has("bold") ? bool(obj, "bold") : inherited.bold(),
                obj.has("italic") ? bool(obj, "italic") : inherited.italic(),
                obj.has("underlined") ? bool(obj, "underlined") : inherited.underlined(),
                obj.has("strikethrough") ? bool(obj, "strikethrough") : inherited.strikethrough(),
                obj.has("obfuscated") ? bool(obj, "obfuscated") : inherited.obfuscated());
        // The node's own text comes before its extra children, keeping segment order equal to
        // reading order.
        String text = obj.has("text") ? asString(obj.get("text"), "text") : "";
        if (!text.isEmpty()) {
            emit(text, resolved, out);
        }
        if (obj.has("extra")) {
            if (!obj.get("extra").isJsonArray()) {
                throw new ItemTextException("'extra' is not a list");
            }
            for (JsonElement child : obj.get("extra").getAsJsonArray()) {
                walk(child, resolved, out);
            }
        }
        return resolved;
    }

    /** Emits one text leaf; an absent italic is the slot default. */
    private static void emit(String text, Partial style, List<Segment> out) {
        if (text.isEmpty()) {
            return;
        }
        Italic italic = style.italic() == null ? Italic.DEFAULT
                : style.italic() ? Italic.ON : Italic.OFF;
        out.add(new Segment(text, new Style(style.color(),
                style.bold() != null && style.bold(), italic,
                style.underlined() != null && style.underlined(),
                style.strikethrough() != null && style.strikethrough(),
                style.obfuscated() != null && style.obfuscated())));
    }

    /** Refuses a run the & language cannot express back (see {@link #fromJson}). */
    private static void validateRepresentable(Segment s) {
        Style st = s.style();
        String snippet = " (at \"" + snippet(s.text()) + "\")";
        if (st.color() == null && st.italic() == Italic.OFF) {
            throw new ItemTextException("italic:false without a color cannot be written in & codes" + snippet);
        }
        if (st.color() != null && !st.color().startsWith("#")
                && st.italic() == Italic.DEFAULT) {
            throw new ItemTextException("color '" + st.color() + "' with default italic cannot be written in & codes" + snippet);
        }
    }

    private static String snippet(String text) {
        // In error messages, texts over 24 characters are cut to 24 followed by an ellipsis.
        return text.length() > 24 ? text.substring(0, 24) + "…" : text;
    }

    private static Boolean bool(JsonObject obj, String key) {
        JsonElement el = obj.get(key);
        if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isBoolean()) {
            return el.getAsBoolean();
        }
        if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isNumber()) {
            // Numbers are accepted as flags too, after truncation to int, so 1 is true and 0.5 is
            // false.
            return el.getAsInt() != 0;
        }
        throw new ItemTextException("'" + key + "' is not a boolean");
    }

    private static String asString(JsonElement el, String key) {
        // Unlike a bare list element, a "text" or "color" value must be a JSON string; a number
        // here is refused.
        if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()) {
            return el.getAsString();
        }
        throw new ItemTextException("'" + key + "' is not a string");
    }

    /** Normalizes a color to a vanilla color NAME or uppercase {@code #RRGGBB}. */
    private static String normalizeColor(JsonElement el) {
        String raw = asString(el, "color");
        if (raw.startsWith("#")) {
            // The length check runs first, so isHex never reads past the end of a short value.
            if (raw.length() != 7 || !isHex(raw, 1)) {
                throw new ItemTextException("invalid hex color '" + raw + "'");
            }
            return "#" + raw.substring(1).toUpperCase(Locale.ROOT);
        }
        String name = raw.toLowerCase(Locale.ROOT);
        if (!NAME_TO_CODE.containsKey(name)) {
            throw new ItemTextException("unsupported color '" + raw + "'");
        }
        return name;
    }

    // -----------------------------------------------------------------------------------
    // one-call conveniences (&-code string ↔ JSON)
    // -----------------------------------------------------------------------------------

    /** An &-code string rendered to item-text component JSON. */
    public static JsonElement legacyToJson(String legacy) {
        return toJson(parseLegacy(legacy));
    }

    /** Item-text component JSON converted to an &-code string, normalized against {@code slotColor}. */
    public static String jsonToLegacy(JsonElement element, String slotColor) {
        // May throw IllegalArgumentException for an unknown slot color and ItemTextException for
        // unsupported or inexpressible input.
        return toLegacy(fromJson(element, slotColor));
    }
}
