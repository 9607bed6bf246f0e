// Stand-in for the game's Connection: carries packets between the client and the game-server stand-in.
package net.minecraft;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.net.SocketAddress;
import java.util.function.Consumer;

/**
 * The client's connection. Outbound, {@link #send} hands each packet to {@link #server}.
 * Inbound, {@link #receive} passes the packet through the netty channel (its last handler is
 * {@code "packet_handler"}) and then to the packet listener, which handles it on the client
 * thread.
 */
public class class_2535 {

    /** The netty channel. */
    private final Channel field_11651;

    /** Host-facing: receives every packet the client sends (the game-server stand-in). */
    public Consumer<Object> server;

    /** The listener inbound packets go to; set by the class_634 constructor. */
    class_634 listener;

    /**
     * A connection over {@code channel} (e.g. a netty EmbeddedChannel), to which a handler named
     * {@code "packet_handler"} is added that delivers each message read to the packet listener.
     */
    public class_2535(Channel channel) {
        this.field_11651 = channel;
        channel.pipeline().addLast("packet_handler", new ChannelInboundHandlerAdapter() {
            @Override
            public void channelRead(ChannelHandlerContext ctx, Object msg) {
                deliver((class_2596<?>) msg);
            }
        });
    }

    /** Host-facing: sends a packet to {@link #server}. */
    public void send(class_2596<?> packet) {
        if (server != null) server.accept(packet);
    }

    /**
     * Host-facing: a packet from the server. It goes through the channel's pipeline, then is
     * queued for the listener's handler on the client thread.
     */
    public void receive(class_2596<?> packet) {
        field_11651.pipeline().fireChannelRead(packet);
    }

    private void deliver(class_2596<?> packet) {
        if (listener != null) listener.enqueue(packet);
    }

    /** The channel's remote address. */
    public SocketAddress method_10755() {
        return field_11651.remoteAddress();
    }
}
