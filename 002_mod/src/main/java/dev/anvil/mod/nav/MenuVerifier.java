package dev.anvil.mod.nav;

import dev.anvil.core.housing.CatalogMenu;
import dev.anvil.core.housing.HousingData;
import dev.anvil.mod.menu.MenuView;

import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_7923;

/**
 * A menu counts as "the one the plan expects" only when its title matches
 * the expected menu AND every recorded anchor — slot, displayed name and
 * base item-id — is present.
 */
public final class MenuVerifier {

    private final HousingData data;

    public MenuVerifier(HousingData data) {
        this.data = data;
    }

    /**
     * True if {@code actual} matches {@code expectedFull} up to truncation. A
     * title shorter than 30 characters must equal {@code expectedFull} exactly;
     * a longer one may be a prefix of it, with or without a trailing "...".
     */
    public static boolean titleMatchesTruncated(String expectedFull, String actual) {
        if (expectedFull.equals(actual)) {
            return true;
        }
        // Titles under 30 characters are never treated as cut, so any difference rejects them.
        // Example: a 30-character title ending in "..." matches when its first 27 characters start
        // the full title.
        if (actual.length() < 30) {
            return false;
        }
        if (actual.endsWith("...") && expectedFull.startsWith(actual.substring(0, actual.length() - 3))) {
            return true;
        }
        // cut without a "..." marker
        return expectedFull.startsWith(actual);
    }

    public boolean matches(MenuView view, String expectedMenuId) {
        CatalogMenu expected = data.menus().require(expectedMenuId);
        // The title must resolve to the expected menu itself, not merely to some
        // other menu with a matching title.
        boolean titleIsExpected = data.menus().matchingTitle(view.titlePlain()).stream()
            .anyMatch(m -> m.id().equals(expectedMenuId));
        if (!titleIsExpected) {
            return false;
        }
        // A negative size on either side means unknown and skips the size check.
        if (expected.chestSize() >= 0 && view.chestSize() >= 0 && expected.chestSize() != view.chestSize()) {
            return false;
        }
        for (CatalogMenu.Anchor a : expected.anchors()) {
            String displayed = nameAt(view, a.slot());
            // An empty or out-of-range slot reads as an empty name, so an anchor at such a slot
            // fails unless its recorded name is empty too.
            if (!a.namePlain().equals(displayed)) {
                return false;
            }
            // With no recorded item id, only the name is checked.
            if (a.itemId() != null) {
                class_1799 stack = stackAt(view, a.slot());
                if (stack == null || stack.method_7960()
                    || !class_7923.field_41178.method_10221(stack.method_7909()).toString().equals(a.itemId())) {
                    return false;
                }
            }
        }
        return true;
    }

    public static class_1799 stackAt(MenuView view, int slot) {
        List<class_1799> items = view.chestStacks();
        // An out-of-range slot returns the fallback stack rather than throwing.
        return slot >= 0 && slot < items.size() ? items.get(slot) : class_1799.field_8037;
    }

    public static String nameAt(MenuView view, int slot) {
        class_1799 stack = stackAt(view, slot);
        return stack == null || stack.method_7960() ? "" : stack.method_7964().getString();
    }
}
