package dev.anvil.mod.util;

import dev.anvil.mod.config.AnvilChat;
import dev.anvil.mod.mixin.AnvilScreenAccessor;

import net.minecraft.class_1799;
import net.minecraft.class_2855;
import net.minecraft.class_310;
import net.minecraft.class_342;
import net.minecraft.class_465;
import net.minecraft.class_9334;

/**
 * Diagnostic for the anvil text input, armed by the hidden {@code /anvil renametest <text>}.
 * Once an anvil screen is open it renames the way navigation's anvil input does (name field with
 * its responder disarmed, then the rename packet), watches the output slot for the echoed name,
 * re-sends while attempts last, and reports the outcome to chat.
 */
public final class RenameProbe {
    private RenameProbe() {}

    /** Ticks to wait for the output echo before re-sending: the 2s navigation waits too. */
    private static final int ECHO_WAIT_TICKS = 40;

    /** The text to send; null while unarmed. */
    private static String text;
    private static int attempts;
    /** Renames sent so far; 0 while waiting for the anvil to open. */
    private static int sent;
    private static int waited;

    /** Arm the probe: the next anvil screen gets {@code text}, sent up to {@code attempts} times. */
    public static void arm(String text, int attempts) {
        RenameProbe.text = text;
        RenameProbe.attempts = attempts;
        sent = 0;
        waited = 0;
    }

    /** Runs every client tick; does nothing while unarmed. */
    public static void tick() {
        if (text == null) return;
        class_310 mc = class_310.method_1551();
        if (!(mc.field_1755 instanceof AnvilScreenAccessor acc)) {
            // Before the first rename this is the wait for the anvil; after it, the anvil closed.
            if (sent > 0) finish("✖ rename probe: the anvil closed before '" + text + "' echoed");
            return;
        }
        if (sent == 0) {
            send(mc, acc);
            return;
        }
        // Slot 2 is the anvil output; it counts only once it carries a custom name.
        class_1799 output = ((class_465<?>) mc.field_1755).method_17577().field_7761.get(2).method_7677();
        String name = output.method_7960() || !output.method_57826(class_9334.field_49631)
                ? "" : output.method_7964().getString();
        if (name.equals(text)) {
            finish("✔ rename probe: the output echoed '" + text + "' (attempt " + sent + "/" + attempts + ")");
            return;
        }
        if (++waited < ECHO_WAIT_TICKS) return;
        String outcome = name.isEmpty() ? "no output echo after 2s"
                : "the output shows '" + name + "' but '" + text + "' was sent (filtered by the server)";
        if (sent >= attempts) {
            finish("✖ rename probe: " + outcome + " — gave up after " + sent + " attempt(s)");
            return;
        }
        AnvilChat.send("[Anvil] rename probe: " + outcome + " — re-sending (attempt " + (sent + 1) + "/" + attempts + ")…");
        send(mc, acc);
    }

    /** Set the name field with its responder disarmed, then send the rename packet. */
    private static void send(class_310 mc, AnvilScreenAccessor acc) {
        class_342 nameField = acc.anvil$getNameField();
        nameField.method_1863(null);
        nameField.method_1852(text);
        mc.method_1562().method_52787(new class_2855(text));
        sent++;
        waited = 0;
    }

    private static void finish(String line) {
        AnvilChat.send("[Anvil] " + line);
        text = null;
    }
}
