/*
 * Drives MainActivity under Robolectric through consent, permissions, the scanner, text input and
 * the engine's messages, and reads JNILib's static fields to see what reached the engine. Each
 * test starts from a freshly set-up activity that shows the consent summary. agree grants the
 * chosen permissions and accepts the summary, and send delivers an engine message through
 * GL2JNIView's static handler and then drains the main looper. Dialogs are found as the latest one
 * shown, so each assertion reads whatever the previous step opened. Scans run the capture screen
 * as a second activity, and its result is passed back by hand.
 */
package com.player.justlink.karaok;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.player.boxplayer.karaok.JNILib;
import com.zbar.lib.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Both permissions are requested together, and holding both is what lets the main view appear
     * without any request.
     */
    private static final String[] PERMS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * JNILib's fields are static and outlive a test, so qr and input are cleared for the tests
     * that expect them null; setup() runs the activity through create, start and resume.
     */
    @Before
    public void start() {
        JNILib.qr = JNILib.input = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * getDeclaredField looks only at the object's own class, so a field declared in a superclass
     * throws NoSuchFieldException.
     */
    static Object field(Object object, String name) throws Exception {
        java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /**
     * The most recently shown dialog anywhere in the run, which may already have been dismissed.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(int button) {
        dialog().getButton(button).performClick();
        // Runs what the click posted to the main looper, such as dismissal and listener work,
        // before the test checks anything.
        shadowOf(getMainLooper()).idle();
    }

    private static void send(int what) {
        // The handler is static, so the message reaches whichever handler was set last; every test
        // that sends first calls agree with both permissions.
        GL2JNIView.sendMessage(what);
        shadowOf(getMainLooper()).idle();
    }

    private boolean hasMainView() {
        ViewGroup fl = activity.findViewById(R.id.fl);
        // The GL view is expected as the last, topmost child of the fl container.
        return fl.getChildAt(fl.getChildCount() - 1) instanceof GL2JNIView;
    }

    private void agree(String... granted) {
        // Permissions are granted before accepting so that the check made after consent already
        // sees them; with none granted the explanation dialog comes next.
        shadowOf(activity.getApplication()).grantPermissions(granted);
        click(AlertDialog.BUTTON_POSITIVE);
    }

    // the policy dialogs and pages

    @Test
    public void policyDialogLinksOpenThePages() throws Exception {
        assertEquals("用户协议和隐私政策概要", shadowOf(dialog()).getTitle());
        // The expected text is read from the activity's own field, so the test follows whatever
        // text it holds.
        assertEquals(field(activity, "policy_text1"), shadowOf(dialog()).getMessage().toString());
        assertFalse(shadowOf(dialog()).isCancelable());
        Spanned message = (Spanned) ((TextView) dialog().findViewById(android.R.id.message)).getText();
        // Spans come back in text order: the first is expected to open the agreement page and the
        // second the privacy page.
        ClickableSpan[] links = message.getSpans(0, message.length(), ClickableSpan.class);
        String[] pages = {"policy.html", "privacy.html"};
        assertEquals(2, links.length);
        for (int i = 0; i < 2; i++) {
            links[i].onClick(null);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            // Only the second link sets privacyRule, which RuleActivity turns into the privacy
            // title.
            assertEquals(i == 1, intent.getBooleanExtra("privacyRule", false));
            assertEquals("file:////android_asset/" + pages[i], intent.getStringExtra("url"));
            RuleActivity rule = Robolectric.buildActivity(RuleActivity.class, intent).setup().get();
            assertEquals(i == 1 ? "隐私政策" : "用户协议", rule.getTitle());
            // The WebView is the content view's only child because RuleActivity passes it straight
            // to setContentView.
            WebView page = (WebView) ((ViewGroup) rule.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(intent.getStringExtra("url"), shadowOf(page).getLastLoadedUrl());
            // Opening the asset throws IOException when the page is not packaged, which fails the
            // test.
            rule.getAssets().open(pages[i]).close();
        }
    }

    @Test
    public void disagreeFinishes() {
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void summaryAgainAsksForNothing() {
        agree(PERMS);
        // Message 9000 is expected to show the summary again, this time with one button that only
        // closes it.
        send(9000);
        AlertDialog summary = dialog();
        assertEquals("用户协议和隐私政策概要", shadowOf(summary).getTitle());
        click(AlertDialog.BUTTON_POSITIVE);
        assertFalse(summary.isShowing());
        // The same dialog is still the latest, so closing it opened nothing new, and no permission
        // request followed.
        assertSame(summary, dialog());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    // permissions

    @Test
    public void explanationThenRequestThenMainView() {
        // With nothing granted, consent leads to the explanation dialog with one row per entry of
        // PERMS.
        agree();
        assertEquals("权限", shadowOf(dialog()).getTitle());
        assertEquals(2, ((ViewGroup) shadowOf(dialog()).getView()).getChildCount());
        click(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(125, request.requestCode);
        assertArrayEquals(PERMS, request.requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(PERMS);
        // new int[2] is {0, 0}, which is PERMISSION_GRANTED for both and matches the grants just
        // made.
        activity.onRequestPermissionsResult(125, PERMS, new int[2]);
        assertTrue(hasMainView());
    }

    @Test
    public void explanationCancelledShowsToast() {
        agree();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("必要的权限被禁止，无法正常使用", ShadowToast.getTextOfLatestToast());
        assertFalse(hasMainView());
    }

    @Test
    public void refusedIsAskedAgain() {
        agree();
        click(AlertDialog.BUTTON_POSITIVE);
        // A rationale of true marks each refusal as one that can still be asked about, so the
        // explanation dialog comes back.
        for (String perm : PERMS) {
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(perm, true);
        }
        // -1 is PERMISSION_DENIED, once for each of the two permissions.
        activity.onRequestPermissionsResult(125, PERMS, new int[]{-1, -1});
        assertEquals("权限", shadowOf(dialog()).getTitle());
    }

    @Test
    public void refusedForGoodGoesToSettings() {
        agree();
        click(AlertDialog.BUTTON_POSITIVE);
        // Without rationale flags the refusal counts as final, which leads to the settings dialog.
        activity.onRequestPermissionsResult(125, PERMS, new int[]{-1, -1});
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("必要的授权权限被禁止，无法正常使用", ShadowToast.getTextOfLatestToast());
        // The positive button of the latest dialog is expected to open this package's app-details
        // settings under request code 125.
        click(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.player.justlink.karaok", settings.intent.getDataString());
        assertEquals(125, settings.requestCode);
        shadowOf(activity.getApplication()).grantPermissions(PERMS);
        // Even a cancelled result brings up the main view once both permissions are held.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(hasMainView());
    }

    // the engine

    // both permissions held: the main view at once, with no request
    @Test
    public void mainViewTellsTheEngine() {
        agree(PERMS);
        assertTrue(hasMainView());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // The main view is expected to hand the engine the activity's assets and a version string,
        // and to hide the policy cover.
        assertSame(activity.getAssets(), JNILib.assetManager);
        assertEquals("ZX_V20250226|", JNILib.version);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.policy_cover).getVisibility());
        int backs = JNILib.backs;
        // Back is passed to the engine: onKeyDown returns false and keyBack is counted exactly
        // once.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(backs + 1, JNILib.backs);
        // Message 9999 is expected to finish the activity.
        send(9999);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void languageOnResume() {
        String[] locales = {"zh-rCN", "zh-rTW", "en-rUS"};
        for (int i = 0; i < 3; i++) {
            // Each qualifier is set before start() rebuilds the activity, so zh-rCN, zh-rTW and
            // en-rUS are expected to give languages 0, 1 and 2.
            RuntimeEnvironment.setQualifiers(locales[i]);
            start();
            agree(PERMS);
            assertEquals(i, JNILib.language);
            // Setting it to -1 shows that pause and resume send the language again rather than
            // leaving the earlier value in place.
            JNILib.language = -1;
            controller.pause().resume();
            assertEquals(i, JNILib.language);
        }
    }

    // mode 1 cuts the text, mode 2 shrinks it, and a size shrunk to 0 hands nothing on
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fontWidths() {
        // Native graphics measure text with real widths; at 32 px this text reports more than 100
        // in mode 0, and that value is used below as the full width.
        MainActivity.showFontSystemJava1("karaoke song list", 32, Color.WHITE, 100, 0);
        int full = JNILib.fontWidth;
        assertTrue(full > 100);
        for (int mode = 1; mode <= 2; mode++) {
            MainActivity.showFontSystemJava1("karaoke song list", 32, Color.WHITE, 100, mode);
            assertTrue(JNILib.fontWidth > 0 && JNILib.fontWidth <= 100);
        }
        JNILib.fontWidth = -1;
        // The -1 set just before survives, which shows showFontSystem was not called.
        MainActivity.showFontSystemJava1("karaoke song list", 32, Color.WHITE, 0, 2);
        assertEquals(-1, JNILib.fontWidth);
        // showFontSystemJava2 is expected to add its last argument to the text width: full + 10
        // fits in 1280, while full + 100 exceeds 150 and is capped at 150.
        MainActivity.showFontSystemJava2("karaoke song list", 32, Color.WHITE, 1280, 10);
        assertEquals(full + 10, JNILib.fontWidth);
        MainActivity.showFontSystemJava2("karaoke song list", 32, Color.WHITE, 150, 100);
        assertEquals(150, JNILib.fontWidth);
        // Empty text in either method is expected to give a fully transparent 1280 by 64 bitmap;
        // sameAs compares size, config and every pixel.
        Bitmap blank = Bitmap.createBitmap(1280, 64, Bitmap.Config.ARGB_8888);
        MainActivity.showFontSystemJava2("", 32, Color.WHITE, 150, 0);
        assertTrue(JNILib.font.sameAs(blank));
        MainActivity.showFontSystemJava1("", 32, Color.WHITE, 150, 0);
        assertTrue(JNILib.font.sameAs(blank));
    }

    @Test
    public void localIpAddress() throws Exception {
        // Null is accepted; otherwise the address must be neither loopback nor link-local and must
        // belong to an interface of this machine.
        String ip = activity.getLocalIpAddress();
        if (ip != null) {
            // getByName parses a literal address without a lookup.
            InetAddress address = InetAddress.getByName(ip);
            assertFalse(address.isLoopbackAddress() || address.isLinkLocalAddress());
            assertNotNull(NetworkInterface.getByInetAddress(address));
        }
    }

    // QR scan

    @Test
    public void scanHandsTheCodeToTheEngine() throws Exception {
        agree(PERMS);
        // Message 9994 is expected to start the scanner under request code 100.
        send(9994);
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, scan.requestCode);
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        // The camera field is private, so it is read by reflection to feed preview frames.
        Camera camera = (Camera) field(capture, "camera");
        // A 640 by 480 YUV 4:2:0 frame is assumed: 307200 luminance bytes followed by 153600
        // chroma bytes, and the decoder reads only the first 640 * 480.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        shadowOf(camera).invokePreviewCallback(frame);
        // An all-white frame holds no code, so the scanner keeps running.
        assertFalse(capture.isFinishing());
        BitMatrix code = new QRCodeWriter().encode("room 8", BarcodeFormat.QR_CODE, 400, 400);
        // The 400 by 400 code is centred, covering columns 120 to 519 of 640 and rows 40 to 439 of
        // 480; dark modules are 0 and light ones 255.
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                frame[(y + 40) * 640 + x + 120] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        assertTrue(capture.isFinishing());
        // The capture's result code and intent are delivered to the main activity by hand.
        shadowOf(activity).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        assertEquals("room 8", JNILib.qr);
    }

    @Test
    public void cancelledScanHandsNothing() {
        agree(PERMS);
        send(9994);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        // Back finishes without calling setResult, which leaves RESULT_CANCELED.
        capture.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        // qr was cleared in start(), so null shows that the cancelled result passed nothing on.
        assertNull(JNILib.qr);
    }

    // text input

    private void type(String text, int button) {
        ((EditText) shadowOf(dialog()).getView()).setText(text);
        // The InputDialog's view is its EditText, so the text is set there before the chosen
        // button is clicked.
        click(button);
    }

    @Test
    public void inputDialogs() {
        agree(PERMS);
        send(102);
        Dialog first = dialog();
        // A second 102 is expected to close the first dialog, so only one input dialog shows at a
        // time.
        send(102);
        assertFalse(first.isShowing());
        assertTrue(dialog().isShowing() && dialog() instanceof InputDialog);
        // Cancel leaves input null, and OK then hands the typed text on.
        type("song", AlertDialog.BUTTON_NEGATIVE);
        assertNull(JNILib.input);
        type("song", AlertDialog.BUTTON_POSITIVE);
        assertEquals("song", JNILib.input);
        // Message 104 is expected to open an InputDialog3.
        send(104);
        assertTrue(dialog() instanceof InputDialog3);
        type("singer", AlertDialog.BUTTON_POSITIVE);
        assertEquals("singer", JNILib.input);
    }

    // handwriting starts on 1102

    @Test
    public void handwritingStarts() throws Exception {
        agree(PERMS);
        send(1102);
        // The next line releases the recognizer, so the instance held by getInterface does not
        // carry into other tests.
        assertNotNull(field(activity, "mIme"));
        ((com.sohu.handerwriting.engine.HWIMEInterface) field(activity, "mIme")).release();
    }
}
