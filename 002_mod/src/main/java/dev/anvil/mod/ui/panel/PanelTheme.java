/*
 * Holds colour constants for the panel classes, in 0xAARRGGBB form with alpha 0xFF, so each one is
 * fully opaque.
 */
package dev.anvil.mod.ui.panel;

final class PanelTheme {
    /**
     * The background layers run from INNER_BG, the darkest, through PANEL_BG, MENU_BG and
     * TOAST_BG, each lighter than the one before.
     */
    static final int PANEL_BG = 0xFF191A1D;
    static final int INNER_BG = 0xFF111214;
    static final int MENU_BG = 0xFF212328;
    static final int TOAST_BG = 0xFF26272C;
    static final int TEXT = 0xFFE7E8EA;
    static final int TEXT_HEADER = 0xFFF3F4F6;
    static final int TEXT_MUTED = 0xFF6F727A;
    static final int TEXT_SECONDARY = 0xFF75787F;
    static final int PLACEHOLDER = 0xFF6D7079;
    static final int TAB_INACTIVE = 0xFF8B8E96;
    static final int ROW_NAME = 0xFFE2E3E6;
    static final int TRIANGLE = 0xFF82858C;
    static final int GRID_LABEL = 0xFFC9CBD0;
    static final int CHIP_OFF_FG = 0xFFC3C5CB;
    /**
     * This is the same value as TEXT. CHIP_ON_FG is the near-black drawn on top of it.
     */
    static final int CHIP_ON_BG = 0xFFE7E8EA;
    static final int CHIP_ON_FG = 0xFF16171A;
    static final int HTSL = 0xFF65C281;
    static final int JSON = 0xFFEAA950;
    static final int FOLDER = 0xFF7D8DA8;
    static final int STAR = 0xFFEEBC4A;
    static final int DANGER = 0xFFE5837A;
    /**
     * A darker, deeper red than DANGER.
     */
    static final int DANGER_HOVER = 0xFFBD413F;
    static final int HOUSING_GLYPH = 0xFF5A5D66;
    static final int HOUSING_SUBTLE = 0xFF8F9299;
    static final int HOUSING_TITLE = 0xFFE9EAEC;
    static final int BOOKMARK_ON = 0xFFD7D9DF;

    private PanelTheme() {}
}
