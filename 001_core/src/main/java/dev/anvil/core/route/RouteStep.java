package dev.anvil.core.route;

import java.util.List;
import java.util.Map;

/**
 * One declarative navigation step. The set of steps is closed; routes are pure data.
 */
public sealed interface RouteStep permits RouteStep.ClickNamed, RouteStep.ClickBack, RouteStep.SetItemParam,
        RouteStep.AssertEmptyList, RouteStep.SetParam, RouteStep.AwaitElementActions, RouteStep.AssertMenuSize,
        RouteStep.SendCommand, RouteStep.AwaitMenu, RouteStep.ClickIn, RouteStep.SelectOptionIn {

    /** Await the menu whose id is {@code menuId}. */
    record AwaitMenu(String menuId) implements RouteStep {}

    /** Await the actions of the element at {@code elementSlot} in the menu named {@code menuName}. */
    record AwaitElementActions(String menuName, int elementSlot, String itemName, String contentSnbt)
            implements RouteStep {}

    /** Select the option named {@code optionName} in {@code menuId}. */
    record SelectOptionIn(String menuId, String optionName) implements RouteStep {}

    /** Set a parameter to a value through its settings menu. */
    record SetParam(String settingsMenuId, String registryKind, String entryId, String paramId,
                    String widget, String value, List<String> options, Map<String, Object> shiftParams)
            implements RouteStep {
        /**
         * Copies make the step immutable, so changes to the passed list or map never reach it.
         */
        public SetParam {
            // A null options list, or a null element in it, throws NullPointerException.
            options = List.copyOf(options);
            // Map.copyOf rejects a null map and null keys or values; the copy's iteration order is
            // unspecified.
            shiftParams = Map.copyOf(shiftParams);
        }
    }

    /** Set an item-valued parameter through its settings menu. */
    record SetItemParam(String settingsMenuId, String registryKind, String entryId, String paramId,
                        String itemName, String contentSnbt, int slotRef, Map<String, Object> shiftParams)
            implements RouteStep {
        /**
         * Only the map is copied; the remaining components are strings and ints.
         */
        public SetItemParam {
            // Null shiftParams, keys or values throw NullPointerException; pass an empty map when
            // there are none.
            shiftParams = Map.copyOf(shiftParams);
        }
    }

    /** Assert the list in {@code menuId} is empty. */
    record AssertEmptyList(String menuId) implements RouteStep {}

    /** Leave the menu {@code menuId} through its back slot. */
    record ClickBack(String menuId) implements RouteStep {}

    /** Assert the menu's identity and its expected chest size. */
    record AssertMenuSize(String menuId, String menuName, int expectedChestSize) implements RouteStep {}

    /** Send a server command, with an optional recovery. */
    record SendCommand(String command, RecoverySpec recovery) implements RouteStep {}

    /** Click the slot expected to carry {@code expectedName}. */
    record ClickNamed(String menuId, int slot, String expectedName, int button) implements RouteStep {}

    /** Click {@code slot} in {@code menuId} with {@code button}. */
    record ClickIn(String menuId, int slot, int button) implements RouteStep {}

    /** Prompt-keyed recovery for a {@link SendCommand}. */
    record RecoverySpec(String promptId, String promptPattern, String command) {}
}
