package me.zalvivo.capesmod.gui.classic;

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
 * The window a file is chosen through.
 *
 * <p>SDL hands back a pointer, not a path. The result is passed on off the render thread.
 */
public final class FilePicker {

  private static final SystemToast.SystemToastId TOAST = new SystemToast.SystemToastId();

  private FilePicker() {}

  /** SDL calls back in its own thread, not Minecraft's — the work moves to one that cannot hang. */
  private static final Executor EXECUTOR =
      Executors.newSingleThreadExecutor(
          r -> {
            Thread t = new Thread(r, "capesmod-file-chooser");
            // Daemon, so a pending pick never keeps the game from exiting.
            t.setDaemon(true);
            return t;
          });

  /** Runs the task on the picker's own daemon thread. */
  public static void offThread(Runnable task) {
    EXECUTOR.execute(task);
  }

  public static boolean endsIn(String path, String... endings) {
    // String.valueOf turns a null path into "null" rather than throwing; Locale.ROOT keeps case
    // folding the same in every locale.
    String lower = String.valueOf(path).toLowerCase(Locale.ROOT);
    for (String ending : endings) {
      // Endings come without the dot: "cape.PNG" matches "png".
      if (lower.endsWith("." + ending)) {
        return true;
      }
    }
    return false;
  }

  /** The title is not used; the window wears the system's name. */
  public static void open(String ignoredTitle, String[] endings, String what, Consumer<@Nullable String> done) {
    openWithSdl(endings, what, done);
  }

  private static void openWithSdl(String[] endings, String what, Consumer<@Nullable String> done) {
    // The filter lives in native memory until the callback has fired.
    ByteBuffer name = null;
    ByteBuffer pattern = null;
    SDL_DialogFileFilter.Buffer filters = null;
    try {
      name = MemoryUtil.memUTF8(what);
      // SDL takes one ';'-separated list: {"png", "jpg"} becomes "png;jpg".
      pattern = MemoryUtil.memUTF8(String.join(";", endings));
      filters = SDL_DialogFileFilter.calloc(1);
      filters.get(0).name(name).pattern(pattern);

      // Effectively final copies for the lambda, since the originals are reassigned inside try.
      ByteBuffer nameRef = name;
      ByteBuffer patternRef = pattern;
      SDL_DialogFileFilter.Buffer filtersRef = filters;

      // A one-element array lets the callback reach and free itself.
      SDL_DialogFileCallback[] callback = new SDL_DialogFileCallback[1];
      callback[0] =
          SDL_DialogFileCallback.create(
              (userdata, filelist, filter) -> {
                String picked = null;
                if (filelist == MemoryUtil.NULL) {
                  CapesLog.warn("The file window could not be opened: {}", SDLError.SDL_GetError());
                } else {
                  // filelist is a null-terminated array of char pointers; an empty one (cancel)
                  // leaves picked null.
                  long first = MemoryUtil.memGetAddress(filelist);
                  if (first != MemoryUtil.NULL) {
                    picked = MemoryUtil.memUTF8(first);
                  }
                }
                String result = picked;
                // A null list means an error; a cancelled pick only gives an empty list.
                boolean errored = filelist == MemoryUtil.NULL;

                // Native memory is released on the game thread.
                Minecraft.getInstance()
                    .execute(
                        () -> {
                          // Freeing is deferred until after the callback has returned, so it is
                          // not released while still running.
                          callback[0].free();
                          filtersRef.free();
                          MemoryUtil.memFree(nameRef);
                          MemoryUtil.memFree(patternRef);
                          if (errored) {
                            tellToDrag();
                          }
                        });

                // Whatever the caller does with the result, it does off the render thread.
                offThread(() -> done.accept(result));
              });

      // Returns at once; the choice arrives only through the callback.
      SDLDialog.SDL_ShowOpenFileDialog(
          callback[0],
          MemoryUtil.NULL,
          Minecraft.getInstance().getWindow().handle(),
          filters,
          (CharSequence) null,
          false);
    } catch (Throwable error) {
      // Each buffer is freed only if allocation reached it; the caller still gets null.
      if (filters != null) {
        filters.free();
      }
      if (name != null) {
        MemoryUtil.memFree(name);
      }
      if (pattern != null) {
        MemoryUtil.memFree(pattern);
      }
      failed(error);
      offThread(() -> done.accept(null));
    }
  }

  private static void failed(Throwable error) {
    CapesLog.warn("The file window could not be opened: {}", error.toString());
    Minecraft.getInstance().execute(FilePicker::tellToDrag);
  }

  private static void tellToDrag() {
    SystemToast.add(
        Minecraft.getInstance().gui.toastManager(),
        TOAST,
        Lang.text("capesmod.dialog.failed"),
        Lang.text("capesmod.dialog.drag"));
  }
}
