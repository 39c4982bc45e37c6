package com.player.justlink.karaok;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;

import com.player.boxplayer.karaok.JNILib;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GL2JNIView extends GLSurfaceView {
    // The engine's events reach the screen through sendMessage, so the handler is kept statically.
    private static Handler sHandler;

    public GL2JNIView(Context context) {
        super(context);
        setEGLContextClientVersion(2);
        setRenderer(new Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                JNILib.init(width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                JNILib.step();
            }
        });
    }

    public void setHandler(Handler handler) {
        sHandler = handler;
    }

    // Called by the native engine with the message number of each of its events.
    public static void sendMessage(int what) {
        sHandler.sendEmptyMessage(what);
    }
}
