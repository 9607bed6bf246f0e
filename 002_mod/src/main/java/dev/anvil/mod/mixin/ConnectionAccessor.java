package dev.anvil.mod.mixin;

import io.netty.channel.Channel;

import net.minecraft.class_2535;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read access to the connection's private Netty {@code channel} field.
 */
@Mixin(class_2535.class)
public interface ConnectionAccessor {

    @Accessor("field_11651")
    Channel anvil$channel();
}
