package com.player.justlink.karaok;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

// The host's part of the start (mvn test -Dtest=Start): opens the screen as the launcher does and
// prints what it shows.
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        System.out.println("dialog: " + dialog.getTitle() + "\n" + dialog.getMessage());
        ViewGroup fl = activity.findViewById(R.id.fl);
        for (int i = 0; i < fl.getChildCount(); i++) {
            System.out.println("fl: " + fl.getChildAt(i));
        }
    }
}
