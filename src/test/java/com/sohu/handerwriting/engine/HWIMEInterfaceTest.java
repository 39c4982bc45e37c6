/*
 * Checks the handwriting interface against a Zinnia model copied to kpentest/kpenirs.irs in
 * external storage, recognizing traced strokes of two characters. The shared instance from
 * getInterface is released after each test. A released instance is replaced by a new one, which
 * opens the database again.
 */
package com.sohu.handerwriting.engine;

import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class HWIMEInterfaceTest {
    // 十, then 二: strokes end with (-1, 0), the character with (-1, -1)
    private static final short[] TEN = {50, 150, 150, 150, 250, 150, -1, 0, 150, 50, 150, 150, 150, 250, -1, 0, -1, -1};
    private static final short[] TWO = {80, 100, 150, 100, 220, 100, -1, 0, 50, 200, 150, 200, 250, 200, -1, 0, -1, -1};
    /**
     * Room for up to 16 candidates; only the first is read.
     */
    private final char[] output = new char[16];

    @After
    public void release() {
        HWIMEInterface.getInterface().release();
    }

    @Test
    public void recognizesStrokes() throws Exception {
        File db = new File(Environment.getExternalStorageDirectory(), "kpentest/kpenirs.irs");
        db.getParentFile().mkdirs();
        Files.copy(Paths.get("/usr/share/tegaki/models/zinnia/handwriting-zh_CN.model"), db.toPath());
        HWIMEInterface ime = HWIMEInterface.getInterface();
        assertEquals('十', recognizeFirst(ime, TEN));
        assertEquals('二', recognizeFirst(ime, TWO));
        // A trace that ends at once has no points and gives no candidates.
        assertEquals(0, ime.recognize(new short[]{-1, -1}, 2, output));
        ime.release();
        assertNotSame(ime, HWIMEInterface.getInterface());
        assertEquals('十', recognizeFirst(HWIMEInterface.getInterface(), TEN));
    }

    /**
     * Gives the best candidate, or char 0 when none came back.
     */
    private char recognizeFirst(HWIMEInterface ime, short[] trace) {
        int count = ime.recognize(trace, trace.length, output);
        return count > 0 ? output[0] : 0;
    }

    @Test
    public void noDatabaseRecognizesNothing() {
        // With no model file copied, the database cannot open and nothing is recognized.
        assertEquals(0, HWIMEInterface.getInterface().recognize(TEN, TEN.length, output));
    }
}
