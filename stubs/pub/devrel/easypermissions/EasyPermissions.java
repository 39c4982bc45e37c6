// Stand-in for the app's changed copy of EasyPermissions, which no registry serves: the permission
// request, with an explanation first, on the framework's own calls.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.db.policylib.PermissionPolicy;
import com.db.policylib.Policy;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class EasyPermissions {

    public interface PermissionCallbacks {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    public interface RationaleCallbacks {
        void onRationaleAccepted(int requestCode);

        void onRationaleDenied(int requestCode);
    }

    public static boolean hasPermissions(Context context, String... perms) {
        for (String perm : perms) {
            if (!Policy.getInstance().hasPermission(context, perm)) {
                return false;
            }
        }
        return true;
    }

    // The explanation shows one row per entry of list; an empty list asks the system at once.
    public static void requestPermissions(Activity host, String rationale, int requestCode, List<PermissionPolicy> list, String... perms) {
        if (hasPermissions(host, perms)) {
            onRequestPermissionsResult(requestCode, perms, new int[perms.length], host);
        } else if (list.isEmpty()) {
            host.requestPermissions(perms, requestCode);
        } else {
            // In this stub, a host that does not implement RationaleCallbacks makes this cast
            // throw ClassCastException. The public EasyPermissions calls the rationale callbacks
            // only when the host implements them.
            RationaleCallbacks callbacks = (RationaleCallbacks) host;
            AppSettingsDialog.rows(host, rationale, list)
                    .setPositiveButton("确定", (dialog, which) -> {
                        callbacks.onRationaleAccepted(requestCode);
                        host.requestPermissions(perms, requestCode);
                    })
                    .setNegativeButton("取消", (dialog, which) -> callbacks.onRationaleDenied(requestCode))
                    .show();
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, Object... receivers) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            (grantResults[i] == PackageManager.PERMISSION_GRANTED ? granted : denied).add(permissions[i]);
        }
        for (Object receiver : receivers) {
            if (receiver instanceof PermissionCallbacks) {
                if (!granted.isEmpty()) {
                    ((PermissionCallbacks) receiver).onPermissionsGranted(requestCode, granted);
                }
                if (!denied.isEmpty()) {
                    ((PermissionCallbacks) receiver).onPermissionsDenied(requestCode, denied);
                }
            }
            if (denied.isEmpty()) {
                runAnnotatedMethods(receiver, requestCode);
            }
        }
    }

    // True when one of perms is not granted and the system would show no rationale for it.
    public static boolean somePermissionPermanentlyDenied(Activity host, List<String> perms) {
        for (String perm : perms) {
            if (!hasPermissions(host, perm) && !host.shouldShowRequestPermissionRationale(perm)) {
                return true;
            }
        }
        return false;
    }

    private static void runAnnotatedMethods(Object receiver, int requestCode) {
        // Only methods declared on the receiver's own class are found here. The public
        // EasyPermissions also searches the receiver's superclasses for @AfterPermissionGranted
        // methods.
        for (Method method : receiver.getClass().getDeclaredMethods()) {
            AfterPermissionGranted after = method.getAnnotation(AfterPermissionGranted.class);
            if (after != null && after.value() == requestCode) {
                try {
                    method.setAccessible(true);
                    method.invoke(receiver);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }
}
