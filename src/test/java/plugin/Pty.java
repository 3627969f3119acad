/*
 * Each Pty runs one socat process and opens the peer end both for reading and for writing. The
 * constructor returns once both links exist. read gathers one burst of the port's output by
 * polling available(), write sends a reply at once, and close ends socat and deletes both link
 * paths.
 */
package plugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Plays a device on its serial line: socat links a pseudo-terminal pair, one end at the port's fixed
 * device path, the other at /tmp, where the test reads what the port writes and writes the replies.
 */
class Pty implements AutoCloseable {
    final String path;
    final String peer;
    private final Process socat;
    private final FileInputStream in;
    private final FileOutputStream out;

    Pty(String path) throws IOException, InterruptedException {
        this.path = path;
        // The process id keeps the peers of test runs in separate JVMs apart: /dev/ttyS4 gives
        // /tmp/pty-ttyS4-<pid>.
        this.peer = "/tmp/pty-" + new File(path).getName() + "-" + ProcessHandle.current().pid();
        // raw and echo=0 pass the bytes through unchanged and keep what the test writes from
        // coming back to it; socat's own output is discarded.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + path, "pty,raw,echo=0,link=" + peer)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // The wait lasts at most 500 × 10 ms, about 5 s. If the peer link is still missing,
        // opening it below throws FileNotFoundException.
        for (int i = 0; i < 500 && !(new File(path).exists() && new File(peer).exists()); i++) Thread.sleep(10);
        in = new FileInputStream(peer);
        out = new FileOutputStream(peer);
    }

    void write(byte[] data) throws IOException {
        out.write(data);
        out.flush();
    }

    /** What the port wrote until nothing more came for quietMs, waiting up to waitMs for the first byte. */
    byte[] read(long waitMs, long quietMs) throws IOException, InterruptedException {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        long deadline = System.currentTimeMillis() + waitMs;
        long lastByte = 0;
        while (true) {
            int n = in.available();
            if (n > 0) {
                byte[] buffer = new byte[n];
                got.write(buffer, 0, in.read(buffer));
                lastByte = System.currentTimeMillis();
            } else if (got.size() > 0 ? System.currentTimeMillis() - lastByte >= quietMs : System.currentTimeMillis() >= deadline) {
                return got.toByteArray();
            }
            Thread.sleep(2);
        }
    }

    @Override
    public void close() throws InterruptedException {
        socat.destroy();
        // Waiting for socat to end before the links are deleted keeps the next test from relinking
        // a path that socat still holds.
        socat.waitFor();
        new File(path).delete();
        new File(peer).delete();
    }
}
