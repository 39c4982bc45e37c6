/*
 * An InputDialog under a type of its own, adding nothing to it.
 */
package com.player.justlink.karaok;

import android.content.Context;

public class InputDialog3 extends InputDialog {

    public InputDialog3(Context context, String title) {
        super(context, title);
    }
}
