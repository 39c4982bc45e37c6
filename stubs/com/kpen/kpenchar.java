// Stand-in for the native KPen handwriting engine, which can't be had here: recognition is handed
// on to Debian's Zinnia (libzinnia0) through JNA, with the recognition database opened as a Zinnia
// model. The model holds simplified Chinese alone, so the character range is not applied.
package com.kpen;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public class kpenchar {

    interface Zinnia extends Library {
        Zinnia LIB = Native.load("libzinnia.so.0", Zinnia.class, Map.of(Library.OPTION_STRING_ENCODING, "UTF-8"));

        String zinnia_version();

        Pointer zinnia_recognizer_new();

        int zinnia_recognizer_open(Pointer recognizer, String filename);

        void zinnia_recognizer_destroy(Pointer recognizer);

        Pointer zinnia_recognizer_classify(Pointer recognizer, Pointer character, long nbest);

        Pointer zinnia_character_new();

        void zinnia_character_set_width(Pointer character, long width);

        void zinnia_character_set_height(Pointer character, long height);

        int zinnia_character_add(Pointer character, long id, int x, int y);

        void zinnia_character_destroy(Pointer character);

        long zinnia_result_size(Pointer result);

        String zinnia_result_value(Pointer result, long i);

        void zinnia_result_destroy(Pointer result);
    }

    private Pointer recognizer;

    // The engine's version: Zinnia's, without its dots.
    public static int a() {
        return Integer.parseInt(Zinnia.LIB.zinnia_version().replace(".", ""));
    }

    // dbpath is the NUL-terminated path of the database: 0 when it opened, -1 when not.
    public int KPenInit(byte[] dbpath) {
        int end = 0;
        while (dbpath[end] != 0) {
            end++;
        }
        recognizer = Zinnia.LIB.zinnia_recognizer_new();
        return Zinnia.LIB.zinnia_recognizer_open(recognizer, new String(dbpath, 0, end, StandardCharsets.ISO_8859_1)) == 1 ? 0 : -1;
    }

    // The trace is x,y pairs: (-1, 0) ends a stroke, (-1, -1) the character. Writes up to max
    // candidates into output, best first, and returns how many.
    public int KPenRecognize(short[] trace, int length, char[] output, char[] work, int max, int range) {
        Pointer character = Zinnia.LIB.zinnia_character_new();
        int stroke = 0;
        int points = 0;
        int size = 1;
        for (int i = 0; i + 1 < length && !(trace[i] == -1 && trace[i + 1] == -1); i += 2) {
            if (trace[i] == -1) {
                stroke++;
            } else {
                Zinnia.LIB.zinnia_character_add(character, stroke, trace[i], trace[i + 1]);
                size = Math.max(size, Math.max(trace[i], trace[i + 1]) + 1);
                points++;
            }
        }
        // The strokes are read in a square just large enough to hold them.
        Zinnia.LIB.zinnia_character_set_width(character, size);
        Zinnia.LIB.zinnia_character_set_height(character, size);
        Pointer result = points == 0 ? null : Zinnia.LIB.zinnia_recognizer_classify(recognizer, character, max);
        int count = 0;
        if (result != null) {
            count = (int) Math.min(Zinnia.LIB.zinnia_result_size(result), Math.min(max, output.length));
            for (int i = 0; i < count; i++) {
                output[i] = Zinnia.LIB.zinnia_result_value(result, i).charAt(0);
            }
            Zinnia.LIB.zinnia_result_destroy(result);
        }
        Zinnia.LIB.zinnia_character_destroy(character);
        return count;
    }

    public void KPenUnInit() {
        Zinnia.LIB.zinnia_recognizer_destroy(recognizer);
    }
}
