/*
 * Scores how well a free-text query fits a name, where lower is better. A score of 0 means an
 * exact match or a match once separators are ignored. A score of 1 to 3 is the weakest fit of any
 * query token, and -1 means some token is absent. Both matches and best go through score, which
 * calls rank once per token.
 */
package dev.anvil.mod.ui.panel;

public final class FuzzySearch {
    private FuzzySearch() {}

    public static boolean matches(String query, String candidate) {
        return score(query, candidate) >= 0;
    }

    /**
     * Returns the lowest score among the matching candidates, or Integer.MAX_VALUE when none match
     * or none are given.
     */
    public static int best(String query, String... candidates) {
        int best = Integer.MAX_VALUE;
        for (String c : candidates) {
            int s = score(query, c);
            if (s >= 0) best = Math.min(best, s);
        }
        return best;
    }

    public static int score(String query, String candidate) {
        String q = query.strip().toLowerCase();
        if (q.isEmpty()) return 0;
        String c = candidate.toLowerCase();
        String cc = squash(c);
        if (c.equals(q) || cc.equals(squash(q))) return 0;
        // Starts at 1, so only the exact check above can yield 0.
        int worst = 1;
        for (String token : q.split("[ _\\-.]+")) {
            if (token.isEmpty()) continue;
            int rank = rank(c, cc, token);
            if (rank < 0) return -1;
            worst = Math.max(worst, rank);
        }
        return worst;
    }

    /**
     * Example: c is "player listings" and the token is "list". Neither prefix test passes, indexOf
     * gives 7, and char 6 is a space, so the result is 2. The token "yer" is found only at 3,
     * after 'a', so it falls through to 3.
     */
    private static int rank(String c, String cc, String token) {
        if (c.startsWith(token) || cc.startsWith(token)) return 1;
        int at = c.indexOf(token);
        for (int i = at; i > 0; i = c.indexOf(token, i + 1)) {
            if (isSeparator(c.charAt(i - 1))) return 2;
        }
        if (at < 0 && !cc.contains(token)) return -1;
        return 3;
    }

    private static boolean isSeparator(char ch) {
        return ch == '_' || ch == '-' || ch == ' ' || ch == '.';
    }

    private static String squash(String s) {
        return s.replaceAll("[ _\\-.]+", "");
    }
}
