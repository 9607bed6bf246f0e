package dev.anvil.core.export;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plain-text readings of a settings widget: the canonical form a value is written and compared
 * in, the current value under the info header, and the marked entry of a cycling list.
 */
public final class WidgetReadback {

    /** A named time display ending in its tick count, e.g. "1 Minute (1,200)". */
    private static final Pattern NAMED_TICKS = Pattern.compile(".*\\((\\d[\\d,]*)\\)$");

    private WidgetReadback() {
    }

    /**
     * {@code true}/{@code enabled} → enabledLabel, {@code false}/{@code disabled} → disabledLabel,
     * in any case; null for anything else.
     */
    public static String normalizeToggle(String value, String enabledLabel, String disabledLabel) {
        String v = value.strip().toLowerCase(Locale.ROOT);
        if (v.equals("true") || v.equals(enabledLabel.toLowerCase(Locale.ROOT))) {
            return enabledLabel;
        }
        if (v.equals("false") || v.equals(disabledLabel.toLowerCase(Locale.ROOT))) {
            return disabledLabel;
        }
        return null;
    }

    /**
     * The option {@code value} names, ignoring case and reading '_' as a space ("LESS_THAN" finds
     * "Less Than"); null when it names none.
     */
    public static String canonicalOption(List<String> options, String value) {
        String wanted = value.strip().replace('_', ' ');
        for (String option : options) {
            if (option.replace('_', ' ').equalsIgnoreCase(wanted)) {
                return option;
            }
        }
        return null;
    }

    /** True when the display shows {@code ticks}, comma-grouped or as a trailing "(1,200)". */
    public static boolean numericDisplayMatches(String display, String ticks) {
        String d = display.strip();
        if (d.replace(",", "").equals(ticks)) {
            return true;
        }
        Matcher named = NAMED_TICKS.matcher(d);
        return named.matches() && named.group(1).replace(",", "").equals(ticks);
    }

    /**
     * The lines after the first line equal to the header, up to the next blank line, joined with
     * a space; null when no line is the header.
     */
    public static String currentValueToken(List<String> plainLore, String currentValueHeader) {
        int header = plainLore.indexOf(currentValueHeader);
        if (header < 0) {
            return null;
        }
        StringBuilder value = new StringBuilder();
        for (String line : plainLore.subList(header + 1, plainLore.size())) {
            if (line.isEmpty()) {
                break;
            }
            value.append(' ').append(line);
        }
        return value.toString().strip();
    }

    /** The index of {@code value} in the options, or -1. */
    public static int optionIndex(List<String> options, String value) {
        return options.indexOf(value);
    }

    /** The index in the options of the lore line carrying the selection marker, or -1. */
    public static int markedIndex(List<String> plainLore, List<String> options, String selectionMarker) {
        for (String line : plainLore) {
            if (line.contains(selectionMarker)) {
                return options.indexOf(line.replace(selectionMarker, "").strip());
            }
        }
        return -1;
    }
}
