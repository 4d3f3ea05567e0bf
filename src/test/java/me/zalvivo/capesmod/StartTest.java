package me.zalvivo.capesmod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod started the way a player starts it: K opens the main screen. */
class StartTest {
    @TempDir
    Path dir;

    @Test
    void keyKOpensTheWelcomeScreen() throws Exception {
        String out = StandIn.client(dir, "Alice", null, "key K\nwait 2\nlook");
        assertTrue(out.contains("[look] screen WelcomeScreen"), out);
    }
}
