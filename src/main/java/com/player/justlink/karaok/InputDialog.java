package com.player.justlink.karaok;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import com.player.boxplayer.karaok.JNILib;

// A text field for the engine: OK hands the typed text on, Cancel hands nothing on.
public class InputDialog extends AlertDialog {

    public InputDialog(Context context, String title) {
        super(context);
        final EditText editText = new EditText(context);
        setTitle(title);
        setView(editText);
        setButton(BUTTON_POSITIVE, "OK", (dialog, which) -> JNILib.inputSet(editText.getText().toString()));
        setButton(BUTTON_NEGATIVE, "Cancel", (dialog, which) -> { });
    }
}
