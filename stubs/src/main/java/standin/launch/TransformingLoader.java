package standin.launch;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Stand-in launcher (not a game class): the class loader the game and the mod run in. Child-first
 * for the game's stand-ins, Fabric's, the mod's and the host's own classes, each passed through
 * Mixin's transformer as it is defined; everything else (the JDK, Mixin, ASM, Gson, the launcher)
 * comes from the parent, as under Fabric Loader.
 */
final class TransformingLoader extends ClassLoader {
    private static final String[] CHILD_FIRST = {"net.minecraft.", "com.mojang.", "net.fabricmc.", "me.zalvivo.", "standin.host."};

    static {
        registerAsParallelCapable();
    }

    @Nullable private volatile IMixinTransformer transformer;

    TransformingLoader(ClassLoader parent) {
        super("game", parent);
    }

    void transformer(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    static boolean childFirst(String name) {
        for (String prefix : CHILD_FIRST) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }

    /** The untransformed bytes of a class, or null. */
    @Nullable
    byte[] bytes(String name) throws IOException {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!childFirst(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> found = findLoadedClass(name);
            if (found == null) {
                byte[] bytes;
                try {
                    bytes = bytes(name);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                if (bytes == null) throw new ClassNotFoundException(name);
                IMixinTransformer mixins = transformer;
                if (mixins != null) bytes = mixins.transformClassBytes(name, name, bytes);
                found = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(found);
            return found;
        }
    }
}
