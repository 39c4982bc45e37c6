// Stand-in for the native karaoke OpenGL engine, which can't be had here: it draws nothing. Each
// call keeps what it was given (the last value; for Back, a count) where a run can read it, and logs it.
package com.player.boxplayer.karaok;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.Log;

public class JNILib {
    private static final String TAG = "JNILib";

    public static AssetManager assetManager;
    public static String version, qr, input;
    public static int language = -1, backs, width, height, steps, fontWidth;
    public static Bitmap font;

    public static void toAssetManager(AssetManager am) {
        assetManager = am;
        Log.i(TAG, "toAssetManager");
    }

    public static void setGlobalVersion(String v) {
        version = v;
        Log.i(TAG, "setGlobalVersion " + v);
    }

    public static void setGlobalLanguage(int l) {
        language = l;
        Log.i(TAG, "setGlobalLanguage " + l);
    }

    public static void keyBack() {
        backs++;
        Log.i(TAG, "keyBack " + backs);
    }

    public static void qrSet(String s) {
        qr = s;
        Log.i(TAG, "qrSet " + s);
    }

    public static void inputSet(String s) {
        input = s;
        Log.i(TAG, "inputSet " + s);
    }

    public static void showFontSystem(Bitmap bitmap, int w) {
        font = bitmap;
        fontWidth = w;
        Log.i(TAG, "showFontSystem " + w);
    }

    public static void init(int w, int h) {
        width = w;
        height = h;
        Log.i(TAG, "init " + w + "x" + h);
    }

    public static void step() {
        steps++;
    }
}
