package dev.anvil.mod.ui.editor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTSL-aware tokenizer for the editor. A single regex pass styles each line, with
 * a {@code last} cursor so the gaps between matches (operators, punctuation)
 * can't be skipped past: every input character is emitted exactly once.
 */
public final class HtslSyntax {
    // ────────────── Theme ──────────────
    public static final int COMMENT = 0xFF6A9955, STRING = 0xFFCE9178, PLACEHOLDER = STRING,
            NUMBER = 0xFFB5CEA8, BOOLEAN = 0xFF569CD6, KEYWORD = 0xFFFF7BC4,
            IDENTIFIER = 0xFFD4D4D4, DEFAULT = 0xFFD7D9DF;

    /** Group 1 comment · 2 string · 3 {@code %...%} placeholder · 4 number ·
        5 identifier (word boundaries keep stat names like {@code boo1} out of the
        number rule). A {@code //} inside a string never starts a comment, since
        the string is matched first. */
    private static final Pattern TOKENS = Pattern.compile(
            "(//[^\\n]*)|(\\\"(?:[^\\\"\\\\]|\\\\.)*\\\")|(%[^%\\n]*%)|(-?\\b\\d+(?:\\.\\d+)?\\b)|([A-Za-z_][A-Za-z0-9_]*)");

    /**
     * "null" is coloured as a boolean too.
     */
    private static final Set<String> BOOLEANS = Set.of("true", "false", "null");
    /**
     * Matching is case-sensitive: "If" is coloured as an identifier, not a keyword.
     */
    private static final Set<String> KEYWORDS = Set.copyOf(List.of(
            "if", "else", "and", "or", "not", "for", "function", "return", "goto", "var", "stat",
            "globalstat", "teamstat", "chat", "while", "increment", "decrement", "multiply",
            "divide", "slot",
            // actions and conditions
            "set", "changePlayerGroup", "fullHeal", "title", "actionBar", "sendMessage", "changeStat",
            "changeGlobalStat", "changeTeamStat", "playSound", "teleportPlayer", "sendToLobby",
            "resetInventory", "giveItem", "removeItem", "applyPotion", "clearPotion", "changeHealth",
            "changeMaxHealth", "changeVelocity", "enchant", "setGamemode", "dropItem", "cancelEvent",
            "exitFunction", "pause", "failParkour", "displayMenu", "kill", "applyLayout",
            "compareStat", "hasPermission", "hasItem", "inRegion", "hasPotionEffect", "doorKnock",
            "tip", "globalvar", "teamvar", "playerWeather", "playerTime", "displayNametag",
            "launchTarget", "define", "loop", "random", "tp", "compassTarget", "clearEffects",
            "xpLevel", "houseSpawn", "parkCheck", "sound", "lobby", "gamemode", "hungerLevel",
            "maxHealth", "consumeItem", "closeMenu", "setTeam", "balanceTeam", "exit",
            // conditions / values
            "hasPotion", "doingParkour", "hasGroup", "damageCause", "blockType", "isSneaking",
            "health", "hunger", "damageAmount", "placeholder", "hasTeam", "isFlying", "fishingEnv",
            "isItem", "canPvp", "portal",
            // shorthand operators + unset
            "inc", "dec", "mult", "div", "shl", "shr", "unset"));

    /**
     * The colour is ARGB, as in the theme constants above.
     */
    public record Run(String text, int color) {}

    private HtslSyntax() {}

    /** One line → (text, color) runs covering every character, in order. */
    public static List<Run> tokenize(String line) {
        List<Run> runs = new ArrayList<>();
        // An empty line yields no runs, not one empty run.
        if (line.isEmpty()) return runs;
        Matcher m = TOKENS.matcher(line);
        int last = 0;
        // An unterminated quote or lone '%' matches no group. It falls into a DEFAULT gap, and the
        // text after it is tokenized normally.
        while (m.find()) {
            // Gap text such as spaces, operators and punctuation is emitted uncoloured so no
            // character is lost.
            if (m.start() > last) runs.add(new Run(line.substring(last, m.start()), DEFAULT));
            String tok = m.group();
            int color;
            if (m.group(1) != null) color = COMMENT;
            else if (m.group(2) != null) color = STRING;
            else if (m.group(3) != null) color = PLACEHOLDER;
            else if (m.group(4) != null) color = NUMBER;
            else if (BOOLEANS.contains(tok)) color = BOOLEAN;
            else if (KEYWORDS.contains(tok)) color = KEYWORD;
            else color = IDENTIFIER;
            runs.add(new Run(tok, color));
            last = m.end();
        }
        // Emit whatever follows the last token.
        if (last < line.length()) runs.add(new Run(line.substring(last), DEFAULT));
        return runs;
    }
}
