/*
 * Runs P2pExample as a child process with stderr merged into stdout. It requires an exit value of
 * 0 within 60 s and a printed line for each of the link's text, file, data, channel-reuse, ping
 * and close steps.
 */
package io.rtc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.rtc.example.P2pExample;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ExampleTest {

    @Test
    void exampleLinksSendsFreesPingsAndCloses() throws Exception {
        Process example = P2pExample.process().redirectErrorStream(true).start();
        // Reads until the child closes its output, so the child never blocks on a full pipe;
        // waitFor then mostly confirms the exit.
        String out = new String(example.getInputStream().readAllBytes());
        assertTrue(example.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, example.exitValue(), out);
        for (String line : new String[] {"[alice_1] b answered text echo:hello", "[bob_1] file example 4096 bytes",
                "[alice_1] b answered data 4096 bytes", "[alice_1] freed channel reused: true",
                "[alice_1] b answered text echo:again", "[alice_1] pong from bob_1", "[bob_1] closed alice_1"}) {
            assertTrue(out.contains(line), line + " missing from\n" + out);
        }
    }
}
