package dev.anvil.mod.hypixel;

import java.net.SocketAddress;
import java.util.Locale;
import java.util.Optional;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_642;

/**
 * Tracks the address of the server the client is connected to, and whether that server is Hypixel.
 */
public final class HypixelSession {

    private String serverAddress;

    /**
     * Prefer the non-blank address from the handler's server data; otherwise fall back to the
     * connection's remote address, which can leave serverAddress null.
     */
    public void register() {
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            class_642 data = handler.method_45734();
            if (data != null && data.field_3761 != null && !data.field_3761.isBlank()) {
                serverAddress = data.field_3761;
                return;
            }
            SocketAddress remote = handler.method_48296().method_10755();
            serverAddress = remote == null ? null : remote.toString();
        });
        // Cleared on disconnect so isOnHypixel reports false until the next join.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> serverAddress = null);
    }

    public Optional<String> serverAddress() {
        return Optional.ofNullable(serverAddress);
    }

    public boolean isOnHypixel() {
        if (serverAddress == null) {
            return false;
        }

        String host = serverAddress.toLowerCase(Locale.ROOT);
        // Strip a trailing port, but not the colons inside a bracketed IPv6 address.
        int portSeparator = host.lastIndexOf(':');
        // Example: "mc.hypixel.net:25565" becomes "mc.hypixel.net"; "[::1]" is kept because its
        // ']' comes after the last colon.
        if (portSeparator > 0 && host.indexOf(']') < portSeparator) {
            host = host.substring(0, portSeparator);
        }
        // Matching on ".hypixel.net" rather than "hypixel.net" keeps hosts like "nothypixel.net"
        // out.
        return host.equals("hypixel.net") || host.endsWith(".hypixel.net");
    }
}
