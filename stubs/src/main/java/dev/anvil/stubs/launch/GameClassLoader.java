// Stand-in for Fabric Loader's game class loader: loads the game, Fabric and the mods through the mixin transformer.
package dev.anvil.stubs.launch;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads {@code net.minecraft.*}, {@code net.fabricmc.*}, {@code com.mojang.*} and {@code dev.anvil.*} itself,
 * child-first, passing each class through Mixin's transformer; the rest (java.*, Mixin, ASM, the served
 * libraries and this launch package) comes from the parent, so injected code shares one copy of Mixin.
 */
final class GameClassLoader extends ClassLoader {

    static {
        registerAsParallelCapable();
    }

    GameClassLoader(ClassLoader parent) {
        super("anvil-game", parent);
    }

    /** Whether the class is loaded (and transformed) here rather than by the parent. */
    static boolean isGameClass(String name) {
        return (name.startsWith("net.minecraft.") || name.startsWith("net.fabricmc.")
                || name.startsWith("com.mojang.") || name.startsWith("dev.anvil."))
                && !name.startsWith(GameClassLoader.class.getPackageName() + ".");
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!isGameClass(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                byte[] bytes = classBytes(name);
                if (bytes == null) {
                    throw new ClassNotFoundException(name);
                }
                bytes = GameMixinService.transformer().transformClassBytes(name, name, bytes);
                type = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(type);
            }
            return type;
        }
    }

    /** The untransformed bytecode of a class on the class path, or null when there is none. */
    byte[] classBytes(String name) throws ClassNotFoundException {
        try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }
}
