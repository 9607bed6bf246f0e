package dev.anvil.mod.mixin;

import net.minecraft.class_2535;
import net.minecraft.class_8673;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the private {@code Connection} of a client packet listener. Declared on the common
 * base class, where the field lives.
 */
@Mixin(class_8673.class)
public interface ClientCommonPacketListenerAccessor {

    /**
     * Any class_8673 subclass instance can be cast to this interface to reach its class_2535.
     */
    @Accessor("field_45589")
    class_2535 anvil$connection();
}
