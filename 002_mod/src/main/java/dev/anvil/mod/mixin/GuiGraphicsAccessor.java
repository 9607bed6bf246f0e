package dev.anvil.mod.mixin;

import net.minecraft.class_11246;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the render state held by the GUI graphics object. */
@Mixin(class_332.class)
public interface GuiGraphicsAccessor {

    /**
     * Cast a class_332 instance to this interface to read its render state.
     */
    @Accessor("field_59826")
    class_11246 anvil$renderState();
}
