/*
 * Answers yes-or-no questions about the app's own package and the device it runs on, and computes
 * one certificate digest. The answers come from the Context's package and connectivity services,
 * Build fields, Debug, system properties and the filesystem. The methods are static, share no
 * state and need no call order. hasRootAccess builds on fileExists, and the others read their
 * source directly. getSignatureHash, hasHookFramework and isPackageInstalled catch exceptions and
 * turn them into null or false.
 */
package cynolin.vpndns.ultra.max.miguel.core.core.core.checks;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Debug;

import java.io.File;
import java.security.MessageDigest;

public class SecurityChecks {
    // SHA-256 of the app's first signing certificate as lowercase hex, or null when it can't be had.
    public static String getSignatureHash(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Only the first entry of signatures is hashed. A null or empty array throws here and,
            // like an unknown package or a missing algorithm, ends in the null return.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(packageInfo.signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            // %02x gives two lowercase hex digits per byte with the sign dropped, so a byte of -1
            // becomes ff and the 32-byte digest becomes 64 characters.
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    // An su binary at one of the usual Android locations.
    public static boolean hasRootAccess() {
        // Only existence is tested, not whether the file can run, and the first hit returns at
        // once.
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/su/bin/su",
                "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/system/sd/xbin/su"};
        for (String path : paths)
            if (fileExists(path)) return true;
        return false;
    }

    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isRunningOnEmulator() {
        // One match is enough and every test is case-sensitive; for example a fingerprint of
        // generic/sdk_gphone64_arm64/... matches on the first clause alone.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("SDK built for")
                || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu")
                || Build.PRODUCT.contains("sdk");
    }

    // Xposed's bridge class can be loaded only when the framework is in the process.
    public static boolean hasHookFramework() {
        try {
            Class.forName("de.robv.android.xposed.XposedBridge");
            return true;
        } catch (ClassNotFoundException e) {
            // Only a missing class counts as absent; other loading errors are not caught here.
            return false;
        }
    }

    // Trusted means installed by the Play Store.
    public static boolean isInstalledFromTrustedSource(Context context) {
        // The literal is the receiver, so a null installer name gives false instead of throwing.
        return "com.android.vending".equals(
                context.getPackageManager().getInstallerPackageName(context.getPackageName()));
    }

    public static boolean isDebuggerConnected() {
        return Debug.isDebuggerConnected();
    }

    public static boolean isVpnActive(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = manager.getActiveNetwork();
        // No default network, or no capabilities for it, both end in false.
        NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    public static boolean isProxyConfigured() {
        // Only the JVM system property is read, and an empty value counts as no proxy.
        String host = System.getProperty("http.proxyHost");
        return host != null && !host.isEmpty();
    }

    public static boolean isSuspiciousBuild() {
        return Build.TAGS != null && Build.TAGS.contains("test-keys");
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
