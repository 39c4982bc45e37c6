/*
 * Hosts a native OpenGL karaoke interface and gates it behind consent and permissions. On Lollipop
 * and later, onCreate shows a policy-agreement dialog. Accepting it leads to a storage and camera
 * permission flow, and only when both are held does addMainView build the GL2JNIView and pass
 * assets, version string and language to JNILib. On older releases the view is built at once. The
 * native side then drives the activity by posting messages to the handler, and QR scan results
 * return to it through onActivityResult. The two static text methods draw strings into reusable
 * bitmaps and hand them to JNILib.showFontSystem.
 */
package com.player.justlink.karaok;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetricsInt;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.db.policylib.PermissionPolicy;
import com.db.policylib.Policy;
import com.player.boxplayer.karaok.JNILib;
import com.sohu.handerwriting.engine.HWIMEInterface;
import com.zbar.lib.CaptureActivity;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public  class  MainActivity  extends Activity implements Policy.RuleListener, EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks,Policy.PolicyClick,View.OnClickListener {
    /**
     * Assigned only by handWrite; nothing shown here reads it afterwards.
     */
    private HWIMEInterface mIme;

    /**
     * Handed to JNILib.setGlobalVersion when the main view is built.
     */
    private String UInumber="ZX_V20250226|";
    private final String TAG = "jlink";

    /**
     * Tags the CaptureActivity launch so onActivityResult can pick out the scanned QR result.
     */
    private static final int REQUEST_CODE = 100;
    private static final int RC_STORAGE_CAMERA_PERM = 125;

    /**
     * Kept so that a repeated input request dismisses the dialog already showing before opening a
     * new one.
     */
    private InputDialog dialog2;

    /**
     * The set that getPermission checks; addMainView runs only when every entry is granted.
     */
    private static final String[] STORAGE_AND_CAMERA = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    private GL2JNIView mGlView = null;   //OpenGL View
    /**
     * Null until showBeforePolicyDialog runs; it then holds explanation entries only for
     * permissions still missing, and these are shown by the request and settings dialogs.
     */
    private List<PermissionPolicy> list;

    Bitmap bitmap;
    private ImageView coverImageView;
    /**
     * Static and created lazily at 1280x64, then reused and erased on every call; each text method
     * has its own bitmap, so one never overwrites the other's pixels.
     */
    private static Bitmap rawBitmap1 = null;
    private static Bitmap rawBitmap2 = null;

    /**
     * Full text for the first-run dialog in initRule; policy_text2 is the shorter text used when
     * the native side asks to show the policy again.
     */
    private String policy_text1 = "\u6b22\u8fce\u4f7f\u7528\u70b9\u6b4c\u53f0\uff01\u6211\u4eec\u5c06\u901a\u8fc7\u300a\u7528\u6237\u534f\u8bae\u300b\u548c\u300a\u9690\u79c1\u653f\u7b56\u300b\u5e2e\u52a9\u60a8\u4e86\u89e3\u6211\u4eec\u6536\u96c6\u3001\u4f7f\u7528\u3001\u5b58\u50a8\u548c\u5171\u4eab\u4e2a\u4eba\u4fe1\u606f\u7684\u60c5\u51b5\uff0c\u4ee5\u53ca\u60a8\u6240\u4eab\u6709\u7684\u76f8\u5173\u6743\u5229\u3002\n\u2022 \u4e3a\u4e86\u5411\u60a8\u63d0\u4f9b\u8bbe\u5907\u8fde\u63a5\u3001\u6570\u636e\u94fe\u63a5\u7f13\u5b58\u670d\u52a1\uff0c\u6211\u4eec\u9700\u8981\u4f7f\u7528\u60a8\u7684\u4e00\u4e9b\u5b58\u50a8\u3001\u76f8\u673a\u3001\u7f51\u7edc\u6743\u9650\u53ca\u4fe1\u606f\u3002\u60a8\u53ef\u4ee5\u901a\u8fc7\u9605\u8bfb\u5b8c\u6574\u7248\u7528\u6237\u9690\u79c1\u653f\u7b56\uff0c\u4e86\u89e3\u4e2a\u4eba\u4fe1\u606f\u7c7b\u578b\u4e0e\u7528\u9014\u7684\u5bf9\u5e94\u5173\u7cfb\u7b49\u66f4\u52a0\u8be6\u5c3d\u7684\u4e2a\u4eba\u4fe1\u606f\u5904\u7406\u89c4\u5219\u3002\n\u5982\u60a8\u540c\u610f\uff0c\u8bf7\u70b9\u51fb\u201c\u540c\u610f\u201d\u5f00\u59cb\u63a5\u53d7\u6211\u4eec\u7684\u670d\u52a1\u3002";
    private String policy_text2 = "\u6b22\u8fce\u4f7f\u7528\u70b9\u6b4c\u53f0\uff01\u300a\u7528\u6237\u534f\u8bae\u300b\u548c\u300a\u9690\u79c1\u653f\u7b56\u300b\u5e2e\u52a9\u60a8\u4e86\u89e3\u6211\u4eec\u6536\u96c6\u3001\u4f7f\u7528\u3001\u5b58\u50a8\u548c\u5171\u4eab\u4e2a\u4eba\u4fe1\u606f\u7684\u60c5\u51b5\uff0c\u4ee5\u53ca\u60a8\u6240\u4eab\u6709\u7684\u76f8\u5173\u6743\u5229\u3002";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Log.i(TAG, "onCreate");

        coverImageView = findViewById(R.id.policy_cover);
        // On this branch mGlView stays null until the user consents and grants permissions, which
        // is why onResume and onPause check it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            initRule();
            printDisplay();
        } else {
            addMainView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.i(TAG, "onResume");

        // setLanguage runs again on each resume, so a locale change made while paused reaches the
        // native library.
        if (mGlView != null) {
            setLanguage();
            mGlView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.i(TAG, "onPause");

        if (mGlView != null) {
            mGlView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.i(TAG, "onDestroy");
    }

    /**
     * Reached from three paths: onCreate below Lollipop, showBeforePolicyDialog when nothing is
     * missing, and getPermission once both permissions are held.
     */
    private void addMainView() {
        //Tell gl lib read apk/assets
        JNILib.toAssetManager(getAssets());
        mGlView = new GL2JNIView(this);
        mGlView.setZOrderMediaOverlay(true);
        // The native side reports events through this handler, so it must be set before the view
        // starts rendering.
        mGlView.setHandler(handler);

        FrameLayout fl = findViewById(R.id.fl);
        fl.addView(mGlView);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        mGlView.setLayoutParams(lp);
        JNILib.setGlobalVersion(UInumber);
        setLanguage();
        // The cover image hides the empty frame until the GL view is in place.
        coverImageView.setVisibility(View.INVISIBLE);
    }

    private void setLanguage() {

        String country;
        String language;
        Locale locale = getResources().getConfiguration().locale;
        language = locale.getLanguage();
        country = locale.getCountry();
        Log.i(TAG, "===============getLanguage()==================" + language);
        Log.i(TAG, "===============getCountry()==================" + country);

        // Maps the locale to a native language index, for example zh_CN gives 0, zh_TW gives 1 and
        // en_US gives 2.
        if (language.endsWith("zh")) {
            if (country.endsWith("CN")) {
                JNILib.setGlobalLanguage(0);
            } else {
                JNILib.setGlobalLanguage(1);
            }
        } else {
            JNILib.setGlobalLanguage(2);
        }

    }

    /**
     * Scans interfaces in enumeration order and returns the first address that is neither loopback
     * nor link-local. That may be IPv4 or IPv6, and the method returns null when none is found or
     * a SocketException occurs.
     */
    public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("IpAddress", ex.toString());
        }
        return null;

    }

    /**
     * Only logs the screen size and density; nothing else uses these values.
     */
    private void printDisplay() {
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        float density = dm.density;
        float densitydp = dm.densityDpi;
        Log.v(TAG, "width = " + width);
        Log.v(TAG, "height = " + height);
        Log.v(TAG, "density = " + density);
        Log.v(TAG, "densitydp = " + densitydp);
    }

    /**
     * The back key is forwarded to the native layer. super is never called and false is returned
     * for every key, so the event is reported as not handled.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                JNILib.keyBack();
                break;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // The scanner puts the decoded text in the "qrCodeString" extra; a cancelled scan
                // is ignored.
                JNILib.qrSet(data.getExtras().getString("qrCodeString"));
            }
        } else if (requestCode == RC_STORAGE_CAMERA_PERM) {
            // Coming back from the app-settings screen, permissions are checked again and the main
            // view is built if they are now granted.
            getPermission();
        }

    }

    // mode 0: draw as is; mode 1: cut the text and append "..." until it fits;
    // mode 2: shrink the font size until the text fits
    public static void showFontSystemJava1(String text, int fontSize, int color, int width, int mode) {
        // Worked example for mode 1: with "Hello" (length 5) too wide, the first pass gives
        // "Hel..." and the next gives "He...". Once length-1-point_num reaches 0 the text becomes
        // empty. In mode 2 the size drops by one per pass until the text fits or reaches 0.
        Paint paint;
        int show_text_width;
        int length = text.length();
        int fontSize_flag = fontSize;
        if (rawBitmap1 == null)
            rawBitmap1 = Bitmap.createBitmap(1280, 64, Bitmap.Config.ARGB_8888);
        // Clears the bitmap to transparent so text from the previous call doesn't show through.
        rawBitmap1.eraseColor(0);
        Canvas canvas = new Canvas(rawBitmap1);
        paint = new Paint();
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setTextAlign(Align.LEFT);

        if (mode != 0) {
            int point_num = 0;
            String text_flag = text;
            while (true) {
                paint.setTextSize(fontSize_flag);
                show_text_width = (int) paint.measureText(text_flag);
                if (show_text_width > width) {
                    if (mode == 1) {
                        point_num++;
                        if ((length - 1 - point_num) > 0)
                            text_flag = text.substring(0, length - 1 - point_num) + "...";
                        else {
                            text_flag = "";
                            break;
                        }
                    } else if (mode == 2) {
                        if (fontSize_flag > 0)
                            fontSize_flag--;
                        else
                            break;
                    }
                } else
                    break;
            }
            text = text_flag;
        } else {
            paint.setTextSize(fontSize);
            show_text_width = (int) paint.measureText(text);
        }
        // After mode 2 shrinks the size to 0, nothing is drawn or sent; in modes 0 and 1
        // fontSize_flag still equals fontSize.
        if (fontSize_flag > 0) {
            FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
            // The baseline is centred in a box of fontSize+16 using the original fontSize, not the
            // reduced one. With fontSize 32, top -30 and bottom 8 it gives (32+16-8+30)/2 = 35.
            canvas.drawText(text, 0, (fontSize + 8 + 8 - fontMetricsInt.bottom - fontMetricsInt.top) / 2, paint);
            JNILib.showFontSystem(rawBitmap1, show_text_width);
        }
    }

    /**
     * Draws the text starting at x = position, with no fitting.
     */
    public static void showFontSystemJava2(String text, int fontSize, int color, int width, int position) {
        Paint paint;
        int show_text_width;
        if (rawBitmap2 == null)
            rawBitmap2 = Bitmap.createBitmap(1280, 64, Bitmap.Config.ARGB_8888);
        rawBitmap2.eraseColor(0);
        Canvas canvas = new Canvas(rawBitmap2);
        paint = new Paint();
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setTextAlign(Align.LEFT);
        paint.setTextSize(fontSize);
        show_text_width = (int) paint.measureText(text);

        FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
        canvas.drawText(text, position, (fontSize + 8 + 8 - fontMetricsInt.bottom - fontMetricsInt.top) / 2, paint);

        // The reported width is capped at width. For example, text 300 wide at position 50 with
        // width 320 gives 350 > 320, so 320 is sent.
        if ((show_text_width + position) > width) {
            JNILib.showFontSystem(rawBitmap2, width);
        } else
            JNILib.showFontSystem(rawBitmap2, show_text_width + position);
    }

    private void initRule() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The dialog reports the user's choice through rule(boolean) and link clicks through
            // oneClick and twoClick.
            Policy.getInstance().showRuleDialog(this,"用户协议和隐私政策概要",policy_text1, R.color.link, this);
        }
    }

    private void showRule() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Policy.getInstance().showRuleDialog1(this, "用户协议和隐私政策概要", policy_text2, R.color.link, this);
        }
    }

    @Override
    public void rule(boolean b) {
        // Declining the agreement closes the activity; accepting moves on to the permission
        // explanation.
        if (!b) {
            finish();
        } else {
            showBeforePolicyDialog();
        }
    }

    @Override
    public void oneClick() {
        // oneClick and twoClick open the same viewer; the privacyRule flag and the bundled asset
        // page tell the two documents apart.
        Intent intent = new Intent(this, RuleActivity.class);
        intent.putExtra("privacyRule", false);
        intent.putExtra("url", "file:////android_asset/policy.html");
        startActivity(intent);
    }

    @Override
    public void twoClick() {
        Intent intent = new Intent(this, RuleActivity.class);
        intent.putExtra("privacyRule", true);
        intent.putExtra("url", "file:////android_asset/privacy.html");
        startActivity(intent);

    }

    @Override
    public void onClick(View v) {

    }

    private void showBeforePolicyDialog() {
        list = new ArrayList<>();
        PermissionPolicy policy = new PermissionPolicy();
        policy.setPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        policy.setTitle("存储权限");
        policy.setDes("点歌界面配置需求");
        policy.setIcon(R.mipmap.icon_storage);
        policy.setRequest(true);
        // Each explanation entry is added only if its permission is still missing, so an empty
        // list means the main view can be built at once.
        if (!Policy.getInstance().hasPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            list.add(policy);
        }
        PermissionPolicy policy1 = new PermissionPolicy();
        policy1.setPermission(Manifest.permission.CAMERA);
        policy1.setTitle("拍照权限");
        policy1.setDes("需要扫码连接点歌");
        policy1.setIcon(R.mipmap.icon_camera_permission);
        policy1.setRequest(true);
        if (!Policy.getInstance().hasPermission(MainActivity.this, Manifest.permission.CAMERA)) {
            list.add(policy1);
        }
        if (list.size() == 0) {
            addMainView();
        } else {
            getPermission();
        }
    }

    // 判断CAMERA、WRITE_EXTERNAL_STORAGE权限是否已经授权通过，如果已经授权，执行回到以下方法，
    // 否则弹出dialog等待用户权限确认
    @AfterPermissionGranted(RC_STORAGE_CAMERA_PERM)
    public void getPermission() {
        // EasyPermissions calls this method again through the annotation once all requested
        // permissions are granted, which is how addMainView runs after a successful request.
        if (EasyPermissions.hasPermissions(this, STORAGE_AND_CAMERA)) {
            addMainView();
        } else {
            EasyPermissions.requestPermissions(this, "权限", RC_STORAGE_CAMERA_PERM, list, STORAGE_AND_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this request code is forwarded, so the EasyPermissions callbacks fire just for the
        // storage and camera request.
        if (requestCode == RC_STORAGE_CAMERA_PERM) {
            EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        }
    }

    @Override
    public void policyCancelClick(int i) {
        Log.d(TAG, "policyCancelClick");
        showToast("必要的授权权限被禁止，无法正常使用");
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        Log.d(TAG, "onPermissionsGranted");
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d(TAG, "onPermissionsDenied");
        // After a permanent denial the user is sent to the system settings, and on return
        // onActivityResult checks again. Otherwise the request is repeated at once, so the user is
        // asked until they grant or permanently deny.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show(requestCode, list, this);
        } else {
            getPermission();
        }
    }

    @Override
    public void onRationaleAccepted(int requestCode) {
        Log.d(TAG, "onRationaleAccepted");
    }

    @Override
    public void onRationaleDenied(int requestCode) {
        Log.d(TAG, "onRationaleDenied");
        showToast("必要的权限被禁止，无法正常使用");
    }

    private void showToast(String string) {
        Toast.makeText(this, string, Toast.LENGTH_SHORT).show();
    }

    /**
     * Created on the main thread during field setup, so it handles on the main looper the messages
     * the GL view posts.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Starts the QR scanner; its result comes back through onActivityResult under
                // REQUEST_CODE.
                case 9994:
                    Log.i(TAG, "JLINK_START_SCAN");
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, CaptureActivity.class);
                    startActivityForResult(intent, REQUEST_CODE);

                    break;
                case 1102:
                    Log.i(TAG, "JLINK_HANDWRITE");
                    handWrite();

                    break;
                case 9995:
                    Log.i(TAG, "JLINK_CREAT_CODE");

                    break;
                case 9999:
                    Log.i(TAG, "JLINK_LAUCHER_BACK");
                    // The native side can close the activity directly through this message.
                    finish();

                    break;
                case 104:
                    Log.v(TAG, "handleMessage JLINK_DIALOG_INPUT");
                    new InputDialog3(MainActivity.this,"Enter:").show();
                    break;
                case 102:
                    Log.v(TAG, "handleMessage JLINK_DIALOG_INPUT");
                    // Only one dialog of this kind is tracked at a time: an existing one is
                    // dismissed and replaced by a fresh one.
                    if (dialog2 == null) {
                        dialog2 = new InputDialog(MainActivity.this, "Enter:");
                        dialog2.show();
                    }else{
                        dialog2.dismiss();
                        dialog2 = new InputDialog(MainActivity.this,"Enter:");
                        dialog2.show();
                    }
                    break;
                case 103:
                    Log.v(TAG, "handleMessage JLINK_DIALOG_INPUT");
                    new InputDialog(MainActivity.this, "Enter:").show();
                    break;
                // Shows the shorter policy dialog; its callbacks lead to the same rule, oneClick
                // and twoClick handlers.
                case 9000:
                   showRule();
                    break;
                default:
                    Log.i(TAG, "msg.what = " + msg.what);
                    break;
            }

        }
    };

    protected void handWrite() {
        // Only fetches the handwriting engine interface and stores it in mIme.
        mIme = HWIMEInterface.getInterface();
    }
}
