package dev.anvil.mod.ui.progress;

import dev.anvil.mod.mixin.ClientCommonPacketListenerAccessor;
import dev.anvil.mod.mixin.ConnectionAccessor;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;

import net.minecraft.class_2535;
import net.minecraft.class_2923;
import net.minecraft.class_2935;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_640;

/**
 * Latency readout for the progress card. Uses a ping request round trip that the client stamps itself; {@link #tick()} sends one every
 * {@link #INTERVAL_MS} while the card is shown, and a netty tap records the matching pong. {@code -1} means "no measurement yet" and the
 * card omits the read-out entirely.
 */
public final class PingMeter {

    /**
     * Cadence between pings.
     */
    private static final long INTERVAL_MS = 2_000;

    /**
     * Last measured RTT; {@code -1} = none yet. Written by the netty thread, read on the main one.
     */
    private static volatile int measuredMs = -1;

    /**
     * Payload we're currently waiting on, stamped from {@code System.currentTimeMillis()}; matching pongs only, so only our own RTT is measured (an unmatched one is ignored).
     */
    private static volatile long inflightPayload = Long.MIN_VALUE;

    private static long lastSentMs;

    private static final String TAP_NAME = "anvil_ping_tap";

    private PingMeter() {
    }

    /**
     * Call every client tick: installs the pong tap (idempotent) and sends a ping every {@link #INTERVAL_MS}. Main thread only.
     */
    public static void tick() {
        // Runs only on the main thread, so lastSentMs needs no volatile, unlike the two fields the
        // netty tap touches.
        class_634 conn = class_310.method_1551().method_1562();
        // With no connection, clear both values so a later session neither shows the old RTT nor
        // accepts a pong for a payload sent earlier.
        if (conn == null) {
            measuredMs = -1;
            inflightPayload = Long.MIN_VALUE;
            return;
        }
        if (!TransferProgress.shouldRender()) return; // ping only exists to feed the card
        ensurePipelineTap(conn);
        long now = System.currentTimeMillis();
        // lastSentMs starts at 0, so the first shown tick pings at once. Each send replaces
        // inflightPayload, so a late pong for the previous ping stops matching and is dropped.
        if (now - lastSentMs >= INTERVAL_MS) {
            lastSentMs = now;
            inflightPayload = now;
            conn.method_52787(new class_2935(now));
        }
    }

    /**
     * Adds an inbound tap in front of {@code packet_handler} that reports pongs; a fresh pipeline after a reconnect gets it again.
     */
    private static void ensurePipelineTap(class_634 conn) {
        class_2535 connection = ((ClientCommonPacketListenerAccessor) conn).anvil$connection();
        Channel channel = ((ConnectionAccessor) connection).anvil$channel();
        if (channel == null) return;
        ChannelPipeline pipeline = channel.pipeline();
        // The name check keeps this idempotent; netty rejects a second handler added under the
        // same name.
        if (pipeline.get(TAP_NAME) != null) return;
        // Without the anchor handler there is nothing to insert before; the next tick tries again.
        if (pipeline.get("packet_handler") == null) return;
        pipeline.addBefore("packet_handler", TAP_NAME, new ChannelInboundHandlerAdapter() {
            @Override
            public void channelRead(ChannelHandlerContext ctx, Object msg) {
                try {
                    if (msg instanceof class_2923 pong) {
                        onPong(pong.comp_2201());
                    }
                } catch (Throwable ignored) {
                    // never break the pipeline for a measurement
                }
                // Every message is forwarded whatever happened above, so the downstream handler
                // still sees the pong and everything else.
                ctx.fireChannelRead(msg);
            }
        });
    }

    /**
     * Handles the payload of a pong response.
     */
    public static void onPong(long payload) {
        if (payload == inflightPayload) {
            inflightPayload = Long.MIN_VALUE;
            // Clamped at 0 in case the wall clock steps back. Sent at 1000, matched at 1045, this
            // gives 45.
            measuredMs = (int) Math.max(0, System.currentTimeMillis() - payload);
        }
    }

    /**
     * The latest RTT in ms, or {@code -1} when nothing is known. Falls back to the tab-list latency before the first measurement.
     */
    public static int pingMs() {
        if (measuredMs >= 0) return measuredMs;
        class_310 mc = class_310.method_1551();
        if (mc.method_1562() != null && mc.field_1724 != null) {
            class_640 info = mc.method_1562().method_2871(mc.field_1724.method_5667());
            // Negative tab-list latency is clamped to 0 so it is never mistaken for the -1
            // "unknown" value.
            if (info != null) return Math.max(0, info.method_2959());
        }
        return -1;
    }
}
