// Stand-in for the policy-dialog library com.db.policylib, which no registry serves: the consent
// dialogs, whose 《用户协议》 and 《隐私政策》 are links, and a permission check.
package com.db.policylib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

public class Policy {
    private static final Policy INSTANCE = new Policy();

    public interface RuleListener {
        void rule(boolean agree);

        void oneClick();

        void twoClick();
    }

    public interface PolicyClick {
        void policyCancelClick(int requestCode);
    }

    public static Policy getInstance() {
        return INSTANCE;
    }

    public boolean hasPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    // 同意 calls rule(true), 不同意 rule(false).
    public void showRuleDialog(Activity activity, String title, String text, int linkColor, RuleListener listener) {
        show(ruleDialog(activity, title, text, linkColor, listener)
                .setPositiveButton("同意", (dialog, which) -> listener.rule(true))
                .setNegativeButton("不同意", (dialog, which) -> listener.rule(false)));
    }

    // The summary again, whose one button only closes it.
    public void showRuleDialog1(Activity activity, String title, String text, int linkColor, RuleListener listener) {
        show(ruleDialog(activity, title, text, linkColor, listener).setPositiveButton("我知道了", null));
    }

    private AlertDialog.Builder ruleDialog(Activity activity, String title, String text, int linkColor, RuleListener listener) {
        SpannableString message = new SpannableString(text);
        int color = activity.getColor(linkColor);
        link(message, "《用户协议》", color, listener::oneClick);
        link(message, "《隐私政策》", color, listener::twoClick);
        return new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false);
    }

    private void show(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.show();
        ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void link(SpannableString message, String word, int color, Runnable click) {
        for (int i = message.toString().indexOf(word); i >= 0; i = message.toString().indexOf(word, i + 1)) {
            message.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    click.run();
                }

                @Override
                public void updateDrawState(TextPaint paint) {
                    paint.setColor(color);
                }
            }, i, i + word.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
