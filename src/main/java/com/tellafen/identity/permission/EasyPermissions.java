/*
 * Checks and requests runtime permissions and turns the answer into callbacks. requestPermissions
 * calls onRequestPermissionsResult itself with all-granted results when nothing is missing;
 * otherwise it asks the system. The host must then pass the system's answer to
 * onRequestPermissionsResult, which splits the permissions into granted and denied and calls each
 * PermissionCallbacks receiver. Only when none was denied does it run the receiver's no-argument
 * methods annotated with AfterPermissionGranted for that request code.
 */
package com.tellafen.identity.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions: asks for the missing ones, and routes the answer to the PermissionCallbacks and to the
 * methods annotated with {@link AfterPermissionGranted} for the request code.
 */
public class EasyPermissions {

    public interface PermissionCallbacks {
        void onPermissionsGranted(int requestCode, @NonNull List<String> perms);

        void onPermissionsDenied(int requestCode, @NonNull List<String> perms);
    }

    public static boolean hasPermissions(Context context, String... perms) {
        // Before Android 6, permissions are granted at install time, so every check passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String perm : perms) {
            if (context.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Asks for the permissions (the rationale is what the page shows when they were refused before). */
    public static void requestPermissions(Activity host, String rationale, int requestCode, String... perms) {
        if (hasPermissions(host, perms)) {
            // A new int array is all zeros, and PERMISSION_GRANTED is 0, so each permission is
            // reported as granted without showing a system dialog.
            int[] granted = new int[perms.length];
            onRequestPermissionsResult(requestCode, perms, granted, host);
            return;
        }
        // The system's answer reaches the activity's own onRequestPermissionsResult, which has to
        // forward it here.
        host.requestPermissions(perms, requestCode);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                                  Object... receivers) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        // Results are read at the same index as the permissions. For example, {CAMERA, STORAGE}
        // with {0, -1} gives granted [CAMERA] and denied [STORAGE].
        for (int i = 0; i < permissions.length; i++) {
            (grantResults[i] == PackageManager.PERMISSION_GRANTED ? granted : denied).add(permissions[i]);
        }
        for (Object receiver : receivers) {
            if (receiver instanceof PermissionCallbacks) {
                // A mixed answer fires both callbacks for one request, with the granted one first.
                if (!granted.isEmpty()) {
                    ((PermissionCallbacks) receiver).onPermissionsGranted(requestCode, granted);
                }
                if (!denied.isEmpty()) {
                    ((PermissionCallbacks) receiver).onPermissionsDenied(requestCode, denied);
                }
            }
            // Annotated methods run for every receiver, whether or not it implements the
            // callbacks, but only when nothing was denied; an empty permission list counts as
            // fully granted.
            if (denied.isEmpty()) {
                runAnnotatedMethods(receiver, requestCode);
            }
        }
    }

    /** True when a permission was refused with "don't ask again": the app can no longer ask for it. */
    public static boolean somePermissionPermanentlyDenied(Activity host, List<String> perms) {
        for (String perm : perms) {
            // A permission that is not granted and has no rationale to show counts as refused for
            // good, which makes AppSettingsDialog the only way on.
            if (host.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED
                    && !host.shouldShowRequestPermissionRationale(perm)) {
                return true;
            }
        }
        return false;
    }

    private static void runAnnotatedMethods(Object receiver, int requestCode) {
        // Walks up to Object but not into it, so annotated methods declared in superclasses run
        // too; setAccessible lets private ones be called.
        for (Class<?> c = receiver.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                AfterPermissionGranted ann = method.getAnnotation(AfterPermissionGranted.class);
                // Annotated methods that take parameters are skipped.
                if (ann != null && ann.value() == requestCode && method.getParameterTypes().length == 0) {
                    try {
                        method.setAccessible(true);
                        method.invoke(receiver);
                    } catch (Exception e) {
                        // Any failure, including an exception thrown by the method itself,
                        // surfaces as a RuntimeException that names the method.
                        throw new RuntimeException("Cannot run " + method.getName(), e);
                    }
                }
            }
        }
    }
}
