/*
 * Edits an item stack: name, lore, model, glint, unbreakable, enchantments and tooltip hiding are
 * held as plain editor state, and buildStackTag writes them into a copy of doc.root's components
 * before applying raw component removals and overrides. rebuildPreviewIfNeeded fingerprints that
 * state and, only when it changes, parses the built tag into a stack and caches its tooltip for
 * drawing. Text uses legacy &-codes: typing & opens an auto-complete popup (acCheck, then acPopup
 * draws it, then acInsert edits the text). An HSV color picker rewrites the current selection with
 * &#RRGGBB codes in solid, gradient, alternating, fade or per-word modes, saving used colors to a
 * shared recent list.
 */
package dev.anvil.mod.ui.itemeditor;

import dev.anvil.core.item.ItemText;
import dev.anvil.mod.config.AnvilChat;
import dev.anvil.mod.config.AnvilSettings;
import dev.anvil.mod.ui.render.Face;
import dev.anvil.mod.ui.render.Render2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2509;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5684;
import net.minecraft.class_6903;
import net.minecraft.class_9334;

public final class ItemEditorScreen extends class_437 {

	/** Format codes: code, label, glyph — for the & auto-complete. */
	private static final String[][] MC_FORMATS = {
		{"l","Bold","B"}, {"o","Italic","I"}, {"n","Underline","U"},
		{"m","Strikethrough","S"}, {"k","Obfuscated","?"}, {"r","Reset","↺"},
	};

	/**
	 * Enchantment entry; buildStackTag adds the "minecraft:" namespace when id has no colon, so
	 * both "sharpness" and "minecraft:sharpness" are accepted.
	 */
	private static final class Ench { String id; int lvl; Ench(String i, int l) { id = i; lvl = l; } }
	private final java.util.List<Ench> enchants = new java.util.ArrayList<>();

	/** Known component definition: id, category, NBT key, description, editor kind, options, default SNBT. */
	private record CompDef(String id, String cat, String nbt, String desc,
			CompKind kind, String[] selOptions, String defaultSnbt) {}

	/** Components edited through dedicated fields instead of raw overrides. */
	private static final Set<String> OWNED_COMPONENTS = Set.of("minecraft:custom_name", "minecraft:lore",
			"minecraft:item_model", "minecraft:enchantment_glint_override", "minecraft:unbreakable",
			"minecraft:tooltip_display", "minecraft:enchantments");
	/**
	 * Raw component tags keyed by full id, written after the owned fields in buildStackTag; ids in
	 * OWNED_COMPONENTS are skipped there, so an owned field can never be overwritten through this
	 * map.
	 */
	private final LinkedHashMap<String, class_2520> compOverrides = new LinkedHashMap<>();
	/**
	 * Full component ids deleted from the built tag; removal runs before compOverrides, so an id
	 * present in both ends up with the override value.
	 */
	private final LinkedHashSet<String> compRemoved = new LinkedHashSet<>();
	/**
	 * When true, buildStackTag writes tooltip_display with hide_tooltip even if hidden is empty.
	 */
	private boolean hideTooltipState;

	// ── STATE ────────────────────────────────────────────────────────────────
	private final ItemEditorDoc doc;
	/**
	 * An empty name and a null modelId both mean the component is removed from the built tag.
	 */
	private String name, itemId, modelId;
	private final List<String> lore = new ArrayList<>();
	/**
	 * Tri-state: null removes the glint component, TRUE or FALSE is written as that boolean.
	 */
	private Boolean glintOverride;
	private boolean unbreakable;
	/**
	 * Component ids listed under tooltip_display's hidden_components, kept in insertion order.
	 */
	private final LinkedHashSet<String> hidden = new LinkedHashSet<>();

	private final TextField nameField = new TextField();
	/**
	 * Lore line index to its text field; an index may be missing, so callers check for null before
	 * moving a caret.
	 */
	private final Map<Integer, TextField> loreFields = new HashMap<>();
	private final TextArea textArea = new TextArea();

	/** Auto-complete: which field is open and where the popup is anchored. */
	private String acKind;
	/**
	 * acPos is the index just after the typed '&', where acInsert puts the code; acSel is the
	 * highlighted popup row.
	 */
	private int acIdx, acPos, acSel;
	private float acScroll;
	private float[] acAnchor; // [x, y]

	/** Current text selection the color picker applies to. */
	String selKind;
	/**
	 * selKind is "name", "text" (all lore as one text from loreText) or anything else for lore
	 * line selIdx; selStart..selEnd is a half-open range into that text.
	 */
	int selIdx, selStart, selEnd;

	/** Color picker state. */
	private float hue = 35, sat = 1, val = 1;
	/**
	 * One of "color", "gradient", "alternating", "fade" or "word"; applyPicker treats any other
	 * value like "color".
	 */
	private String pickerMode = "color";

	/**
	 * Gradient stop: pos is a percentage 0..100 along the selection, color a #RRGGBB string.
	 */
	private static final class Stop { int pos; String color; Stop(int p, String c) { pos = p; color = c; } }

	private final List<Stop> stops = new ArrayList<>(List.of(new Stop(0, "#FFAA00"), new Stop(100, "#FF55FF")));

	/**
	 * Index into stops in list order, not sorted order, so it stays on the same stop when
	 * positions are reordered.
	 */
	private int selStop;
	private final List<String> altColors = new ArrayList<>(List.of("#FF5555", "#55FFFF"));
	private int altSel;
	private String fadeDir = "darker"; // darker | lighter

	/**
	 * Widest tooltip component as measured with the client font, cached with the tooltip.
	 */
	private float previewTipWGui;
	/** Fingerprint of the state the preview was last built from. */
	private String previewFp;
	private class_1799 previewStack = class_1799.field_8037;
	private java.util.List<class_5684> previewTooltip = java.util.List.of();
	private class_2960 previewStyle;
	private String previewError;

	private String section = "general";

	// Tab + common state
	private float w = 1280;
	private float[] acRect;

	// ── AUTO-COMPLETE — popup drawn over the layout ──
	private void acPopup(class_332 g) {
		if (acKind == null || acAnchor == null) return;
		float aw = 240, rh = 27, maxH = 212;
		// Height fits every row plus 8 of padding, capped at 212; past that the list scrolls.
		float ah = Math.min(maxH, acCount() * rh + 8);
		// Pulls the popup left or up so it stays 8 units inside the width w and a height of 1080.
		float ax = Math.min(acAnchor[0], w - aw - 8), ay = Math.min(acAnchor[1], 1080 - ah - 8);
		acRect = new float[]{ax, ay, aw, ah};
		Render2D.softShadow(g, ax, ay, aw, ah, 9, 0.6f, 34, 14);
		Render2D.roundedRectBorder(g, ax, ay, aw, ah, 9, Render2D.white(0.1f), -14605528);
		float inner = ah - 8, list = acCount() * rh;
		// Example: with rows of 27, an inner height of 204 and acSel 10, the row spans 270..297,
		// so acScroll becomes 297 - 204 = 93 and the row sits at the bottom edge.
		float rowTop = acSel * rh, rowBot = rowTop + rh;
		// keep the selected row inside the visible area
		if (rowTop < acScroll) acScroll = rowTop;
		if (rowBot > acScroll + inner) acScroll = rowBot - inner;
		// Clamps the scroll to 0..(list height - visible height) so moving the selection can't
		// scroll past either end.
		acScroll = Math.max(0, Math.min(acScroll, Math.max(0, list - inner)));
		Render2D.pushScissor(g, ax + 4, ay + 4, aw - 8, inner);
		for (int i = 0; i < acCount(); i++) {
			float ry = ay + 4 + i * rh - acScroll;
			// Rows wholly outside the popup are skipped; partly visible ones are cut by the
			// scissor.
			if (ry + rh < ay || ry > ay + ah) continue;
			boolean selRow = i == acSel, hov = over(ax + 4, ry, aw - 8, rh);
			if (selRow || hov) Render2D.roundedRect(g, ax + 4, ry, aw - 8, rh, 5, Render2D.white(selRow ? 0.12f : 0.08f));
			String code, label, glyph; int swatch;
			if (i < MC_COLORS.length) {
				code = MC_COLORS[i][0]; label = MC_COLORS[i][1]; glyph = "";
				// The color's "#RRGGBB" third column is parsed and made fully opaque for the
				// swatch.
				swatch = 0xFF000000 | Integer.parseInt(MC_COLORS[i][2].substring(1), 16);
			} else {
				String[] f = MC_FORMATS[i - MC_COLORS.length];
				code = f[0]; label = f[1]; glyph = f[2]; swatch = Render2D.white(0.06f);
			}
			Render2D.roundedRect(g, ax + 13, ry + (rh - 14) / 2, 14, 14, 4, swatch);
			if (!glyph.isEmpty())
				Render2D.text(g, Face.SANS_10, glyph, ax + 13 + (14 - Render2D.textWidth(g, Face.SANS_10, glyph)) / 2,
						ry + (rh - 10) / 2f - 1, 0xFFC7C9CF);
			Render2D.text(g, Face.MONO_12, "&" + code, ax + 36, Face.MONO_12.centerY(ry, rh), 0xFFE7E8EA);
			Render2D.text(g, Face.SANS_12, label, ax + 66, Face.SANS_12.centerY(ry, rh), 0xFF9A9DA4);
			// Captured into a final local so the click handler inserts this row's code rather than
			// the loop variable.
			final String c = code;
			hit(ax + 4, ry, aw - 8, rh, () -> acInsert(c));
		}
		Render2D.popScissor(g);
	}

	/** After typing &, open the pop-up on that field; another text closes it. */
	private void acCheck(String kind, int idx, String value, int caret) {
		// Opens only when the character just before the caret is '&'; example: "a&" with caret 2
		// gives acPos 2, and choosing Bold yields "a&l" with the caret at 3.
		if (caret > 0 && caret <= value.length() && value.charAt(caret - 1) == '&') {
			acKind = kind; acIdx = idx; acPos = caret; acSel = 0; acScroll = 0;
		} else if (acKind != null) closeAc();
	}

	/** Insert the selected color/format where the '&' was and push the cursor. */
	private void acInsert(String code) {
		if (acKind == null) return;
		// Re-reads the live text, since the lore line may have been removed while the popup was
		// open.
		String src = acKind.equals("name") ? name : (acIdx < lore.size() ? lore.get(acIdx) : null);
		if (src == null || acPos > src.length()) { closeAc(); return; }
		String out = src.substring(0, acPos) + code + src.substring(acPos);
		// The caret moves past the inserted code, and clamp keeps it inside the new text.
		if (acKind.equals("name")) { name = out; nameField.caret = acPos + code.length(); nameField.clamp(name); }
		else { lore.set(acIdx, out); TextField f = loreFields.get(acIdx); if (f != null) { f.caret = acPos + code.length(); f.clamp(out); } }
		closeAc();
	}

	private void closeAc() { acKind = null; acAnchor = null; acRect = null; }

	/** HSV (h 0..360, s/v 0..1) → RGB (0..255). */
	private static int[] hsvToRgb(float h, float s, float v) {
		int[] out = new int[3]; int i; float f;
		float[] ns = {5, 3, 1};
		for (i = 0; i < 3; i++) {
			// Per channel k = (n + h/60) mod 6 with n = 5, 3, 1 for R, G, B; the channel is v -
			// v*s*clamp(min(k, 4-k), 0, 1). Example: h 35, s 1, v 1 gives 255, 149, 0, i.e.
			// #FF9500, the picker's start color.
			float k = (ns[i] + h / 60) % 6;
			f = Math.max(0, Math.min(Math.min(k, 4 - k), 1));
			out[i] = Math.round(255 * (v - v * s * f));
		}
		return out;
	}

	/** RGB (0..255) → HSV (h 0..360, s/v 0..1). */
	private static float[] rgbToHsv(int r, int g, int b) {
		float rf = r / 255f, gf = g / 255f, bf = b / 255f;
		float mx = Math.max(rf, Math.max(gf, bf)), mn = Math.min(rf, Math.min(gf, bf)), d = mx - mn;
		float h = 0;
		if (d > 0) {
			// Hue sector from the largest channel; example #FFAA00 has red largest, so h = (0.667
			// - 0)/1 * 60 = 40, with s 1 and v 1.
			if (mx == rf) h = ((gf - bf) / d) % 6;
			else if (mx == gf) h = (bf - rf) / d + 2;
			else h = (rf - gf) / d + 4;
			// The red sector can give a negative value, which is wrapped into 0..360.
			h *= 60; if (h < 0) h += 360;
		}
		return new float[]{h, mx == 0 ? 0 : d / mx, mx};
	}

	private String curHex() {
		int[] rgb = hsvToRgb(hue, sat, val);
		return String.format("#%02X%02X%02X", rgb[0], rgb[1], rgb[2]);
	}

	/** Loads a #RRGGBB color into the picker; anything else is ignored. */
	private void setHex(String hex) {
		// Case-insensitive match of exactly '#' plus six hex digits; other input leaves hue, sat
		// and val as they were.
		if (hex == null || !hex.matches("(?i)^#[0-9a-f]{6}$")) return;
		float[] hsv = rgbToHsv(Integer.parseInt(hex.substring(1, 3), 16), Integer.parseInt(hex.substring(3, 5), 16),
				Integer.parseInt(hex.substring(5, 7), 16));
		hue = hsv[0]; sat = hsv[1]; val = hsv[2];
	}

	/** Writes the picker color back into the selected stop or alternating color. */
	private void pickerChanged() {
		String hex = curHex();
		// Only gradient, word and alternating modes keep picker colors in lists; color and fade
		// read curHex when applied.
		if ((pickerMode.equals("gradient") || pickerMode.equals("word")) && selStop < stops.size())
			stops.get(selStop).color = hex;
		if (pickerMode.equals("alternating") && altSel < altColors.size())
			altColors.set(altSel, hex);
	}

	private List<Stop> sortedStops() {
		// Sorts a copy, so the stops list and selStop's index keep their order.
		List<Stop> out = new ArrayList<>(stops);
		out.sort((a, b) -> Integer.compare(a.pos, b.pos));
		return out;
	}

	/** Gradient color at t (0..1) across the sorted stops. */
	private String colorAt(float t) {
		// Needs at least one stop; with a single stop every t returns that stop's color.
		List<Stop> st = sortedStops();
		float p = t * 100;
		if (p <= st.get(0).pos) return st.get(0).color;
		if (p >= st.get(st.size() - 1).pos) return st.get(st.size() - 1).color;
		for (int i = 0; i < st.size() - 1; i++) {
			if (p >= st.get(i).pos && p <= st.get(i + 1).pos) {
				// Span is at least 1 so two stops at the same position don't divide by zero.
				float span = Math.max(1, st.get(i + 1).pos - st.get(i).pos);
				// Example: stops 0 #FFAA00 and 100 #FF55FF at t 0.5 give p 50 and fraction 0.5,
				// blending to #FF8080.
				return "#" + hexLerp(st.get(i).color, st.get(i + 1).color, (p - st.get(i).pos) / span);
			}
		}
		return st.get(0).color;
	}

	/** Linear blend of two #RRGGBB colors; returns RRGGBB without the '#'. */
	private static String hexLerp(String a, String b, float t) {
		StringBuilder out = new StringBuilder();
		// Reads the pairs at offsets 1, 3 and 5, so both inputs must be #RRGGBB with the leading
		// '#'.
		for (int i = 1; i <= 5; i += 2) {
			int va = Integer.parseInt(a.substring(i, i + 2), 16);
			int vb = Integer.parseInt(b.substring(i, i + 2), 16);
			out.append(String.format("%02X", Math.round(va + (vb - va) * t)));
		}
		return out.toString();
	}

	private String fadeTarget(String hex, String dir) {
		float[] hsv = rgbToHsv(Integer.parseInt(hex.substring(1, 3), 16), Integer.parseInt(hex.substring(3, 5), 16),
				Integer.parseInt(hex.substring(5, 7), 16));
		// Darker keeps hue and saturation and cuts value to 30%, never below 0.15; lighter cuts
		// saturation to 25% and moves value 90% of the way to 1. Example: #FFAA00 darker becomes
		// #4D3300.
		int[] rgb = dir.equals("darker") ? hsvToRgb(hsv[0], hsv[1], Math.max(0.15f, hsv[2] * 0.3f))
				: hsvToRgb(hsv[0], Math.max(0, hsv[1] * 0.25f), Math.min(1, hsv[2] + (1 - hsv[2]) * 0.9f));
		return String.format("#%02X%02X%02X", rgb[0], rgb[1], rgb[2]);
	}

	/** Moves the color to the front of the recent list (at most 18 kept) and saves. */
	private void pushRecent(String hex) {
		List<String> recent = AnvilSettings.get().itemEditorRecentColors;
		// Case-insensitive removal keeps one entry per color however it was cased.
		recent.removeIf(x -> x.equalsIgnoreCase(hex));
		recent.add(0, hex);
		while (recent.size() > 18) recent.remove(recent.size() - 1);
		// Saves on every call, so a gradient of n stops saves n times.
		AnvilSettings.get().save();
	}

	private record SelText(String src, String text) {}

	private SelText selText() {
		if (selKind == null) return null;
		String src = switch (selKind) {
			case "name" -> name;
			case "text" -> loreText();
			default -> selIdx < lore.size() ? lore.get(selIdx) : null;
		};
		// Returns null when there is no selection, the range is empty or reversed, or the text got
		// shorter than selEnd.
		if (src == null || selEnd > src.length() || selStart >= selEnd) return null;
		return new SelText(src, src.substring(selStart, selEnd));
	}

	/** Replaces the selected range with newMid and clears the selection. */
	private void writeSel(String newMid) {
		SelText cur = selText();
		if (cur == null) return;
		// Built from the range read before hist runs, so both use the same selStart and selEnd.
		String out = cur.src().substring(0, selStart) + newMid + cur.src().substring(selEnd);
		hist("writeSel" + System.nanoTime());
		switch (selKind) {
			case "name" -> { name = out; nameField.clamp(name); }
			// The "text" selection spans all lore, so the whole string is split back into lines.
			case "text" -> { setLoreFromText(out); textArea.clamp(loreText()); }
			default -> { lore.set(selIdx, out); TextField f = loreFields.get(selIdx); if (f != null) f.clamp(out); }
		}
		// Clearing the selection means a second apply does nothing until the user selects again.
		selKind = null;
	}

	private void applyPicker() {
		switch (pickerMode) {
			// Stops are pushed in ascending position, each to the front, so the highest-positioned
			// stop ends up first in the recent list.
			case "gradient" -> { applyGradient(); sortedStops().forEach(st -> pushRecent(st.color)); }
			case "alternating" -> applyAlternating();
			case "fade" -> applyFade();
			case "word" -> applyPerWord();
			default -> applyCurColor();
		}
	}

	private void applyCurColor() {
		String hex = curHex();
		SelText cur = selText();
		if (cur == null) return;
		// Wraps the selection as &#RRGGBB + text + &r so the color stops at the end of the
		// selection.
		writeSel("&#" + hex.substring(1) + cur.text() + "&r");
		pushRecent(hex);
	}

	private void applyGradient() {
		SelText cur = selText();
		if (cur == null) return;
		char[] chars = cur.text().toCharArray();
		int visible = 0;
		// Spaces are left out of the count so the gradient runs evenly over visible characters
		// only.
		for (char c : chars) if (c != ' ') visible++;
		int vi = 0;
		StringBuilder out = new StringBuilder();
		for (char ch : chars) {
			if (ch == ' ') out.append(ch);
			else {
				// Example: "ab c" has 3 visible characters, coloured at t 0, 0.5 and 1; the space
				// is copied without a code. One visible character uses t 0.
				float t = visible <= 1 ? 0 : (float) vi / (visible - 1);
				out.append("&#").append(colorAt(t).substring(1)).append(ch);
				vi++;
			}
		}
		writeSel(out + "&r");
	}

	private void applyAlternating() {
		SelText cur = selText();
		if (cur == null) return;
		int vi = 0;
		StringBuilder out = new StringBuilder();
		for (char ch : cur.text().toCharArray()) {
			if (ch == ' ') out.append(ch);
			else {
				// Cycles altColors by visible-character index, so spaces don't shift the pattern;
				// altColors must not be empty.
				out.append("&#").append(altColors.get(vi % altColors.size()).substring(1)).append(ch);
				vi++;
			}
		}
		writeSel(out + "&r");
		altColors.forEach(this::pushRecent);
	}

	private void applyFade() {
		SelText cur = selText();
		if (cur == null) return;
		String from = curHex();
		// Fades from the picker color to its darker or lighter target across the visible
		// characters.
		String to = fadeTarget(from, fadeDir);
		char[] chars = cur.text().toCharArray();
		int visible = 0;
		for (char c : chars) if (c != ' ') visible++;
		int vi = 0;
		StringBuilder out = new StringBuilder();
		for (char ch : chars) {
			if (ch == ' ') out.append(ch);
			else {
				float t = visible <= 1 ? 0 : (float) vi / (visible - 1);
				out.append("&#").append(hexLerp(from, to, t)).append(ch);
				vi++;
			}
		}
		writeSel(out + "&r");
		pushRecent(from);
	}

	private void applyPerWord() {
		SelText cur = selText();
		if (cur == null) return;
		// split at every boundary between whitespace and non-whitespace, keeping both
		String[] words = cur.text().split("(?<=\\s)(?=\\S)|(?<=\\S)(?=\\s)");
		int real = 0;
		for (String word : words) if (!word.isBlank()) real++;
		int wi = 0;
		StringBuilder out = new StringBuilder();
		for (String word : words) {
			if (word.isBlank()) out.append(word);
			else {
				// Each word takes one gradient color by word index; a single word uses the first
				// stop.
				float t = real <= 1 ? 0 : (float) wi / (real - 1);
				out.append("&#").append(colorAt(t).substring(1)).append(word);
				wi++;
			}
		}
		writeSel(out + "&r");
		sortedStops().forEach(st -> pushRecent(st.color));
	}

	/** Rebuilds the preview stack and tooltip when the editor state changed. */
	private void rebuildPreviewIfNeeded() {
		String fp = fingerprint();
		// The fingerprint is stored before parsing, so a state that fails isn't retried every
		// frame, only after the next change.
		if (fp.equals(previewFp)) return;
		previewFp = fp;
		previewError = null;
		try {
			class_2487 tag = buildStackTag();
			// Parses the built tag with registry-aware ops from doc.registries; a parse error
			// yields null instead of throwing.
			class_1799 stack = class_1799.field_24671.parse(class_6903.method_46632(class_2509.field_11560,
					doc.registries), tag).result().orElse(null);
			// On failure the previous stack and tooltip stay on display next to previewError.
			if (stack == null || stack.method_7960()) { previewError = "the game refused this stack"; return; }
			previewStack = stack;
			List<class_2561> lines = class_437.method_25408(class_310.method_1551(), stack);
			ArrayList<class_5684> components = new ArrayList<>();
			for (class_2561 line : lines) components.add(class_5684.method_32662(line.method_30937()));
			stack.method_32347()
					.ifPresent(image -> components.add(components.isEmpty() ? 0 : 1, class_5684.method_32663(image)));
			previewTooltip = components;
			float wMax = 0;
			for (class_5684 c : components) wMax = Math.max(wMax, c.method_32664(class_310.method_1551().field_1772));
			previewTipWGui = wMax;
			previewStyle = stack.method_58694(class_9334.field_54198);
		} catch (Exception e) {
			// Some exceptions have no message, so their toString is shown instead.
			previewError = e.getMessage() == null ? e.toString() : e.getMessage();
		}
	}

	/** Copy of the document's root tag with the editor state written into its components. */
	private class_2487 buildStackTag() {
		class_2487 tag = doc.root.method_10553();
		tag.method_10582("id", itemId);
		// Components already in the document are kept, so unedited ones pass through to the
		// preview.
		class_2487 components = tag.method_10562("components").orElse(new class_2487());
		if (name.isEmpty()) components.method_10551("minecraft:custom_name");
		else components.method_10566("minecraft:custom_name", jsonToNbt(ItemText.legacyToJson(name)));
		if (lore.isEmpty()) components.method_10551("minecraft:lore");
		else {
			class_2499 list = new class_2499();
			for (String line : lore) list.add(jsonToNbt(ItemText.legacyToJson(line)));
			components.method_10566("minecraft:lore", list);
		}
		if (modelId == null) components.method_10551("minecraft:item_model");
		else components.method_10582("minecraft:item_model", modelId);
		if (glintOverride == null) components.method_10551("minecraft:enchantment_glint_override");
		else components.method_10556("minecraft:enchantment_glint_override", glintOverride);
		// Unbreakable is written as an empty compound when set and removed otherwise.
		if (unbreakable) components.method_10566("minecraft:unbreakable", new class_2487());
		else components.method_10551("minecraft:unbreakable");
		if (enchants.isEmpty()) components.method_10551("minecraft:enchantments");
		else {
			class_2487 levels = new class_2487();
			for (Ench e : enchants) levels.method_10569(e.id.contains(":") ? e.id : "minecraft:" + e.id, e.lvl);
			components.method_10566("minecraft:enchantments", levels);
		}
		// Written when any component is hidden or the whole tooltip is hidden, and removed when
		// neither holds.
		if (hidden.isEmpty() && !hideTooltipState) components.method_10551("minecraft:tooltip_display");
		else {
			class_2487 td = new class_2487();
			if (hideTooltipState) td.method_10556("hide_tooltip", true);
			class_2499 list = new class_2499();
			for (String id : hidden) list.add(class_2519.method_23256(id));
			td.method_10566("hidden_components", list);
			components.method_10566("minecraft:tooltip_display", td);
		}
		// Removals and overrides run after the owned fields and skip owned ids, so the dedicated
		// fields always win for those components.
		for (String id : compRemoved) if (!OWNED_COMPONENTS.contains(id)) components.method_10551(id);
		compOverrides.forEach((id, value) -> {
			if (!OWNED_COMPONENTS.contains(id)) components.method_10566(id, value.method_10707());
		});
		// An empty components compound is dropped so the tag holds no empty key.
		if (components.method_33133()) tag.method_10551("components");
		else tag.method_10566("components", components);
		return tag;
	}

	/** Adds a component: owned ones switch their field on, others get their default SNBT. */
	private void compAdd(CompDef def) {
		// hist is called before any change, including when the default SNBT then fails to parse.
		hist("comp" + System.nanoTime());
		// def.id() is taken to be unnamespaced; "minecraft:" is prefixed for the override key.
		String full = "minecraft:" + def.id();
		switch (def.id()) {
			// Owned components only switch on their field and keep any existing value, e.g. a
			// non-empty name isn't replaced.
			case "custom_name" -> { if (name.isEmpty()) name = "&fName"; }
			case "lore" -> { if (lore.isEmpty()) lore.add(""); }
			case "item_model" -> { if (modelId == null) modelId = itemId; }
			case "enchantment_glint_override" -> glintOverride = Boolean.TRUE;
			case "unbreakable" -> unbreakable = true;
			case "tooltip_display" -> hideTooltipState = true;
			// Enchantments get no default entry; adding them switches to the enchantments section.
			case "enchantments" -> section = "enchantments";
			default -> {
				try {
					compOverrides.put(full, parseAnyTag(def.defaultSnbt()));
					// Taking the id off compRemoved stops buildStackTag from deleting the
					// component that was just added.
					compRemoved.remove(full);
				} catch (Exception e) {
					// A parse failure is only reported in chat; the component is not added.
					AnvilChat.send("[Anvil] \u2716 default for " + def.id() + " failed to parse: " + e.getMessage());
				}
			}
		}
	}
}
