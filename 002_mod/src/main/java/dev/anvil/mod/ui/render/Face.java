package dev.anvil.mod.ui.render;

/**
 * The typefaces used for panel text: bundled IBM Plex Sans/Mono fonts at fixed nominal sizes, rasterized by {@link TextRaster}.
 *
 * <p>Names carry the size as a suffix:
 *
 * <ul>
 *   <li>{@code SANS_*} / {@code MONO_*} — regular weight.
 *   <li>{@code SANS_MED_*} — medium weight.
 *   <li>{@code SANS_SB_*} / {@code MONO_SB_*} — semibold.
 * </ul>
 */
public enum Face {
    // --- IBM Plex Sans regular ---
    SANS_10("ibmplexsans-regular.ttf", 10f),
    SANS_11("ibmplexsans-regular.ttf", 11f),
    SANS_11_5("ibmplexsans-regular.ttf", 11.5f),
    SANS_12("ibmplexsans-regular.ttf", 12f),
    SANS_13("ibmplexsans-regular.ttf", 13f),
    SANS_13_5("ibmplexsans-regular.ttf", 13.5f),
    SANS_14("ibmplexsans-regular.ttf", 14f),
    SANS_14_5("ibmplexsans-regular.ttf", 14.5f),
    SANS_15("ibmplexsans-regular.ttf", 15f),
    SANS_19("ibmplexsans-regular.ttf", 19f),

    // --- IBM Plex Sans medium ---
    SANS_MED_11_5("ibmplexsans-medium.ttf", 11.5f),
    SANS_MED_12("ibmplexsans-medium.ttf", 12f),
    SANS_MED_13("ibmplexsans-medium.ttf", 13f),
    SANS_MED_14("ibmplexsans-medium.ttf", 14f),
    SANS_MED_14_5("ibmplexsans-medium.ttf", 14.5f),
    SANS_MED_19("ibmplexsans-medium.ttf", 19f),

    // --- IBM Plex Sans semibold ---
    SANS_SB_12("ibmplexsans-semibold.ttf", 12f),
    SANS_SB_13("ibmplexsans-semibold.ttf", 13f),
    SANS_SB_14("ibmplexsans-semibold.ttf", 14f),
    SANS_SB_15("ibmplexsans-semibold.ttf", 15f),
    SANS_SB_17("ibmplexsans-semibold.ttf", 17f),
    SANS_SB_19("ibmplexsans-semibold.ttf", 19f),
    SANS_SB_22("ibmplexsans-semibold.ttf", 22f),
    SANS_SB_24("ibmplexsans-semibold.ttf", 24f),

    // --- IBM Plex Mono ---
    MONO_11_5("ibmplexmono-regular.ttf", 11.5f),
    MONO_12("ibmplexmono-regular.ttf", 12f),
    MONO_13("ibmplexmono-regular.ttf", 13f),
    MONO_14_5("ibmplexmono-regular.ttf", 14.5f),
    MONO_SB_12("ibmplexmono-semibold.ttf", 12f);

    /** {@code baseline} as a fraction of a Face's nominal size. */
    public static final float BASELINE = 0.875f;
    /** Cap height as a fraction of a Face's nominal size. */
    public static final float CAP_HEIGHT = 0.698f;

    public final String ttf;
    public final float size;
    /** The nominal size rounded to whole pixels. */
    public final int lineHeight;

    /**
     * Several constants share one ttf file. TextRaster loads each file once and derives every size
     * from it.
     */
    Face(String ttf, float size) {
        this.ttf = ttf;
        this.size = size;
        // Math.round rounds halves up, so 11.5 gives 12, 13.5 gives 14 and 14.5 gives 15.
        // SANS_11_5 and SANS_12 therefore share a lineHeight of 12.
        this.lineHeight = Math.round(size);
    }

    /** The baseline offset from the text origin. */
    public float baseline() {
        // For SANS_12 this is 12 × 0.875 = 10.5.
        return this.size * BASELINE;
    }

    /** The cap height of this face's text. */
    public float capHeight() {
        return this.size * CAP_HEIGHT;
    }

    /**
     * The text origin that places the glyphs' cap-centre on the centre of a {@code boxH}-tall box starting at {@code boxY}.
     */
    public float centerY(float boxY, float boxH) {
        // For SANS_12 in a box at y 0 with height 20: (20 + 8.376) / 2 − 10.5 ≈ 3.69. The caps
        // then span about 5.81 to 14.19, centred on 10.
        return boxY + (boxH + this.capHeight()) / 2f - this.baseline();
    }
}
