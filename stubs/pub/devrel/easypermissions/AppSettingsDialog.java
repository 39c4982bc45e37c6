// Stand-in for the app's changed copy of EasyPermissions, which no registry serves: the dialog that
// sends a user who refused for good to this app's system settings.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.db.policylib.PermissionPolicy;
import com.db.policylib.Policy;

import java.util.List;

public class AppSettingsDialog {
    private final Activity activity;

    private AppSettingsDialog(Activity activity) {
        this.activity = activity;
    }

    public static class Builder {
        private final Activity activity;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public AppSettingsDialog build() {
            return new AppSettingsDialog(activity);
        }
    }

    // 去设置 opens the settings for result requestCode; 取消 hands requestCode to click.
    public void show(int requestCode, List<PermissionPolicy> list, Policy.PolicyClick click) {
        rows(activity, "权限设置", list)
                .setPositiveButton("去设置", (dialog, which) -> activity.startActivityForResult(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null)), requestCode))
                .setNegativeButton("取消", (dialog, which) -> click.policyCancelClick(requestCode))
                .show();
    }

    // The rows of both permission dialogs: each entry's icon, title and description.
    static AlertDialog.Builder rows(Activity activity, String title, List<PermissionPolicy> list) {
        LinearLayout rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        for (PermissionPolicy policy : list) {
            TextView row = new TextView(activity);
            row.setText(policy.getTitle() + "\n" + policy.getDes());
            row.setCompoundDrawablesWithIntrinsicBounds(policy.getIcon(), 0, 0, 0);
            rows.addView(row);
        }
        return new AlertDialog.Builder(activity).setTitle(title).setView(rows).setCancelable(false);
    }
}
