package me.zalvivo.capesmod.gui;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import me.zalvivo.capesmod.CapesLog;
import me.zalvivo.capesmod.Lang;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.sdl.SDLDialog;
import org.lwjgl.sdl.SDLError;
import org.lwjgl.sdl.SDL_DialogFileCallback;
import org.lwjgl.sdl.SDL_DialogFileFilter;
import org.lwjgl.system.MemoryUtil;

/**
 * Opens the system file window through SDL without freezing the game.
 *
 * <p>The answer (the chosen path, or {@code null} when nothing was chosen
 * or the window failed) is handed over on the single background thread.
 */
public final class FilePicker {

    /**
     * One daemon thread, so a pending job never keeps the game from exiting, and answers and other
     * jobs run one at a time in the order they were queued.
     */
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "capesmod-file-chooser");
        thread.setDaemon(true);
        return thread;
    });

    private static final SystemToast.SystemToastId TOAST = new SystemToast.SystemToastId();

    private FilePicker() {
    }

    /**
     * Runs a job on the single background thread.
     */
    public static void offThread(Runnable task) {
        EXECUTOR.execute(task);
    }

    /**
     * Says whether a file name ends in any of those extensions (without the dot).
     */
    public static boolean endsIn(String file, String... extensions) {
        // String.valueOf turns a null name into "null" instead of throwing. Locale.ROOT keeps
        // lower-casing the same in every locale. Only the name is lower-cased, so the extensions
        // must be given in lower case. With no extensions the answer is false.
        String name = String.valueOf(file).toLowerCase(Locale.ROOT);
        for (String extension : extensions) {
            if (name.endsWith("." + extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the system file window with one filter for the given extensions,
     * labelled {@code patterns}; the title is not used. The answer (the chosen
     * path or {@code null}) arrives on the background thread.
     */
    public static void open(String title, String[] extensions, String patterns, Consumer<@Nullable String> chosen) {
        openWithSdl(extensions, patterns, chosen);
    }

    /**
     * SDL shows the window and gives us the path as plain text. The native
     * buffers are freed on the main thread once the answer comes back.
     */
    private static void openWithSdl(String[] extensions, String patterns, Consumer<@Nullable String> chosen) {
        ByteBuffer memName = null;
        ByteBuffer pattern = null;
        SDL_DialogFileFilter.Buffer filters = null;
        try {
            memName = MemoryUtil.memUTF8(patterns);
            // SDL wants the extensions of one filter joined by semicolons, e.g. {"png", "jpg"}
            // becomes "png;jpg".
            pattern = MemoryUtil.memUTF8(String.join(";", extensions));
            filters = SDL_DialogFileFilter.calloc(1);
            filters.get(0).name(memName).pattern(pattern);

            // The lambda can only capture effectively final locals. The one-element array lets the
            // callback reach its own handle so that it can be freed later.
            ByteBuffer memToFree = memName;
            ByteBuffer patternToFree = pattern;
            SDL_DialogFileFilter.Buffer preservedFilters = filters;
            SDL_DialogFileCallback[] preservedCallback = new SDL_DialogFileCallback[1];
            preservedCallback[0] = SDL_DialogFileCallback.create((userdata, files, position) -> {
                String path = null;
                final String onlyPath;
                // A null list means SDL failed. A list whose first entry is null means nothing was
                // chosen, and that gives a null path without a toast.
                if (files == 0L) {
                    CapesLog.warn("The file window could not be opened: {}", SDLError.SDL_GetError());
                } else {
                    long filePath = MemoryUtil.memGetAddress(files);
                    path = filePath == 0L ? null : MemoryUtil.memUTF8(filePath);
                }
                onlyPath = path;
                final boolean cancelled = files == 0L;
                // Freeing is deferred to the main thread rather than done inside the callback,
                // which is still running. The path was already copied into a Java string above.
                Minecraft.getInstance().execute(() -> {
                    preservedCallback[0].free();
                    preservedFilters.free();
                    MemoryUtil.memFree(memToFree);
                    MemoryUtil.memFree(patternToFree);
                    if (cancelled) {
                        tellToDrag();
                    }
                });
                // The answer goes to the background thread, never to the thread SDL called back
                // on.
                offThread(() -> chosen.accept(onlyPath));
            });

            SDLDialog.SDL_ShowOpenFileDialog(preservedCallback[0], 0L, Minecraft.getInstance().getWindow().handle(), filters, (CharSequence) null, false);
        } catch (Throwable e) {
            if (filters != null) {
                filters.free();
            }
            if (memName != null) {
                MemoryUtil.memFree(memName);
            }
            if (pattern != null) {
                MemoryUtil.memFree(pattern);
            }
            failed(e);
            offThread(() -> chosen.accept(null));
        }
    }

    private static void failed(Throwable e) {
        CapesLog.warn("The file window could not be opened: {}", e.toString());
        // Toasts are added on the main thread.
        Minecraft.getInstance().execute(FilePicker::tellToDrag);
    }

    /**
     * When no window can be opened, a toast tells them they can drag the
     * file into the game.
     */
    private static void tellToDrag() {
        SystemToast.add(Minecraft.getInstance().gui.toastManager(), TOAST,
            Lang.text("capesmod.dialog.failed"), Lang.text("capesmod.dialog.drag"));
    }
}
