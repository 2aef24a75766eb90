/*
 * Exercises IntegrityChecker under Robolectric. Each test arranges fake package, build,
 * connectivity or proxy state and builds a config with every FLAGS key off except the pairs it
 * passes. It then constructs the checker through run and compares the shown dialogs, as
 * title|message strings in order, with an expected list. run clears the dialogs after reading
 * them, so one test may run the checker several times. clearProxy undoes the proxy property after
 * each test.
 */
package cynolin.vpndns.ultra.max.miguel.core.core.core.checks;

import static cynolin.vpndns.ultra.max.miguel.core.core.core.checks.IntegrityChecker.decodeString;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IntegrityCheckerTest {
    /**
     * Thirteen numbers whose decoded keys config sets false before it applies the caller's pairs.
     */
    private static final int[] FLAGS = {147, 338, 394, 438, 478, 522, 566, 612, 656, 700, 744, 788, 896};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    private PackageInfo packageInfo;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This is the package manager's own mutable record, so changes to versionName, versionCode
        // and signatures made here are what the checker sees on its next lookup.
        packageInfo = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
    }

    @After
    public void clearProxy() {
        // System properties last for the whole JVM, so a proxy host set by one test would leak
        // into the next.
        System.clearProperty("http.proxyHost");
    }

    // Every flag off, then the given keys set.
    private static JSONObject config(Object... keysAndValues) throws Exception {
        JSONObject json = new JSONObject();
        for (int flag : FLAGS) json.put(decodeString(flag), false);
        // Arguments alternate number and value, and a pair for a FLAGS number overrides its false.
        // For example, config(438, true) yields thirteen keys with one of them true. An odd
        // argument count throws.
        for (int i = 0; i < keysAndValues.length; i += 2)
            json.put(decodeString((Integer) keysAndValues[i]), keysAndValues[i + 1]);
        return json;
    }

    // Runs the checker and returns each shown dialog as "title|message", clearing them for the next run.
    private List<String> run(JSONObject config) {
        new IntegrityChecker(activity, config.toString());
        List<String> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            ShadowAlertDialog alert = shadowOf((AlertDialog) dialog);
            shown.add(alert.getTitle() + "|" + alert.getMessage());
        }
        // Without this reset, a second run in the same test would see the first run's dialogs
        // again.
        ShadowDialog.reset();
        return shown;
    }

    private static List<String> reports(int... messages) {
        List<String> expected = new ArrayList<>();
        // Every entry uses the title decoded from 136; reports() with no arguments is the empty
        // list, meaning no dialog is expected.
        for (int message : messages) expected.add(decodeString(136) + "|" + decodeString(message));
        return expected;
    }

    private JSONObject identity(String label, String packageName, String versionName, int versionCode) throws Exception {
        // Only 147 is in FLAGS; the other four numbers carry the expected label, package name,
        // version name and version code.
        return config(147, true, 182, label, 224, packageName, 264, versionName, 305, versionCode);
    }

    @Test
    public void identityReportsEachMismatch() throws Exception {
        packageInfo.versionName = "1.0";
        packageInfo.versionCode = 3;
        String label = activity.getPackageManager().getApplicationLabel(activity.getApplicationInfo()).toString();
        // Values equal to the real package give no dialog, while four mismatches give four dialogs
        // in this fixed order.
        assertEquals(reports(), run(identity(label, activity.getPackageName(), "1.0", 3)));
        assertEquals(reports(200, 242, 282, 322), run(identity("Other", "other.app", "2.0", 4)));
    }

    @Test
    public void nullVersionNameIsReportedAndLaterChecksStillRun() throws Exception {
        packageInfo.versionName = null;
        ShadowBuild.setTags("test-keys");
        JSONObject config = identity("", "", "1.0", 0).put(decodeString(744), true);
        // A null versionName still yields the 282 message, and the 772 message from a later check
        // follows, so the run does not stop there.
        assertEquals(reports(200, 242, 282, 772), run(config));
    }

    @Test
    public void signatureHashMustMatchConfig() throws Exception {
        // The test expects this digest to match a certificate built from hex 010203 and not one
        // built from 0102.
        JSONObject config = config(338, true, 352, "039058c6f2c0cb492c533b0a4d14ef77cc0f78abccced5287d84a1a2011cfb81");
        // With the package's default signatures left unchanged, the digest differs, so one dialog
        // is expected.
        assertEquals(reports(378), run(config));
        packageInfo.signatures = new Signature[]{new Signature("010203")};
        assertEquals(reports(), run(config));
        packageInfo.signatures = new Signature[]{new Signature("0102")};
        assertEquals(reports(378), run(config));
    }

    @Test
    public void debuggableAppIsReported() throws Exception {
        // The flag is cleared explicitly so that the first run does not depend on Robolectric's
        // default flags.
        activity.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals(reports(), run(config(438, true)));
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals(reports(464), run(config(438, true)));
    }

    @Test
    public void emulatorBuildIsReported() throws Exception {
        assertEquals(reports(), run(config(478, true)));
        // A fingerprint starting with generic is one that isRunningOnEmulator accepts.
        ShadowBuild.setFingerprint("generic/sdk_gphone64_arm64/emu64a:15/user/release-keys");
        assertEquals(reports(506), run(config(478, true)));
    }

    @Test
    public void hookFrameworkIsReported() throws Exception {
        // The XposedBridge class in the test sources is always loadable, so this report appears
        // without any setup.
        assertEquals(reports(550), run(config(522, true)));
    }

    @Test
    public void onlyThePlayStoreIsATrustedInstaller() throws Exception {
        assertEquals(reports(596), run(config(566, true)));
        // The report stops only once the installer is set to the Play Store package name.
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");
        assertEquals(reports(), run(config(566, true)));
    }

    @Test
    public void activeVpnIsReportedWithItsOwnTitle() throws Exception {
        assertEquals(reports(), run(config(656, true)));
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        // Giving the active network the VPN transport makes the check fire, and its dialog uses
        // title 682 instead of 136.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        assertEquals(Collections.singletonList(decodeString(682) + "|" + decodeString(685)), run(config(656, true)));
    }

    @Test
    public void configuredProxyIsReportedWithItsOwnTitle() throws Exception {
        // An empty host is treated as no proxy, so only the second run reports.
        System.setProperty("http.proxyHost", "");
        assertEquals(reports(), run(config(700, true)));
        System.setProperty("http.proxyHost", "localhost");
        assertEquals(Collections.singletonList(decodeString(725) + "|" + decodeString(728)), run(config(700, true)));
    }

    @Test
    public void testKeysBuildIsReported() throws Exception {
        ShadowBuild.setTags("release-keys");
        assertEquals(reports(), run(config(744, true)));
        ShadowBuild.setTags("test-keys");
        assertEquals(reports(772), run(config(744, true)));
    }

    @Test
    public void onlyTheFirstExistingFileIsReported() throws Exception {
        String first = folder.newFile().getPath();
        String missing = new File(folder.getRoot(), "missing").getPath();
        // The missing path comes first, so the expected report names the second entry and not the
        // third file, which also exists.
        JSONArray paths = new JSONArray(Arrays.asList(missing, first, folder.newFile().getPath()));
        List<String> shown = run(config(788, true, 804, paths));
        assertEquals(Collections.singletonList(decodeString(136) + "|" + decodeString(866) + first), shown);
        assertEquals(reports(), run(config(788, true, 804, new JSONArray())));
    }

    @Test
    public void onlyTheFirstInstalledPackageIsReported() throws Exception {
        for (String name : new String[]{"com.example.one", "com.example.two"}) {
            PackageInfo installed = new PackageInfo();
            installed.packageName = name;
            shadowOf(activity.getPackageManager()).installPackage(installed);
        }
        // com.example.none is not installed, so the first match in list order is com.example.one,
        // and only it is reported.
        JSONArray packages = new JSONArray(Arrays.asList("com.example.none", "com.example.one", "com.example.two"));
        List<String> shown = run(config(896, true, 912, packages));
        assertEquals(Collections.singletonList(decodeString(136) + "|" + decodeString(977) + "com.example.one"), shown);
        assertEquals(reports(), run(config(896, true, 912, new JSONArray())));
    }

    @Test
    public void flagsThatAreOffReportNothing() throws Exception {
        ShadowBuild.setTags("test-keys");
        System.setProperty("http.proxyHost", "localhost");
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Only 804 is set, to a list holding one existing file, and every FLAGS key stays false,
        // so none of the conditions arranged above may report.
        JSONObject config = config(804, new JSONArray(Collections.singletonList(folder.newFile().getPath())));
        assertEquals(reports(), run(config));
    }
}
