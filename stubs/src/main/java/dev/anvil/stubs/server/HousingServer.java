// Stand-in for the minigame's server: keeps a house read from a house file and answers the client's packets with the menus, chat lines and tab-complete replies the real server sends.
package dev.anvil.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import dev.anvil.core.actions.ActionDefinition;
import dev.anvil.core.actions.ParamDefinition;
import dev.anvil.core.actions.Widget;
import dev.anvil.core.export.LocationTokens;
import dev.anvil.core.export.RegistryKind;
import dev.anvil.core.export.SettingsSlots;
import dev.anvil.core.export.SlotNames;
import dev.anvil.core.export.WidgetReadback;
import dev.anvil.core.housing.CatalogMenu;
import dev.anvil.core.housing.ContextEntry;
import dev.anvil.core.housing.HousingData;
import dev.anvil.core.housing.Procedures;
import dev.anvil.core.housing.SlotShift;
import dev.anvil.core.housing.WidgetWrite;
import dev.anvil.core.item.ItemText;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import net.minecraft.ClientboundGameModePacket;
import net.minecraft.ServerboundChatCommandPacket;
import net.minecraft.ServerboundChatPacket;
import net.minecraft.ServerboundContainerClickPacket;
import net.minecraft.ServerboundContainerClosePacket;
import net.minecraft.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.class_1713;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2535;
import net.minecraft.class_2561;
import net.minecraft.class_2596;
import net.minecraft.class_2639;
import net.minecraft.class_2645;
import net.minecraft.class_2649;
import net.minecraft.class_2653;
import net.minecraft.class_2678;
import net.minecraft.class_2805;
import net.minecraft.class_2855;
import net.minecraft.class_2923;
import net.minecraft.class_2935;
import net.minecraft.class_3917;
import net.minecraft.class_3944;
import net.minecraft.class_7439;
import net.minecraft.class_9834;

/**
 * The house-building minigame's server, in process. Host-facing: the constructors, {@link #attach},
 * {@link #login} and {@link #house}.
 *
 * <p>The house file is JSON: {@code name}, {@code instance} (the server id {@code wtfmap} names),
 * {@code host} (the server host name given at login), {@code player}, {@code players} (for
 * {@code /tp}, {@code h mute}, {@code h ban}), {@code gameMode}, {@code inputType} ({@code Chat} or {@code Anvil}, how text is
 * typed), {@code inventory} (inventory index → item SNBT), {@code blocks}
 * ({@code [{"pos":[x,y,z],"block":id}]}), {@code options} (param id → the choices of a dynamic
 * option picker), {@code functions} and {@code commands} ({@code [{"name","actions"}]}),
 * {@code events} (event name → actions), {@code regions} ({@code [{"name","entry","exit"}]}) and
 * {@code menus} ({@code [{"name","rows","elements":{slot:{"item":snbt,"actions"}}}]}). Actions
 * have the plan's shape: {@code {"action": id, "params": {id: value}, "conditions": {param:
 * [{"condition": id, "params", "inverted"}]}, "subactions": {param: [actions]}}}; a value is what
 * the menu shows (option names, legacy {@code &}-coded text, toggles as booleans), except sounds
 * (their path), slots (the raw index) and items (SNBT). Every menu is laid out from the knowledge
 * base and the house, and the house changes as the clicks say.
 */
public final class HousingServer {

    private enum Kind { LIST, ADD, SETTINGS, OPTIONS, LOCATION, SUBMENU, ITEM, ANVIL, EVENTS, REGION, MENU, SIZE, ELEMENTS, HOUSING }

    /** One open menu: what it shows, and the menu its Go Back leads to (null: it closes). */
    private static final class Screen {
        final Kind kind;
        final String title;
        final int size;
        final Screen back;
        /** LIST and ADD: the list shown or added to. */
        JsonArray list;
        /** Whether the list or entry holds conditions. */
        boolean conditions;
        /** SETTINGS and the param menus: the action or condition. */
        JsonObject entry;
        /** The param menus: the param they set. */
        ParamDefinition param;
        /** REGION: the region; MENU, SIZE, ELEMENTS and an element's ITEM: the custom menu. */
        JsonObject target;
        /** An element's ITEM: the element slot. */
        int element = -1;
        int page;
        /** ANVIL: the text typed. */
        String text = "";

        Screen(Kind kind, String title, int size, Screen back) {
            this.kind = kind;
            this.title = title;
            this.size = size;
            this.back = back;
        }
    }

    /** The picker grid: the middle seven slots of rows two to four. */
    private static final int[] PICKER_SLOTS = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};
    private static final int PREVIOUS_PAGE = 45;
    private static final String UNKNOWN_COMMAND = "Unknown command. Type \"/help\" for help.";

    private final HousingData data = HousingData.load();
    private final Procedures.ReadbackRules rules = data.procedures().readback();
    private final Procedures.Conventions conventions = data.procedures().conventions();
    private final JsonObject house;
    /** The player's inventory by index: 0–8 hotbar, 9–35 main, 36–39 armour, 40 offhand. */
    private final class_1799[] inventory = new class_1799[41];

    private class_2535 connection;
    private Screen screen;
    private int containerId;
    private int stateId;
    /** The settings menu a chat prompt was sent from, and the param the reply sets. */
    private Screen prompted;
    private ParamDefinition promptedParam;

    /** A server keeping the house read from {@code houseFile}. */
    public HousingServer(Path houseFile) throws IOException {
        this(JsonParser.parseString(Files.readString(houseFile, StandardCharsets.UTF_8)).getAsJsonObject());
    }

    /** A server keeping {@code house} (changed in place). */
    public HousingServer(JsonObject house) {
        this.house = house;
        Arrays.fill(inventory, class_1799.field_8037);
        if (house.has("inventory")) {
            for (Map.Entry<String, JsonElement> e : house.getAsJsonObject("inventory").entrySet()) {
                inventory[Integer.parseInt(e.getKey())] = Items.stack(e.getValue().getAsString());
            }
        }
    }

    /** Takes every packet the client sends on {@code connection}, and answers on it. */
    public void attach(class_2535 connection) {
        this.connection = connection;
        connection.server = this::receive;
    }

    /** Sends the login: game mode, inventory, placed blocks and the server's host name. */
    public void login() {
        Map<class_2338, class_2248> blocks = new LinkedHashMap<>();
        for (JsonElement e : array(house, "blocks")) {
            JsonArray pos = e.getAsJsonObject().getAsJsonArray("pos");
            blocks.put(new class_2338(pos.get(0).getAsInt(), pos.get(1).getAsInt(), pos.get(2).getAsInt()),
                    class_2246.byId(e.getAsJsonObject().get("block").getAsString()));
        }
        send(new class_2678(string(house, "gameMode", "survival"), List.of(inventory).subList(0, 36), blocks,
                string(house, "host", "localhost")));
    }

    /** The house as it stands, the inventory included. */
    public JsonObject house() {
        JsonObject items = new JsonObject();
        for (int i = 0; i < inventory.length; i++) {
            if (!inventory[i].method_7960()) items.addProperty(String.valueOf(i), Items.snbt(inventory[i]));
        }
        house.add("inventory", items);
        return house;
    }

    // =====================================================================
    // Packets in
    // =====================================================================

    private void receive(Object packet) {
        switch (packet) {
            case ServerboundChatCommandPacket p -> command(p.command());
            case ServerboundChatPacket p -> chat(p.message());
            case ServerboundContainerClickPacket p -> {
                if (screen != null && p.containerId() == containerId) click(p.slot(), p.button(), p.clickType() == class_1713.QUICK_MOVE);
            }
            case ServerboundContainerClosePacket p -> {
                if (screen == null || p.containerId() != containerId) return;
                // Leaving the text input returns to the settings it was opened from.
                if (screen.kind == Kind.ANVIL) open(screen.back);
                else screen = null;
            }
            case ServerboundSetCreativeModeSlotPacket p -> {
                // Slots outside the inventory menu's armour, main, hotbar and offhand slots are dropped.
                if (string(house, "gameMode", "").equals("creative") && p.slot() >= 5 && p.slot() <= 45) {
                    inventory[inventoryIndex(p.slot())] = p.item().method_7972();
                    // Outside a menu the player's own menu is sent back whole, with the server's
                    // cursor: empty, so an item picked up in the creative inventory is wiped.
                    if (screen == null) send(new class_2649(0, ++stateId, inventoryMenu(), class_1799.field_8037));
                }
            }
            case class_2805 p -> suggest(p.id, p.command);
            case class_2855 p -> rename(p.name);
            // A ping request is answered with a pong carrying its time stamp.
            case class_2935 p -> send(new class_2923(p.time));
            // Every other packet is dropped without an answer, so nothing the player does outside
            // menus, chat, commands and creative slots changes the house or the world sent at
            // login, unlike a real server, which acts on movement and block packets.
            default -> {
            }
        }
    }

    private void command(String line) {
        String name;
        if (line.equals("wtfmap")) {
            say("You are currently playing on " + string(house, "instance", "mini1A") + " (" + string(house, "name", "House") + ")");
        } else if ((name = after(line, "function edit ")) != null) {
            JsonObject function = named("functions", name);
            if (function == null) say("Could not find a function named " + name + "!");
            else open(list(array(function, "actions"), false, "Actions: " + name, null));
        } else if ((name = after(line, "function create ")) != null) {
            JsonObject function = named("functions", name);
            if (function == null) {
                function = new JsonObject();
                function.addProperty("name", name);
                function.add("actions", new JsonArray());
                array(house, "functions").add(function);
            }
            open(list(array(function, "actions"), false, "Actions: " + name, null));
        } else if ((name = after(line, "commands actions ")) != null) {
            JsonObject command = named("commands", name);
            if (command == null) say("Could not find a command named " + name + "!");
            else open(list(array(command, "actions"), false, "Actions: /" + name, null));
        } else if (line.equals("eventactions")) {
            open(new Screen(Kind.EVENTS, "Event Actions", 54, null));
        } else if ((name = after(line, "region edit ")) != null) {
            JsonObject region = named("regions", name);
            if (region == null) {
                say("Could not find a region named " + name + "!");
                return;
            }
            Screen s = new Screen(Kind.REGION, "Edit " + name + " Region", 27, null);
            s.target = region;
            open(s);
        } else if ((name = after(line, "custommenu edit ")) != null) {
            JsonObject menu = named("menus", name);
            if (menu == null) say("Could not find a custom menu named " + name + "!");
            else open(menuScreen(Kind.MENU, menu, null));
        } else if (line.equals("menu")) {
            open(new Screen(Kind.HOUSING, "Housing Menu", 27, null));
        } else if ((name = after(line, "ac ")) != null && prompted != null) {
            reply(name);
        } else if ((name = after(line, "tp ")) != null && strings(array(house, "players")).contains(name)) {
            // Only the chat line is sent: no packet moves the player, as a real teleport would.
            say("Teleported you to " + name + ".");
        } else if ((name = after(line, "h mute ")) != null && strings(array(house, "players")).contains(name)) {
            // Only the chat line is sent: nothing stops the muted player from chatting afterwards,
            // as a real mute would.
            say("Muted " + name + ".");
        } else if ((name = after(line, "h ban ")) != null && strings(array(house, "players")).contains(name)) {
            // A banned player leaves the house.
            array(house, "players").remove(new JsonPrimitive(name));
            say("Banned " + name + ".");
        } else if ((name = after(line, "gamemode ")) != null && List.of("survival", "creative", "adventure", "spectator").contains(name)) {
            house.addProperty("gameMode", name);
            send(new ClientboundGameModePacket(name));
        } else {
            say(UNKNOWN_COMMAND);
        }
    }

    /** A chat message: the answer to an open prompt, else said in chat. */
    private void chat(String message) {
        if (prompted != null) reply(message);
        else say("<" + string(house, "player", "Player") + "> " + message);
    }

    /** The chat prompt's answer: stored in the prompted param, then its settings reopen. */
    private void reply(String text) {
        Procedures.InputSpec input = data.procedures().input();
        String escape = input.leadingSlashEscape().replace("{text}", "");
        String value = text.equals(input.emptyValueLiteral()) ? "" : text;
        if (!escape.isEmpty() && value.startsWith(escape + "/")) value = value.substring(escape.length());
        set(prompted.entry, promptedParam, value);
        Screen settings = prompted;
        prompted = null;
        open(settings);
    }

    private void suggest(int id, String command) {
        Map<String, List<String>> roots = new LinkedHashMap<>();
        roots.put("/function edit ", names("functions"));
        roots.put("/commands actions ", names("commands"));
        roots.put("/custommenus edit ", names("menus"));
        roots.put("/region edit ", names("regions"));
        roots.put("/tp ", strings(array(house, "players")));
        for (Map.Entry<String, List<String>> root : roots.entrySet()) {
            if (!command.startsWith(root.getKey())) continue;
            String typed = command.substring(root.getKey().length());
            List<class_2639.Entry> entries = root.getValue().stream()
                    .filter(n -> n.toLowerCase().startsWith(typed.toLowerCase())).map(class_2639.Entry::new).toList();
            send(new class_2639(id, root.getKey().length(), typed.length(), entries));
            return;
        }
        send(new class_2639(id, command.length(), 0, List.of()));
    }

    private void rename(String name) {
        if (screen == null || screen.kind != Kind.ANVIL) return;
        screen.text = name;
        send(new class_2653(containerId, ++stateId, 2, render(screen)[2]));
    }

    // =====================================================================
    // Clicks
    // =====================================================================

    private void click(int slot, int button, boolean shift) {
        Screen s = screen;
        int back = conventions.backSlot().resolve(s.size);
        if (slot == back && s.kind != Kind.ELEMENTS && s.kind != Kind.ANVIL) {
            if (s.back == null) close();
            else open(s.back);
            return;
        }
        boolean handled = switch (s.kind) {
            case LIST -> clickList(s, slot, button, shift);
            case ADD -> clickAdd(s, slot);
            case SETTINGS -> clickSettings(s, slot, button);
            case OPTIONS, SUBMENU -> clickOption(s, slot);
            case LOCATION -> clickLocation(s, slot);
            case ITEM -> clickItem(s, slot);
            case ANVIL -> {
                if (slot != 2 || s.text.isEmpty()) yield false;
                set(s.entry, s.param, s.text);
                open(s.back);
                yield true;
            }
            case EVENTS -> {
                String event = eventAt(slot);
                if (event == null) yield false;
                JsonObject events = object(house, "events");
                if (!events.has(event)) events.add(event, new JsonArray());
                open(list(events.getAsJsonArray(event), false, "Edit Actions", s));
                yield true;
            }
            case REGION -> {
                String stage = slot == contextClick("region_entry") ? "entry" : slot == contextClick("region_exit") ? "exit" : null;
                if (stage == null) yield false;
                open(list(array(s.target, stage), false, "Edit Actions", s));
                yield true;
            }
            case MENU -> {
                if (slot == 13) open(menuScreen(Kind.SIZE, s.target, s));
                else if (slot == contextClick("custommenu")) open(menuScreen(Kind.ELEMENTS, s.target, null));
                else yield false;
                yield true;
            }
            case SIZE -> {
                int rows = slot - 9;
                if (rows < 1 || rows > 6) yield false;
                s.target.addProperty("rows", rows);
                object(s.target, "elements").keySet().removeIf(k -> Integer.parseInt(k) >= rows * 9);
                open(menuScreen(Kind.MENU, s.target, null));
                yield true;
            }
            case ELEMENTS -> clickElement(s, slot, button);
            case HOUSING -> {
                if (slot != 13) yield false;
                open(new Screen(Kind.EVENTS, "Event Actions", 54, null));
                yield true;
            }
        };
        if (!handled) {
            // Nothing happens: the clicked slot and the cursor are put back as they were.
            class_1799[] items = render(s);
            class_1799 stack = slot >= 0 && slot < s.size ? items[slot]
                    : slot >= s.size && slot < s.size + 36 ? inventory[inventoryIndexOfWindow(s, slot)] : null;
            if (stack != null) send(new class_2653(containerId, ++stateId, slot, stack));
            send(new class_9834(class_1799.field_8037));
        }
    }

    private boolean clickList(Screen s, int slot, int button, boolean shift) {
        int perPage = perPage(s);
        int index = s.page * perPage + slot - conventions.firstActionSlot();
        if (slot >= conventions.firstActionSlot() && slot <= conventions.actionsRegionEnd().resolve(s.size)) {
            if (index >= s.list.size()) return false;
            if (shift) {
                // Shift click moves the entry one place up (right button: down).
                int to = button == 1 ? index + 1 : index - 1;
                if (to < 0 || to >= s.list.size()) return false;
                s.list.set(to, s.list.set(index, s.list.get(to)));
                refresh();
            } else if (button == conventions.deleteClickButton()) {
                s.list.remove(index);
                refresh();
            } else {
                open(settings(s.list.get(index).getAsJsonObject(), s.conditions, s));
            }
        } else if (slot == conventions.addButtonSlot()) {
            Screen add = new Screen(Kind.ADD, s.conditions ? "Add Condition" : "Add Action", 54, s);
            add.list = s.list;
            add.conditions = s.conditions;
            open(add);
        } else if (slot == conventions.listNextPageSlot().resolve(s.size) && (s.page + 1) * perPage < s.list.size()) {
            s.page++;
            refresh();
        } else if (slot == PREVIOUS_PAGE && s.page > 0) {
            s.page--;
            refresh();
        } else {
            return false;
        }
        return true;
    }

    private boolean clickAdd(Screen s, int slot) {
        List<String> names = pickable(s.conditions).stream().map(ActionDefinition::displayName).toList();
        if (page(s, slot, names.size())) return true;
        int index = pickerIndex(s, slot);
        if (index < 0 || index >= names.size()) return false;
        ActionDefinition def = pickable(s.conditions).get(index);
        JsonObject entry = new JsonObject();
        entry.addProperty(s.conditions ? "condition" : "action", def.id());
        entry.add("params", new JsonObject());
        s.list.add(entry);
        // Conditions and actions with settings land in their settings; the others back in the list.
        if (s.conditions || !def.params().isEmpty()) open(settings(entry, s.conditions, s.back));
        else open(s.back);
        return true;
    }

    private boolean clickSettings(Screen s, int slot, int button) {
        SlotShift invert = invertRule();
        if (s.conditions && invert != null && slot == invert.invertSlot()) {
            s.entry.addProperty("inverted", !inverted(s.entry));
            refresh();
            return true;
        }
        ActionDefinition def = definition(s.entry, s.conditions);
        for (ParamDefinition p : present(s.entry, def)) {
            if (slotOf(s, def, p) != slot) continue;
            switch (p.widget()) {
                case TOGGLE -> {
                    set(s.entry, p, String.valueOf(!rules.enabledValue().equals(shown(p, value(s.entry, p)))));
                    refresh();
                }
                case STATIC_LIST_SELECT -> {
                    List<String> options = p.cycleOptions();
                    int at = Math.max(0, options.indexOf(String.valueOf(shown(p, value(s.entry, p)))));
                    at = Math.floorMod(at + (button == 1 ? -1 : 1), options.size());
                    set(s.entry, p, options.get(at));
                    refresh();
                }
                case STRING_INPUT -> input(s, p, "Please enter the text you wish to set in chat!");
                case STATIC_OPTION_SELECT, DYNAMIC_OPTION_SELECT -> open(paramScreen(Kind.OPTIONS, "Select Option", 54, s, p));
                case LOCATION -> open(paramScreen(Kind.LOCATION, "Select Location", 27, s, p));
                case SOUND -> open(paramScreen(Kind.SUBMENU, "Select Sound", 54, s, p));
                case CUSTOM_TIME -> open(paramScreen(Kind.SUBMENU, "Select Time", 54, s, p));
                case SLOT -> open(paramScreen(Kind.SUBMENU, "Select Slot", 54, s, p));
                case ITEM -> open(paramScreen(Kind.ITEM, "Select Item", 54, s, p));
                case CONDITIONS -> open(list(container(s.entry, p), true, "Edit Conditions", s));
                case SUBACTIONS -> open(list(container(s.entry, p), false, "Edit Actions", s));
            }
            return true;
        }
        return false;
    }

    /** An option picker or a submenu: an option sets the param; the submenu's own slot asks for text. */
    private boolean clickOption(Screen s, int slot) {
        List<String> options = options(s.param);
        if (page(s, slot, options.size())) return true;
        WidgetWrite recipe = data.procedures().widgetWrites().get(s.param.widget());
        if (recipe instanceof WidgetWrite.ClickSlotThenText text && slot == text.slot()) {
            input(s.back, s.param, s.param.widget() == Widget.SOUND
                    ? "Please provide a sound namespace key you wish to set in chat!"
                    : "Please enter the time you wish to set in chat!");
            return true;
        }
        if (recipe instanceof WidgetWrite.ManualOrSelect manual && slot == manual.manualSlot()) {
            input(s.back, s.param, "Please enter the slot you wish to set in chat!");
            return true;
        }
        int index = pickerIndex(s, slot);
        if (index < 0 || index >= options.size()) return false;
        String option = options.get(index);
        set(s.entry, s.param, switch (s.param.widget()) {
            case SOUND -> data.sounds().pathFor(option);
            case SLOT -> String.valueOf(SlotNames.rawFor(option));
            default -> option;
        });
        open(s.back);
        return true;
    }

    private boolean clickLocation(Screen s, int slot) {
        WidgetWrite.SubmenuFixed recipe = (WidgetWrite.SubmenuFixed) data.procedures().widgetWrites().get(Widget.LOCATION);
        if (slot == recipe.customSlot()) {
            input(s.back, s.param, "Please enter coordinates you wish to set in chat!");
            return true;
        }
        for (String display : rules.locationValues().keySet()) {
            if (recipe.options().get(LocationTokens.parse(display).key()) == slot) {
                set(s.entry, s.param, display);
                open(s.back);
                return true;
            }
        }
        return false;
    }

    /** The item picker: the current item is given, an inventory item becomes the value. */
    private boolean clickItem(Screen s, int slot) {
        Procedures.ItemPipeline pipeline = data.procedures().itemPipeline();
        if (slot == pipeline.currentItemSlot()) {
            class_1799 current = render(s)[slot];
            if (current.method_7960()) return false;
            for (int i = 0; i < 36; i++) {
                if (!inventory[i].method_7960()) continue;
                inventory[i] = current.method_7972();
                send(new class_2653(containerId, ++stateId, windowOf(s, i), inventory[i]));
                return true;
            }
            return false;
        }
        if (slot < s.size || slot >= s.size + 36) return false;
        class_1799 picked = inventory[inventoryIndexOfWindow(s, slot)];
        if (picked.method_7960()) return false;
        if (s.entry != null) {
            set(s.entry, s.param, Items.snbt(picked));
        } else {
            JsonObject elements = object(s.target, "elements");
            if (!elements.has(String.valueOf(s.element))) elements.add(String.valueOf(s.element), new JsonObject());
            elements.getAsJsonObject(String.valueOf(s.element)).addProperty("item", Items.snbt(picked));
        }
        open(s.back);
        return true;
    }

    /** Right click picks the element's item; left click opens its actions, or picks an item for an empty one. */
    private boolean clickElement(Screen s, int slot, int button) {
        if (slot < 0 || slot >= s.size) return false;
        JsonObject element = object(s.target, "elements").getAsJsonObject(String.valueOf(slot));
        if (button == 0 && element != null && element.has("item")) {
            open(list(array(element, "actions"), false, "Edit Actions", s));
            return true;
        }
        Screen pick = new Screen(Kind.ITEM, "Select Item", 54, s);
        pick.target = s.target;
        pick.element = slot;
        open(pick);
        return true;
    }

    /** Asks for text for {@code p} of {@code settings}: a chat prompt, or the anvil. */
    private void input(Screen settings, ParamDefinition p, String prompt) {
        if (string(house, "inputType", "Chat").equals("Anvil")) {
            open(paramScreen(Kind.ANVIL, "Enter Text", 3, settings, p));
            return;
        }
        prompted = settings;
        promptedParam = p;
        close();
        say(prompt + " [CANCEL]");
    }

    // =====================================================================
    // Menus out
    // =====================================================================

    private void open(Screen s) {
        containerId = containerId % 100 + 1;
        screen = s;
        class_3917<?> type = s.kind == Kind.ANVIL ? class_3917.ANVIL : class_3917.ALL.get(s.size / 9 - 1);
        send(new class_3944(containerId, type, class_2561.method_43470(s.title)));
        refresh();
    }

    /** Sends the open menu's content again: its own slots, then the player's main and hotbar slots. */
    private void refresh() {
        List<class_1799> items = new ArrayList<>(List.of(render(screen)));
        for (int i = 9; i < 36; i++) items.add(inventory[i]);
        for (int i = 0; i < 9; i++) items.add(inventory[i]);
        send(new class_2649(containerId, ++stateId, items, class_1799.field_8037));
    }

    private void close() {
        send(new class_2645(containerId));
        screen = null;
    }

    private class_1799[] render(Screen s) {
        class_1799[] items = new class_1799[s.size];
        Arrays.fill(items, class_1799.field_8037);
        int back = conventions.backSlot().resolve(s.size);
        if (s.kind != Kind.ELEMENTS && s.kind != Kind.ANVIL) items[back] = Items.item("minecraft:arrow", "Go Back", List.of());
        switch (s.kind) {
            case LIST -> {
                int perPage = perPage(s);
                for (int i = 0; i < perPage && s.page * perPage + i < s.list.size(); i++) {
                    items[conventions.firstActionSlot() + i] = entryItem(s.list.get(s.page * perPage + i).getAsJsonObject(), s.conditions);
                }
                if (s.list.isEmpty() && !s.conditions) items[22] = Items.item("minecraft:barrier", rules.noActionsPlaceholder(), List.of());
                if (s.page > 0) items[PREVIOUS_PAGE] = Items.item("minecraft:arrow", "Previous Page", List.of());
                if ((s.page + 1) * perPage < s.list.size()) {
                    items[conventions.listNextPageSlot().resolve(s.size)] = Items.item("minecraft:arrow", conventions.listNextPageItemName(), List.of());
                }
                items[conventions.addButtonSlot()] = Items.item("minecraft:paper", s.conditions ? "Add Condition" : "Add Action", List.of());
            }
            case ADD -> picker(s, items, pickable(s.conditions).stream().map(ActionDefinition::displayName).toList(), null);
            case SETTINGS -> {
                ActionDefinition def = definition(s.entry, s.conditions);
                for (ParamDefinition p : present(s.entry, def)) items[slotOf(s, def, p)] = widgetItem(s.entry, p);
                SlotShift invert = invertRule();
                if (s.conditions && invert != null) {
                    items[invert.invertSlot()] = Items.item(inverted(s.entry) ? "minecraft:lime_dye" : "minecraft:gray_dye",
                            invert.invertItemName(), List.of(Items.line(rules.currentValueHeader(), "gray"),
                                    Items.line(inverted(s.entry) ? rules.enabledValue() : rules.disabledValue(), "green")));
                }
            }
            case OPTIONS, SUBMENU -> {
                picker(s, items, options(s.param), shown(s.param, value(s.entry, s.param)));
                WidgetWrite recipe = data.procedures().widgetWrites().get(s.param.widget());
                if (recipe instanceof WidgetWrite.ClickSlotThenText text) items[text.slot()] = Items.item("minecraft:name_tag", text.slotLabel(), List.of());
                if (recipe instanceof WidgetWrite.ManualOrSelect manual) items[manual.manualSlot()] = Items.item("minecraft:name_tag", manual.manualSlotLabel(), List.of());
            }
            case LOCATION -> {
                WidgetWrite.SubmenuFixed recipe = (WidgetWrite.SubmenuFixed) data.procedures().widgetWrites().get(Widget.LOCATION);
                for (String display : rules.locationValues().keySet()) {
                    items[recipe.options().get(LocationTokens.parse(display).key())] = Items.item("minecraft:compass", display, List.of());
                }
                items[recipe.customSlot()] = Items.item("minecraft:name_tag", recipe.customLabel(), List.of());
            }
            case ITEM -> {
                String snbt;
                if (s.entry != null) {
                    JsonElement v = value(s.entry, s.param);
                    snbt = v == null ? null : v.getAsString();
                } else {
                    JsonObject element = object(s.target, "elements").getAsJsonObject(String.valueOf(s.element));
                    snbt = element == null || !element.has("item") ? null : element.get("item").getAsString();
                }
                if (snbt != null) items[data.procedures().itemPipeline().currentItemSlot()] = Items.stack(snbt);
            }
            case ANVIL -> {
                JsonElement v = value(s.entry, s.param);
                items[0] = Items.item("minecraft:paper", v == null ? null : plain(v.getAsString()), List.of());
                if (!s.text.isEmpty()) items[2] = Items.item("minecraft:paper", s.text, List.of());
            }
            case EVENTS -> {
                for (CatalogMenu.EventSlot event : data.menus().require("event_actions").events()) {
                    items[event.slot()] = Items.item("minecraft:paper", event.name(), List.of());
                }
            }
            case REGION -> {
                items[contextClick("region_entry")] = Items.item("minecraft:paper", "Entry Actions", List.of());
                items[contextClick("region_exit")] = Items.item("minecraft:paper", "Exit Actions", List.of());
            }
            case MENU -> {
                int rows = s.target.has("rows") ? s.target.get("rows").getAsInt() : 6;
                items[13] = Items.item("minecraft:chest", "Change Menu Size", List.of(Items.line(rules.currentValueHeader(), "gray"),
                        Items.line(rowsLabel(rows), "green")));
                items[contextClick("custommenu")] = Items.item("minecraft:item_frame", "Edit Elements", List.of());
            }
            case SIZE -> {
                for (int rows = 1; rows <= 6; rows++) items[9 + rows] = Items.item("minecraft:chest", rowsLabel(rows), List.of());
            }
            case ELEMENTS -> {
                JsonObject elements = object(s.target, "elements");
                for (int slot = 0; slot < s.size; slot++) {
                    JsonObject element = elements.getAsJsonObject(String.valueOf(slot));
                    items[slot] = element != null && element.has("item") ? Items.stack(element.get("item").getAsString())
                            : Items.item("minecraft:gray_stained_glass_pane", "Empty Slot", List.of());
                }
            }
            case HOUSING -> items[13] = Items.item("minecraft:clock", "Event Actions", List.of());
        }
        return items;
    }

    /** One action or condition in a list: its name, each shown param as "Property: value", then the footers. */
    private class_1799 entryItem(JsonObject entry, boolean conditions) {
        ActionDefinition def = definition(entry, conditions);
        List<class_2561> lore = new ArrayList<>();
        for (ParamDefinition p : present(entry, def)) {
            String name = SettingsSlots.expectedItemName(p.id());
            if (p.widget() == Widget.CONDITIONS || p.widget() == Widget.SUBACTIONS) {
                lore.add(Items.line(name + ":", "gray"));
                JsonArray children = container(entry, p);
                if (children.isEmpty()) lore.add(Items.line(rules.listItemPrefix() + rules.emptyListValue(), "gray"));
                for (JsonElement child : children) {
                    lore.add(Items.line(rules.listItemPrefix()
                            + definition(child.getAsJsonObject(), p.widget() == Widget.CONDITIONS).displayName(), "gray"));
                }
                continue;
            }
            JsonArray runs = new JsonArray();
            runs.add(Items.run(name + rules.propertySeparator(), "gray"));
            String shown = shown(p, value(entry, p));
            if (shown == null) runs.add(Items.run(rules.notSetValue(), "gray"));
            else runs.addAll(truncated(Items.runs(shown, rules.inlineValueBaseColor())));
            lore.add(Items.line(runs));
        }
        if (conditions && inverted(entry)) lore.add(Items.line(rules.invertedMarker(), "red"));
        lore.add(Items.line("", "gray"));
        for (String footer : rules.footers()) lore.add(Items.line(footer, "yellow"));
        return Items.item(conditions ? "minecraft:book" : "minecraft:paper", def.displayName(), lore);
    }

    /** A param's widget in the settings menu: its value under the Current Value header, or its options. */
    private class_1799 widgetItem(JsonObject entry, ParamDefinition p) {
        List<class_2561> lore = new ArrayList<>();
        String shown = shown(p, value(entry, p));
        switch (p.widget()) {
            case CONDITIONS, SUBACTIONS -> {
                for (JsonElement child : container(entry, p)) {
                    lore.add(Items.line(rules.listItemPrefix()
                            + definition(child.getAsJsonObject(), p.widget() == Widget.CONDITIONS).displayName(), "gray"));
                }
            }
            case STATIC_LIST_SELECT -> {
                lore.add(Items.line(rules.optionsHeader(), "gray"));
                List<String> options = p.cycleOptions();
                String current = shown == null ? options.get(0) : shown;
                for (String option : options) {
                    lore.add(option.equals(current) ? Items.line(rules.selectionMarker() + " " + option, "green")
                            : Items.line("  " + option, "gray"));
                }
            }
            default -> {
                lore.add(Items.line(rules.currentValueHeader(), "gray"));
                if (shown == null) lore.add(Items.line(rules.notSetValue(), "gray"));
                else if (p.widget() == Widget.TOGGLE) lore.add(Items.line(shown, shown.equals(rules.enabledValue()) ? "green" : "red"));
                else lore.add(Items.line(Items.runs(shown, rules.currentValueBaseColor())));
            }
        }
        lore.add(Items.line("", "gray"));
        lore.add(Items.line("Click to edit!", "yellow"));
        return Items.item(p.widget() == Widget.TOGGLE ? "minecraft:lever" : "minecraft:paper",
                SettingsSlots.expectedItemName(p.id()), lore);
    }

    /** Options on the picker grid with page arrows; the current one says it is already selected. */
    private void picker(Screen s, class_1799[] items, List<String> options, String current) {
        for (int i = 0; i < PICKER_SLOTS.length && s.page * PICKER_SLOTS.length + i < options.size(); i++) {
            String option = options.get(s.page * PICKER_SLOTS.length + i);
            items[PICKER_SLOTS[i]] = Items.item("minecraft:paper", option, option.equals(current)
                    ? List.of(Items.line(rules.alreadySelectedLore(), "red"))
                    : List.of(Items.line("Click to select!", "yellow")));
        }
        if (s.page > 0) items[PREVIOUS_PAGE] = Items.item("minecraft:arrow", "Previous Page", List.of());
        if ((s.page + 1) * PICKER_SLOTS.length < options.size()) {
            items[data.procedures().navigation().selectOptionPaginationSlot()] = Items.item(
                    data.procedures().navigation().selectOptionPaginationItemId(), conventions.listNextPageItemName(), List.of());
        }
    }

    /** Turns a picker's page when the click is on an arrow that is shown. */
    private boolean page(Screen s, int slot, int count) {
        if (slot == data.procedures().navigation().selectOptionPaginationSlot() && (s.page + 1) * PICKER_SLOTS.length < count) {
            s.page++;
        } else if (slot == PREVIOUS_PAGE && s.page > 0) {
            s.page--;
        } else {
            return false;
        }
        refresh();
        return true;
    }

    private int pickerIndex(Screen s, int slot) {
        for (int i = 0; i < PICKER_SLOTS.length; i++) {
            if (PICKER_SLOTS[i] == slot) return s.page * PICKER_SLOTS.length + i;
        }
        return -1;
    }

    /** A value longer than the truncation length shows its start and a gray suffix. */
    private JsonArray truncated(JsonArray runs) {
        int left = rules.truncationMinLength();
        if (plainLength(runs) <= left) return runs;
        JsonArray cut = new JsonArray();
        for (JsonElement e : runs) {
            if (left <= 0) break;
            JsonObject run = e.getAsJsonObject().deepCopy();
            String text = run.get("text").getAsString();
            if (text.length() > left) run.addProperty("text", text.substring(0, left));
            left -= text.length();
            cut.add(run);
        }
        cut.add(Items.run(rules.truncationSuffix(), "gray"));
        return cut;
    }

    // =====================================================================
    // The house and the knowledge base
    // =====================================================================

    private Screen list(JsonArray list, boolean conditions, String title, Screen back) {
        Screen s = new Screen(Kind.LIST, title, 54, back);
        s.list = list;
        s.conditions = conditions;
        return s;
    }

    private Screen settings(JsonObject entry, boolean conditions, Screen back) {
        Screen s = new Screen(Kind.SETTINGS, conditions ? "Condition Settings" : "Action Settings", 54, back);
        s.entry = entry;
        s.conditions = conditions;
        return s;
    }

    private Screen paramScreen(Kind kind, String title, int size, Screen settings, ParamDefinition p) {
        Screen s = new Screen(kind, title, size, settings);
        s.entry = settings.entry;
        s.conditions = settings.conditions;
        s.param = p;
        return s;
    }

    private Screen menuScreen(Kind kind, JsonObject menu, Screen back) {
        String name = menu.get("name").getAsString();
        int rows = menu.has("rows") ? menu.get("rows").getAsInt() : 6;
        Screen s = switch (kind) {
            case SIZE -> new Screen(kind, "Change Menu Size", 27, back);
            case ELEMENTS -> new Screen(kind, "Edit Elements: " + name, rows * 9, back);
            default -> new Screen(kind, "Edit Menu: " + name, 27, back);
        };
        s.target = menu;
        return s;
    }

    private ActionDefinition definition(JsonObject entry, boolean conditions) {
        return (conditions ? data.conditions() : data.actions()).require(entry.get(conditions ? "condition" : "action").getAsString());
    }

    /** The entries the Add picker offers: all but the deprecated ones. */
    private List<ActionDefinition> pickable(boolean conditions) {
        return (conditions ? data.conditions() : data.actions()).all().stream().filter(d -> !d.deprecated()).toList();
    }

    /** The params shown for the entry's current values. */
    private List<ParamDefinition> present(JsonObject entry, ActionDefinition def) {
        return def.params().stream().filter(p -> p.presentWhen() == null
                || p.presentWhen().equals().equals(shown(def.param(p.presentWhen().param()).orElseThrow(),
                        value(entry, def.param(p.presentWhen().param()).orElseThrow())))).toList();
    }

    /** The widget's slot in the settings menu, shifted by the entry's current values. */
    private int slotOf(Screen s, ActionDefinition def, ParamDefinition p) {
        Map<String, Object> current = new LinkedHashMap<>();
        for (ParamDefinition q : def.params()) {
            String shown = q.widget() == Widget.CONDITIONS || q.widget() == Widget.SUBACTIONS ? null : shown(q, value(s.entry, q));
            if (shown != null) current.put(q.id(), shown);
        }
        return new SettingsSlots(data).slotFor(s.conditions ? RegistryKind.CONDITIONS : RegistryKind.ACTIONS, def, p.id(), current);
    }

    /** The stored value, else the param's default; null when neither. */
    private static JsonElement value(JsonObject entry, ParamDefinition p) {
        JsonElement v = entry.has("params") ? entry.getAsJsonObject("params").get(p.id()) : null;
        return v != null && !v.isJsonNull() ? v : p.defaultValue();
    }

    private static void set(JsonObject entry, ParamDefinition p, String value) {
        JsonObject params = object(entry, "params");
        if (p.widget() == Widget.TOGGLE) params.addProperty(p.id(), Boolean.parseBoolean(value));
        else params.addProperty(p.id(), value);
    }

    /** A value as the menus show it; null when not set. */
    private String shown(ParamDefinition p, JsonElement v) {
        if (v == null || v.isJsonNull()) return null;
        String s = v.getAsString();
        return switch (p.widget()) {
            case TOGGLE -> WidgetReadback.normalizeToggle(s, rules.enabledValue(), rules.disabledValue());
            case SOUND -> data.sounds().displayFor(s) != null ? data.sounds().displayFor(s) : s;
            case SLOT -> s.matches("-?\\d+") && SlotNames.displayFor(Integer.parseInt(s)) != null ? SlotNames.displayFor(Integer.parseInt(s)) : s;
            case ITEM -> Items.stack(s).method_7964().getString();
            default -> s;
        };
    }

    /** The choices of an option picker or submenu. */
    private List<String> options(ParamDefinition p) {
        if (!p.options().isEmpty()) return p.options();
        return switch (p.widget()) {
            case SOUND -> data.sounds().entries().stream().map(s -> s.displayName()).toList();
            case SLOT -> IntStream.rangeClosed(-2, 8).mapToObj(SlotNames::displayFor).toList();
            case CUSTOM_TIME -> List.of();
            default -> switch (p.id()) {
                case "function" -> names("functions");
                case "menu" -> names("menus");
                case "region" -> names("regions");
                default -> strings(object(house, "options").getAsJsonArray(p.id()));
            };
        };
    }

    private static JsonArray container(JsonObject entry, ParamDefinition p) {
        return array(object(entry, p.widget() == Widget.CONDITIONS ? "conditions" : "subactions"), p.id());
    }

    private static boolean inverted(JsonObject entry) {
        return entry.has("inverted") && entry.get("inverted").getAsBoolean();
    }

    private SlotShift invertRule() {
        return data.procedures().slotShifts().stream().filter(r -> r.invertSlot() != null).findFirst().orElse(null);
    }

    /** The slot of a context's first catalogued click. */
    private int contextClick(String context) {
        return ((ContextEntry.Step.Click) data.procedures().contextEntries().get(context).steps().get(0)).slot();
    }

    private String eventAt(int slot) {
        return data.menus().require("event_actions").events().stream()
                .filter(e -> e.slot() == slot).map(CatalogMenu.EventSlot::name).findFirst().orElse(null);
    }

    private int perPage(Screen s) {
        return conventions.actionsRegionEnd().resolve(s.size) + 1 - conventions.firstActionSlot();
    }

    private JsonObject named(String system, String name) {
        for (JsonElement e : array(house, system)) {
            if (e.getAsJsonObject().get("name").getAsString().equals(name)) return e.getAsJsonObject();
        }
        return null;
    }

    private List<String> names(String system) {
        List<String> names = new ArrayList<>();
        for (JsonElement e : array(house, system)) names.add(e.getAsJsonObject().get("name").getAsString());
        return names;
    }

    private static List<String> strings(JsonArray array) {
        List<String> strings = new ArrayList<>();
        if (array != null) array.forEach(e -> strings.add(e.getAsString()));
        return strings;
    }

    private static String rowsLabel(int rows) {
        return rows == 1 ? "1 Row" : rows + " Rows";
    }

    /** The array under {@code key}, created empty when absent. */
    private static JsonArray array(JsonObject object, String key) {
        if (!object.has(key)) object.add(key, new JsonArray());
        return object.getAsJsonArray(key);
    }

    /** The object under {@code key}, created empty when absent. */
    private static JsonObject object(JsonObject object, String key) {
        if (!object.has(key)) object.add(key, new JsonObject());
        return object.getAsJsonObject(key);
    }

    private static String string(JsonObject object, String key, String fallback) {
        return object.has(key) ? object.get(key).getAsString() : fallback;
    }

    private static String after(String line, String prefix) {
        return line.startsWith(prefix) && line.length() > prefix.length() ? line.substring(prefix.length()) : null;
    }

    private static String plain(String legacy) {
        StringBuilder out = new StringBuilder();
        for (ItemText.Segment segment : ItemText.parseLegacy(legacy)) out.append(segment.text());
        return out.toString();
    }

    private static int plainLength(JsonArray runs) {
        int length = 0;
        for (JsonElement e : runs) length += e.getAsJsonObject().get("text").getAsString().length();
        return length;
    }

    /** Inventory-menu slot (main 9–35, hotbar 36–44, armour 5–8, offhand 45) → inventory index. */
    private static int inventoryIndex(int slot) {
        if (slot >= 36 && slot <= 44) return slot - 36;
        if (slot >= 5 && slot <= 8) return 39 - (slot - 5);
        return slot == 45 ? 40 : slot;
    }

    /** The player's own menu: result and crafting (empty), armour, main, hotbar, offhand. */
    private List<class_1799> inventoryMenu() {
        List<class_1799> items = new ArrayList<>();
        for (int slot = 0; slot < 46; slot++) items.add(slot < 5 ? class_1799.field_8037 : inventory[inventoryIndex(slot)]);
        return items;
    }

    /** An open menu's window slot past its own slots → inventory index (main rows first, then the hotbar). */
    private static int inventoryIndexOfWindow(Screen s, int window) {
        int i = window - s.size;
        return i < 27 ? 9 + i : i - 27;
    }

    private static int windowOf(Screen s, int index) {
        return index < 9 ? s.size + 27 + index : s.size + index - 9;
    }

    private void say(String line) {
        send(new class_7439(class_2561.method_43470(line), false));
    }

    private void send(class_2596<?> packet) {
        connection.receive(packet);
    }
}
