package dev.anvil.mod.mixin;

import net.minecraft.class_1735;
import net.minecraft.class_465;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read access to the (private) geometry + hover state of any container screen.
 */
@Mixin(class_465.class)
public interface AbstractContainerScreenAccessor {

    /**
     * Accessor names must match the target's field names exactly, or applying the mixin fails.
     */
    @Accessor("field_2776")
    int anvil$getLeftPos();

    @Accessor("field_2800")
    int anvil$getTopPos();

    @Accessor("field_2787")
    class_1735 anvil$getHoveredSlot();
}
