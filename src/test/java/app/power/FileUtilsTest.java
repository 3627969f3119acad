/*
 * Exercises file helpers against real files in a JUnit temporary folder, with Robolectric
 * supplying the Android parts. The LZW test builds its input with an in-test encoder that tracks
 * the code width exactly as a decoder must, so the decoded output can be compared byte for byte
 * with the source. The store and crash tests touch process-wide state, a static buffer and
 * instance or the default uncaught-exception handler. They restore it in finally blocks so later
 * tests start clean.
 */
package app.power;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.model.RegisterInfo;

/** LZW decompression, MD5 of a file, the mapped store, the register and unit loaders, the crash handler. */
@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes LZW codes most significant bit first, widening them as LzwDecoder does. */
    private static class LzwWriter {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        /**
         * Pending bits, right-aligned; only the low count bits still need writing, and the higher
         * ones were already written and are never read again.
         */
        long bits;
        /**
         * next is the code the decoder will give its next table entry; width is the current code
         * size in bits, from 9 up to 14.
         */
        int count, width = 9, next = 257;

        void put(int code) {
            // Appends the code and writes every whole byte, most significant first; bits >> count
            // - 8 parses as bits >> (count - 8).
            bits = bits << width | code;
            for (count += width; count >= 8; count -= 8) out.write((int) (bits >> count - 8));
                // Code 256 clears, so both sides go back to 9-bit codes and entries again start at
                // 258; code 257 ends the stream and adds no entry. Any other code adds one, and
                // when next reaches 2^width - 1 the width grows. For example, at width 9 the 254th
                // code takes next from 257 to 511, and later codes use 10 bits.
                if (code == 256) {
                width = 9;
                next = 257;
            } else if (code != 257 && ++next == (1 << width) - 1 && width < 14) {
                width++;
            }
        }

        void encode(byte[] data) {
            // Maps byte strings, one char per byte value 0 to 255, to codes; a new entry takes
            // table.size() + 2, so the first is 258, past the clear and end codes.
            Map<String, Integer> table = new HashMap<>();
            for (int i = 0; i < 256; i++) table.put(String.valueOf((char) i), i);
            String w = "";
            for (byte b : data) {
                // b & 0xFF keeps bytes above 0x7F, such as the 0xE9 and 0xFF the test uses, from
                // becoming negative before the char conversion.
                String wc = w + (char) (b & 0xFF);
                if (!table.containsKey(wc)) {
                    // On a miss the longest known prefix w is emitted, wc is added, and matching
                    // restarts from the byte just read.
                    put(table.get(w));
                    table.put(wc, table.size() + 2);
                    wc = wc.substring(w.length());
                }
                w = wc;
            }
            put(table.get(w));
        }
    }

    @Test
    public void lzwDecodesWideningCodesAcrossAClear() throws Exception {
        byte[] data = new byte[6000];
        Random random = new Random(7);
        // The fixed seed gives the same 6000 bytes on every run, drawn from ten symbols, two of
        // them above 0x7F.
        for (int i = 0; i < data.length; i++) data[i] = (byte) ("abcdefgh\u00e9\u00ff".charAt(random.nextInt(10)));
        LzwWriter writer = new LzwWriter();
        writer.encode(Arrays.copyOf(data, 4000));
        // A width of 11 or more shows the first part crossed at least two width changes before the
        // clear.
        assertTrue(writer.width >= 11);
        // After the clear the writer is back at 9 bits, and the second encode builds a fresh
        // dictionary, as the decoder must after code 256.
        writer.put(256);
        writer.encode(Arrays.copyOfRange(data, 4000, data.length));
        writer.put(257);
        // Pads the last partial byte with zeros on the right: bits << 8 - count moves the
        // remaining count bits to the top of the byte.
        writer.out.write((int) (writer.bits << 8 - writer.count));
        File in = tmp.newFile("in.lzw");
        File out = new File(tmp.getRoot(), "out.bin");
        Files.write(in.toPath(), writer.out.toByteArray());

        assertTrue(new LzwDecoder().decompressFile(in.getPath(), out.getPath()));
        assertArrayEquals(data, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void md5OfAFileAfterTheSecret() throws Exception {
        File file = tmp.newFile("c.txt");
        Files.write(file.toPath(), "c".getBytes(StandardCharsets.US_ASCII));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.md5File("ab".getBytes(StandardCharsets.US_ASCII), file.getPath()));
    }

    @Test
    public void mappedStoreWritesAndReadsBackARecord() {
        // MappedStore works on private/ConsumptionCache relative to the working directory; the
        // test records what already existed so it deletes only what it made.
        File dir = new File("private");
        boolean made = dir.mkdir();
        File file = new File(dir, "ConsumptionCache");
        boolean existed = file.exists();
        try {
            MappedStore store = MappedStore.getInstance();
            store.writeHeader(0x1234, 5, 2);
            store.writeInts(4, 100, -7, 300000);

            MappedStore.Header header = store.readHeader();
            assertEquals(0x1234, header.code);
            assertEquals(5, header.index);
            assertEquals(2, header.type);
            // The values include a negative one and one above 16 bits, so a slip in sign or width
            // would show.
            assertArrayEquals(new int[]{100, -7, 300000}, store.getInts(4, 12));
        } finally {
            // Clearing the static buffer and instance makes the next getInstance map the file
            // again rather than reuse a mapping of a file this test may delete.
            MappedStore.buffer = null;
            MappedStore.instance = null;
            if (!existed) file.delete();
            if (made) dir.delete();
        }
    }

    @Test
    public void registerFileAndUnitMapAreRead() throws Exception {
        File regs = tmp.newFile("5D00_regs.json");
        Files.write(regs.toPath(), ("{\"Control\":[{\"addr\":\"0x1001\",\"content\":\"Start\",\"realAddr\":\"0x20\","
                + "\"deviceId\":\"0x5D00\"}],\"Setup\":[{\"addr\":\"0x2002\"}]}").getBytes(StandardCharsets.UTF_8));
        // The outer map is keyed by 0x5D00, which both the file name prefix and the entry's
        // deviceId carry; addresses written as hex strings come back as ints.
        Map<String, Map<Integer, RegisterInfo>> sections = RegisterConfigLoader.loadRegisterFile(regs.getPath()).get(0x5D00);
        RegisterInfo start = sections.get("Control").get(0x1001);
        assertEquals("Start", start.content);
        assertEquals(0x20, start.realAddr);
        assertEquals(0x5D00, start.deviceId);
        // The entry given under "Setup" is read back from a "Search" section.
        assertEquals(0x2002, sections.get("Search").get(0x2002).addr);

        // the asset in an APK-like zip, on an AssetManager the context hands out
        File apk = tmp.newFile("assets.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/unit.json"));
            zip.write("{\"unit\":[{\"name\":\"V\",\"addr\":\"0x8001\"},{\"name\":\"A\"}]}".getBytes(StandardCharsets.UTF_8));
        }
        // The AssetManager is created and pointed at the zip through reflection; the
        // ContextWrapper then hands that manager to loadUnitMap in place of the application's own.
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        ReflectionHelpers.callInstanceMethod(assets, "addAssetPath", ReflectionHelpers.ClassParameter.from(String.class, apk.getPath()));
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
        Map<String, String> units = RegisterConfigLoader.loadUnitMap(context, "unit.json");
        // Only the unit with an addr is kept; the one named A has none.
        assertEquals(1, units.size());
        assertEquals("0x8001", units.get("V"));
    }

    @Test
    public void crashReporterPassesTheCrashOn() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        // This handler is the one in place when init runs, and CrashReporter must pass the crash
        // on to it exactly once.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        IllegalStateException crash = new IllegalStateException("crash");
        try {
            CrashReporter.getInstance().init(RuntimeEnvironment.getApplication());
            Thread crashing = new Thread(() -> {
                throw crash;
            });
            crashing.start();
            // join waits for the crashing thread to end, and the uncaught handler runs on that
            // thread before it ends, so passedOn is filled by the time of the assertion.
            crashing.join();
        } finally {
            // Restores the handler seen before, so neither the test's handler nor CrashReporter's
            // outlives the test.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(Collections.singletonList(crash), passedOn);
    }
}
