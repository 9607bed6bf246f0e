package dev.anvil.mod.ui.render;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Rasterizes panel text with Java2D (antialiased, fractional metrics) into a GPU texture at the exact target pixel size.
 *
 * <p>Coverage is stored in the alpha channel of white glyphs, so the texture can be tinted by the draw colour.
 *
 * <p>{@link #advance} gives the AWT string width without rasterizing, so callers can lay out text without uploading a texture for every value. Textures are cached and evicted least-recently-used first.
 */
final class TextRaster {
    /** Upper bound on cached textures; the least-recently-used entry is evicted beyond this. */
    private static final int MAX_ENTRIES = 768;

    /** A string fully determined by font, exact pixel size, and content. */
    record Key(Face face, int physPx, String value) {}

    /** One rendered glyph run: its registered GPU texture and the pixel dimensions used to draw/position it. */
    static final class Entry {
        final class_2960 id;
        final class_1043 texture;
        /** Raster width, including a 1px margin on each side. */
        final int texW;
        /** Raster height: ascent plus descent, with a 1px margin above and below. */
        final int texH;
        /** Baseline position from the texture's top. */
        final int baseline;
        /** Fractional AWT advance of the string at its physical pixel size. */
        final float advance;

        Entry(class_2960 id, class_1043 texture, int texW, int texH, int baseline, float advance) {
            this.id = id;
            this.texture = texture;
            this.texW = texW;
            this.texH = texH;
            this.baseline = baseline;
            this.advance = advance;
        }
    }

    /**
     * Access order is on, so every get, including the one in advance(), reorders entries, and
     * eviction drops the least recently used. 128 is only the initial capacity.
     */
    private static final Map<Key, Entry> CACHE = new LinkedHashMap<>(128, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Key, TextRaster.Entry> eldest) {
            // This check runs after each put, so the map never holds more than 768 entries once a
            // put returns.
            if (size() > MAX_ENTRIES) {
                // Drop the texture from the texture manager along with the map entry so GPU memory is genuinely reclaimed.
                class_310.method_1551().method_1531().method_4615(eldest.getValue().id);
                return true;
            }
            return false;
        }
    };

    private static final Map<String, Font> BASE_FONTS = new HashMap<>();
    private static final FontRenderContext METRICS_CONTEXT = new FontRenderContext(null, true, true);
    /**
     * Ids are never reused, so a new texture never takes the id of an evicted one.
     */
    private static long counter;

    private TextRaster() {}

    /** Load a bundled base font once per file name, on first use. */
    private static Font baseFont(String ttf) {
        // If loading throws, computeIfAbsent stores nothing, so the next call tries the file
        // again.
        return BASE_FONTS.computeIfAbsent(ttf, name -> {
            try (InputStream in = TextRaster.class.getResourceAsStream("/assets/anvil/font/" + name)) {
                if (in == null) throw new IllegalStateException("bundled font missing: " + name);
                return Font.createFont(Font.TRUETYPE_FONT, in);
            } catch (Exception e) {
                throw new IllegalStateException("cannot load bundled font " + name, e);
            }
        });
    }

    /** The base face derived at the exact pixel size, falling back to a monospaced font when the base can't display the whole string. */
    private static Font fontFor(Face face, int physPx, String value) {
        Font plex = baseFont(face.ttf).deriveFont((float) physPx);
        // A single character the base font can't display sends the whole string to the monospaced
        // font. The cache key still names the original Face.
        return plex.canDisplayUpTo(value) == -1 ? plex : new Font(Font.MONOSPACED, Font.PLAIN, physPx);
    }

    /** Return (rasterizing and caching on first use) the texture for a string at a physical pixel size. */
    static Entry get(Face face, int physPx, String value) {
        // Record equality covers all three fields, so the same text at a different physPx gets its
        // own texture.
        Key key = new Key(face, physPx, value);
        Entry cached = CACHE.get(key);
        if (cached != null) return cached;
        Entry made = rasterize(face, physPx, value);
        CACHE.put(key, made);
        return made;
    }

    /** The fractional advance of a string at a physical pixel size, without rasterizing. Uses the cache when warm, otherwise AWT metrics directly. */
    static float advance(Face face, int physPx, String value) {
        Entry cached = CACHE.get(new Key(face, physPx, value));
        if (cached != null) return cached.advance;
        // A cache miss here neither rasterizes nor fills the cache. It uses the same font choice
        // and context as rasterize, so the width matches a later Entry.advance.
        return (float) fontFor(face, physPx, value).getStringBounds(value, METRICS_CONTEXT).getWidth();
    }

    private static Entry rasterize(Face face, int physPx, String value) {
        Font font = fontFor(face, physPx, value);
        Rectangle2D bounds = font.getStringBounds(value, METRICS_CONTEXT);
        LineMetrics metrics = font.getLineMetrics(value, METRICS_CONTEXT);
        // Ascent and descent are rounded up so the glyph extents fit, for example 10.2 becomes 11.
        int ascent = (int) Math.ceil(metrics.getAscent());
        int descent = (int) Math.ceil(metrics.getDescent());
        // 1px margin around the glyphs so the antialiased edges never clip against the texture border.
        int w = Math.max(1, (int) Math.ceil(bounds.getWidth())) + 2;
        // With ascent 11 and descent 3, the height is 16.
        int h = ascent + descent + 2;

        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = image.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g2.setFont(font);
        g2.setColor(Color.WHITE);
        // The baseline sits one margin pixel below the ascent. Entry.baseline stores the same 1 +
        // ascent.
        g2.drawString(value, 1, 1 + ascent);
        g2.dispose();

        class_1011 pixels = new class_1011(class_1011.class_1012.field_4997, w, h, false);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // White glyphs over a transparent ground: the coverage lives in the alpha channel.
                int alpha = (image.getRGB(x, y) >>> 24) & 0xFF;
                pixels.method_4305(x, y, (alpha << 24) | 0xFFFFFF);
            }
        }

        class_1043 texture = new class_1043(() -> "anvil panel text", pixels);
        // Upload the pixels to the GPU.
        texture.method_4524();
        class_2960 id = class_2960.method_60655("anvil", "paneltext/" + counter++);
        class_310.method_1551().method_1531().method_4616(id, texture);
        // The advance is the unpadded fractional width, not w. w also includes both margins and
        // the rounding up.
        return new Entry(id, texture, w, h, 1 + ascent, (float) bounds.getWidth());
    }
}
