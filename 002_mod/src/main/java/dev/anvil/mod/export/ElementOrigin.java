package dev.anvil.mod.export;

import dev.anvil.mod.menu.MenuTracker;
import dev.anvil.mod.menu.MenuView;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.class_1799;

/**
 * Remembers which custom-menu element was last clicked in the element editor (menu name, slot and
 * a copy of the clicked item), and forgets it once navigation leaves the element → action drill.
 */
public final class ElementOrigin {

    private ElementOrigin() {}

    /** Where the drill currently stands. */
    public record Origin(String menuName, int slot, class_1799 stack) {}

    private static Origin current;

    /**
     * Report a click in the current menu. A click in the element menu sets the origin; a click in a
     * menu outside the element/action family clears it.
     */
    public static void onMenuClick(MenuTracker tracker, String selectItemMenuId,
                                   Function<String, List<String>> menuIdsForTitle,
                                   int slot) {
        // A click before the menu is fully synced is ignored and leaves the current origin in
        // place.
        var view = tracker.current().filter(MenuView::fullySynced).orElse(null);
        if (view == null) return;
        List<String> ids = menuIdsForTitle.apply(view.titlePlain());
        // Menus in the element/action drill, or the select-item menu, keep the origin. A title
        // with no known menu id clears it.
        if (ids.contains("custommenu_elements")) {
            String title = view.titlePlain();
            // A title without the "Edit Elements: " prefix is used whole as the menu name.
            String name = title.startsWith("Edit Elements: ")
                    ? title.substring("Edit Elements: ".length()) : title;
            // A slot outside the chest range, such as a negative one, falls back to the empty
            // constant.
            class_1799 clicked =
                    slot >= 0 && slot < view.chestStacks().size() ? view.chestStacks().get(slot)
                            : class_1799.field_8037;
            boolean emptyPane = clicked.method_7960() || "Empty Slot".equals(clicked.method_7964().getString());
            // For an empty stack or an "Empty Slot" placeholder, the origin keeps the slot but a
            // null stack.
            current = new Origin(name, slot, emptyPane ? null : clicked.method_7972());
        } else if (ids.isEmpty() || (ids.stream().noneMatch(DRILL_FAMILY::contains)
                && !ids.contains(selectItemMenuId))) {
            current = null; // navigated away from the drill
        }
    }

    public static Optional<Origin> current() {
        return Optional.ofNullable(current);
    }

    /** The drill closed entirely — stale origins must not carry over. */
    public static void onNoContainerScreen() {
        current = null;
    }

    private static final Set<String> DRILL_FAMILY = Set.of(
            "edit_actions", "action_settings", "add_action", "add_condition",
            "condition_settings", "edit_conditions");
}
