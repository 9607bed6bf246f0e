package dev.anvil.mod.mixin;

import net.minecraft.class_342;
import net.minecraft.class_471;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the vanilla anvil screen's name field. */
@Mixin(class_471.class)
public interface AnvilScreenAccessor {

    /**
     * Cast a class_471 screen to this interface to read the field; the interface has no body of
     * its own.
     */
    @Accessor("field_2821")
    class_342 anvil$getNameField();
}
