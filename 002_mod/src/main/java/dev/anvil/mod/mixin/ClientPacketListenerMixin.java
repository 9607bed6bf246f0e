/*
 * Hooks the client packet handlers so that a server packet fires an AnvilClientEvents callback, or
 * feeds HousingIndex and AllSystemsExportSession, before vanilla handles it. Every hook runs at
 * HEAD. All but the two sound hooks act only when the main-thread check passes. The
 * container-content, cursor-item, system-chat and sound hooks can cancel, and then vanilla never
 * applies the packet. Respawn and login both clear HousingIndex, so suggestion data it holds
 * covers only the current world.
 */
package dev.anvil.mod.mixin;

import dev.anvil.mod.config.AnvilChat;
import dev.anvil.mod.export.AllSystemsExportSession;
import dev.anvil.mod.protocol.AnvilClientEvents;
import dev.anvil.mod.ui.panel.HousingIndex;
import dev.anvil.mod.ui.panel.PanelOverlay;
import dev.anvil.mod.util.AntiCursorWipe;

import java.util.List;

import net.minecraft.class_2639;
import net.minecraft.class_2645;
import net.minecraft.class_2649;
import net.minecraft.class_2653;
import net.minecraft.class_2678;
import net.minecraft.class_2693;
import net.minecraft.class_2724;
import net.minecraft.class_2765;
import net.minecraft.class_2767;
import net.minecraft.class_310;
import net.minecraft.class_3944;
import net.minecraft.class_634;
import net.minecraft.class_7439;
import net.minecraft.class_9834;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Feeds the protocol engine by injecting into the client's packet handlers (open screen, container
 * content, slot set, container close, suggestions, chat, sign editor, sounds) and firing the
 * matching events. Only handled on the client's main thread.
 */
@Mixin(class_634.class)
abstract class ClientPacketListenerMixin {

    @Inject(method = "method_17587", at = @At("HEAD"))
    private void anvil$onOpenScreen(class_3944 pkt, CallbackInfo ci) {
        // The three packet values go to listeners unchanged. Nothing is cancelled, so vanilla
        // still opens the screen.
        if (class_310.method_1551().method_18854()) ((AnvilClientEvents.MenuOpenedCallback) AnvilClientEvents.MENU_OPENED.invoker()).onMenuOpened(pkt.method_17592(), pkt.method_17593(), pkt.method_17594());
    }

    @Inject(method = "method_11153", at = @At("HEAD"), cancellable = true)
    private void anvil$onContainerContent(class_2649 pkt, CallbackInfo ci) {
        // A handler can be entered off the main thread, and this guard limits events and
        // suppression decisions to the main-thread call.
        if (class_310.method_1551().method_18854()) {
            // Anti-cursor-wipe: drop snapshots that would clear the item held on the cursor.
            if (AntiCursorWipe.shouldSuppress(pkt.comp_3840())) {
                ci.cancel();
                // Returning here skips the content event, so listeners never see a snapshot that
                // the client did not apply.
                return;
            }
            ((AnvilClientEvents.MenuContentCallback) AnvilClientEvents.MENU_CONTENT.invoker()).onMenuContent(pkt.comp_3837(), pkt.comp_3838(), pkt.comp_3839(), pkt.comp_3840());
        }
    }

    @Inject(method = "method_11109", at = @At("HEAD"))
    private void anvil$onContainerSetSlot(class_2653 pkt, CallbackInfo ci) {
        // The four packet values are forwarded in packet order, and vanilla still applies the slot
        // afterwards.
        if (class_310.method_1551().method_18854()) ((AnvilClientEvents.MenuSlotCallback) AnvilClientEvents.MENU_SLOT.invoker()).onMenuSlot(pkt.method_11452(), pkt.method_37439(), pkt.method_11450(), pkt.method_11449());
    }

    @Inject(method = "method_11102", at = @At("HEAD"))
    private void anvil$onContainerClose(class_2645 pkt, CallbackInfo ci) {
        // The close is tagged SERVER. LocalPlayerMixin fires the same event tagged CLIENT, so
        // listeners can tell which side closed the menu.
        if (class_310.method_1551().method_18854()) ((AnvilClientEvents.MenuClosedCallback) AnvilClientEvents.MENU_CLOSED.invoker()).onMenuClosed(pkt.method_36148(), AnvilClientEvents.CloseReason.SERVER);
    }

    @Inject(method = "method_11081", at = @At("HEAD"))
    private void anvil$onCommandSuggestions(class_2639 pkt, CallbackInfo ci) {
        if (class_310.method_1551().method_18854()) {
            // Each suggestion entry is reduced to its text. The one list and the same packet value
            // go to both consumers, the export session first and then the index.
            List<String> entries = pkt.comp_2265().stream().map(entry -> entry.comp_2266()).toList();
            AllSystemsExportSession.onSuggestions(pkt.comp_2262(), entries);
            HousingIndex.onSuggestions(pkt.comp_2262(), entries);
        }
    }

    /** Respawn / dimension change — stored index data is stale. */
    @Inject(method = "method_11117", at = @At("HEAD"))
    private void anvil$onRespawn(class_2724 pkt, CallbackInfo ci) {
        // Clearing on respawn here, and on login below, keeps index contents from carrying over
        // across a world change.
        if (class_310.method_1551().method_18854()) HousingIndex.clear();
    }

    /** Fresh join — ensure the Housing index starts empty. */
    @Inject(method = "method_11120", at = @At("HEAD"))
    private void anvil$onLogin(class_2678 pkt, CallbackInfo ci) {
        if (class_310.method_1551().method_18854()) HousingIndex.clear();
    }

    /** Anti-cursor-wipe for cursor-item packets sent outside a container-content snapshot. */
    @Inject(method = "method_61187", at = @At("HEAD"), cancellable = true)
    private void anvil$onSetCursorItem(class_9834 pkt, CallbackInfo ci) {
        if (class_310.method_1551().method_18854()) {
            // Unlike the content hook, this one fires no event; a suppressed cursor packet is just
            // dropped.
            if (AntiCursorWipe.shouldSuppress(pkt.comp_2890())) ci.cancel();
        }
    }

    @Inject(method = "method_43596", at = @At("HEAD"), cancellable = true)
    private void anvil$onSystemChat(class_7439 pkt, CallbackInfo ci) {
        if (class_310.method_1551().method_18854()) {
            ((AnvilClientEvents.SystemChatCallback) AnvilClientEvents.SYSTEM_CHAT.invoker()).onSystemChat(pkt.comp_763(), pkt.comp_906());
            // The event above fires first, so listeners see every main-thread system line,
            // including lines then hidden. The test uses the message's plain string.
            if (AnvilChat.suppressServerLine(pkt.comp_763().getString())) ci.cancel();
        }
    }

    @Inject(method = "method_11108", at = @At("HEAD"))
    private void anvil$onOpenSignEditor(class_2693 pkt, CallbackInfo ci) {
        // This hook cannot cancel, so vanilla still opens the sign editor after the listeners run.
        if (class_310.method_1551().method_18854()) ((AnvilClientEvents.SignEditorCallback) AnvilClientEvents.SIGN_EDITOR.invoker()).onSignEditor(pkt.method_11677(), pkt.method_49995());
    }

    /** Drops positioned sound packets while the panel asks for game sounds to be muted. */
    @Inject(method = "method_11146", at = @At("HEAD"), cancellable = true)
    private void anvil$muteSounds(class_2767 pkt, CallbackInfo ci) {
        // There is no main-thread check here. The mute test runs on whichever thread enters, and a
        // cancelled packet plays no sound at all.
        if (PanelOverlay.suppressGameSounds()) ci.cancel();
    }

    /** Entity-attached variant of the same mute. */
    @Inject(method = "method_11125", at = @At("HEAD"), cancellable = true)
    private void anvil$muteEntitySounds(class_2765 pkt, CallbackInfo ci) {
        // The same test is used, so both sound paths mute and unmute together.
        if (PanelOverlay.suppressGameSounds()) ci.cancel();
    }
}
