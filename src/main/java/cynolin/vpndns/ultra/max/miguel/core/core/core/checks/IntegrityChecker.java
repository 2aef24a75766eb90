/*
 * Runs a set of configurable app and device integrity checks once, when an IntegrityChecker is
 * constructed, and passes any problems it finds to ViolationReporter. The constructor parses a
 * JSON config. Its keys, like every report label and message, come from decodeString, a static
 * table that turns a numeric key into text by XOR-ing a stored byte array with that key. A boolean
 * in the JSON turns each check on or off. The identity and signature checks compare JSON values
 * with what PackageManager and SecurityChecks return, and the other checks call SecurityChecks
 * predicates. The checks run in a fixed order on the calling thread, and an exception ends the
 * run.
 */
package cynolin.vpndns.ultra.max.miguel.core.core.core.checks;

import android.content.Context;
import android.content.pm.PackageInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import cynolin.vpndns.ultra.max.miguel.core.core.core.reporting.ViolationReporter;

/**
 * There are no fields and no other instance methods, so an instance holds nothing after
 * construction. Creating one is what runs the checks, synchronously, before the constructor
 * returns.
 */
public class IntegrityChecker {
    // Runs each check enabled in the JSON config and reports every failed one.
    public IntegrityChecker(Context context, String integrityValidationProperties) {
        // Any failure in here stops every check that has not yet run, because the single catch
        // covers the whole sequence. That includes a missing or mistyped JSON field or an
        // exception from ViolationReporter. Checks that ran earlier have
        // already reported, so the order of the blocks decides which checks still happen after a
        // bad config entry.
        try {
            // This is fetched with flags 0 before any check runs. If the package lookup throws,
            // control goes straight to the catch and no check runs at all. Only versionName and
            // versionCode are read from it later.
            PackageInfo packageInfo =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Text that does not parse as a JSON object throws here, which also skips every check.
            JSONObject json = new JSONObject(integrityValidationProperties);

            // This is decoded once and shared as the first argument for most reports. The VPN and
            // proxy checks pass a different first argument.
            String defaultLabel = decodeString(136);
            // The four identity comparisons under this one gate are independent of each other, so
            // a single run can produce up to four reports from this block alone.
            if (json.getBoolean(decodeString(147))) {
                if (!context
                        .getPackageManager()
                        .getApplicationLabel(context.getApplicationInfo())
                        .equals(json.getString(decodeString(182))))
                    ViolationReporter.report(context, defaultLabel, decodeString(200));
                // A mismatch here is reported but does not stop the version comparisons that
                // follow.
                if (!context.getPackageName().equals(json.getString(decodeString(224))))
                    ViolationReporter.report(context, defaultLabel, decodeString(242));
                // The expected value is on the receiver side, so a null versionName is a mismatch.
                if (!json.getString(decodeString(264)).equals(packageInfo.versionName))
                    ViolationReporter.report(context, defaultLabel, decodeString(282));
                // The JSON value is compared as an int against the int versionCode field. For
                // example, a configured 12 matches versionCode 12 even when versionName differs,
                // because the two fields are checked separately.
                if (packageInfo.versionCode != json.getInt(decodeString(305)))
                    ViolationReporter.report(context, defaultLabel, decodeString(322));
            }
            // The hash from SecurityChecks is the argument to equals, so a null hash counts as a
            // mismatch and is reported rather than throwing.
            if (json.getBoolean(decodeString(338)))
                if (!json.getString(decodeString(352)).equals(SecurityChecks.getSignatureHash(context)))
                    ViolationReporter.report(context, defaultLabel, decodeString(378));
            // This check and the single-predicate checks after it share one shape. If the gate is
            // false, the SecurityChecks method is never called. If the gate is true, a report is
            // made only when the method returns true.
            if (json.getBoolean(decodeString(394)))
                if (SecurityChecks.hasRootAccess()) ViolationReporter.report(context, defaultLabel, decodeString(422));
            if (json.getBoolean(decodeString(438)))
                if (SecurityChecks.isDebuggable(context)) ViolationReporter.report(context, defaultLabel, decodeString(464));
            if (json.getBoolean(decodeString(478)))
                if (SecurityChecks.isRunningOnEmulator()) ViolationReporter.report(context, defaultLabel, decodeString(506));
            if (json.getBoolean(decodeString(522)))
                if (SecurityChecks.hasHookFramework()) ViolationReporter.report(context, defaultLabel, decodeString(550));
            // Unlike its neighbours, this condition is negated: the report is made when the
            // predicate returns false.
            if (json.getBoolean(decodeString(566)))
                if (!SecurityChecks.isInstalledFromTrustedSource(context)) ViolationReporter.report(context, defaultLabel, decodeString(596));
            if (json.getBoolean(decodeString(612)))
                if (SecurityChecks.isDebuggerConnected()) ViolationReporter.report(context, defaultLabel, decodeString(640));
            // The label and message for this report are decoded only when the report is actually
            // made, not ahead of time like defaultLabel.
            if (json.getBoolean(decodeString(656)))
                if (SecurityChecks.isVpnActive(context))
                    ViolationReporter.report(context, decodeString(682), decodeString(685));
            if (json.getBoolean(decodeString(700)))
                if (SecurityChecks.isProxyConfigured())
                    ViolationReporter.report(context, decodeString(725), decodeString(728));
            if (json.getBoolean(decodeString(744)))
                if (SecurityChecks.isSuspiciousBuild()) ViolationReporter.report(context, defaultLabel, decodeString(772));
            // The path list is read only when this gate is true. An empty array makes no call to
            // fileExists and produces no report.
            if (json.getBoolean(decodeString(788))) {
                JSONArray array = json.getJSONArray(decodeString(804));
                // The loop stops at the first listed path that exists, so this block gives at most
                // one report even if several paths exist. Paths after the match are never probed.
                for (int i = 0; i < array.length(); i++)
                    if (SecurityChecks.fileExists(array.getString(i))) {
                        // The matching path is appended to the message.
                        ViolationReporter.report(context, defaultLabel, decodeString(866) + array.getString(i));
                        break;
                    }
            }
            if (json.getBoolean(decodeString(896))) {
                JSONArray array = json.getJSONArray(decodeString(912));
                // Packages are probed in array order. Only the first installed one is reported,
                // and later entries are not looked up.
                for (int i = 0; i < array.length(); i++)
                    if (SecurityChecks.isPackageInstalled(context, array.getString(i))) {
                        ViolationReporter.report(context, defaultLabel, decodeString(977) + array.getString(i));
                        // The return leaves the constructor. Because this is the final block, it
                        // has the same effect as the break in the path loop above.
                        return;
                    }
            }
        } catch (Throwable e) {
            // The only handling is printing the stack trace. The constructor still completes
            // normally, so the caller has no signal that the run was cut short.
            e.printStackTrace();
        }
    }

    // Decodes the XOR-obfuscated string stored under the given key.
    public static String decodeString(int key) {
        // The try is needed because new String(bytes, "UTF-8") declares
        // UnsupportedEncodingException. Any exception inside a branch, including an index error
        // from a loop bound longer than its array, makes the method fall through to return null.
        try {
            // Branches are plain sequential ifs on exact key values. A key matching none of them
            // reaches the null return below. Within a branch, the key itself serves as the XOR
            // mask.
            if (key == 136) {
                // The loop bound below is 12, the same as this array's length. Every position is
                // decoded, and none is read past the end.
                byte[] bytes = {-55, -8, -29, -40, -6, -25, -4, -19, -21, -4, -25, -6};
                for (int i = 0; i < 12; i++) {
                    // bytes[i] is sign-extended to int and XOR-ed with the whole key, then the
                    // byte cast keeps only the low 8 bits. The effective mask is therefore key &
                    // 0xFF, which for 136 is 0x88, applied to every byte. Applying the same mask a
                    // second time would restore the stored bytes.
                    bytes[i] = (byte) (bytes[i] ^ key);
                }
                // The bytes are decoded as UTF-8, so the result has at most as many characters as
                // the array has bytes. A multi-byte sequence shortens it, and invalid sequences
                // become replacement characters rather than exceptions.
                return new String(bytes, "UTF-8");
            }
            if (key == 147) {
                byte[] bytes = {-16, -1, -4, -3, -10, -48, -5, -10, -16, -8, -47, -4, -4, -1, -10, -14, -3};
                for (int i = 0; i < 17; i++) {
                    bytes[i] = (byte) (bytes[i] ^ key);
                }
                return new String(bytes, "UTF-8");
            }
            if (key == 182) {
                byte[] bytes = {-8, -41, -37, -45};
                for (int i = 0; i < 4; i++) {
                    bytes[i] = (byte) (bytes[i] ^ key);
                }
                return new String(bytes, "UTF-8");
            }
            if (key == 200) {
                byte[] bytes = {-116, -83, -68, -83, -85, -68, -83, -84, -24, -119, -104, -125, -24, -123, -89, -84, -95, -82, -95, -83, -84, -24, -116, -87, -68, -87, -23};
                for (int i = 0; i < 27; i++) {
                    bytes[i] = (byte) (bytes[i] ^ key);
                }
                return new String(bytes, "UTF-8");
            }
            if (key == 224) {
                byte[] bytes = {-80, -127, -125, -117, -127, -121, -123};
                for (int i = 0; i < 7; i++) {
                    bytes[i] = (byte) (bytes[i] ^ key);
                }
                return new String(bytes, "UTF-8");
            }
            if (key == 242) {
                byte[] bytes = {-74, -105, -122, -105, -111, -122, -105, -106, -46, -77, -94, -71, -46, -65, -99, -106, -101, -108, -101, -105, -106, -46, -74, -109, -122, -109, -45};
                for (int i = 0; i < 27; i++) {
                    bytes[i] = (byte) (bytes[i] ^ key);
                }
                return new String(bytes, "UTF-8");
            }
            if (key == 264) {
                byte[] bytes = {94, 70, 105, 101, 109};
                for (int i = 0; i < 5; i++) {
                    // The key 264 does not fit in a byte. Only 264 & 0xFF = 8 survives the cast,
                    // so these five bytes are each XOR-ed with 8.
                    bytes[i] = (byte) (bytes[i] ^ key);
                }
                return new String(bytes, "UTF-8");
            }
            if (key == 282) {
                byte[] bytes = {94, 127, 110, 127, 121, 110, 127, 126, 58, 91, 74, 81, 58, 87, 117, 126, 115, 124, 115, 127, 126, 58, 94, 123, 110, 123, 59};
                for (int i = 0; i < 27; i++) {
                    bytes[i] = (byte) (bytes[i] ^ key);
                }
                return new String(bytes, "UTF-8");
            }
            if (key == 305) {
                byte[] bytes = {103, 114, 94, 85, 84};
                for (int i = 0; i < 5; i++) {
                    bytes[i] = (byte) (bytes[i] ^ key);
                }
                return new String(bytes, "UTF-8");
            }
            if (key == 322) {
                byte[] bytes = {6, 39, 54, 39, 33, 54, 39, 38, 98, 3, 18, 9, 98, 15, 45, 38, 43, 36, 43, 39, 38, 98, 6, 35, 54, 35, 99};
                for (int i = 0; i < 27; i++) {
                    bytes[i] = (byte) (bytes[i] ^ key);
                }
                return new String(bytes, "UTF-8");
            }
            if (key == 338) {
                byte[] bytes = {33, 59, 53, 60, 51, 38, 39, 32, 55, 17, 58, 55, 49, 57, 16, 61, 61, 62, 55, 51, 60};
                for (int i = 0; i < 21; i++) {
                    bytes[i] = (byte) (bytes[i] ^ key);
                }
                return new String(bytes, "UTF-8");
            }
            if (key == 352) {
                byte[] bytes = {19, 9, 7, 14, 1, 20, 21, 18, 5, 35, 8, 5, 3, 11, 51, 20, 18, 9, 14, 7};
                for (int i = 0; i < 20; i++) {
                    // For key 352 the effective mask is 352 - 256 = 96. Keys of 256 and above
                    // behave like their remainder modulo 256.
                    bytes[i] = (byte) (bytes[i] ^ key);
                }
                return new String(bytes, "UTF-8");
            }
            if (key == 378) {
                byte[] bytes = {62, 31, 14, 31, 25, 14, 31, 30, 90, 59, 42, 49, 90, 9, 19, 29, 20, 27, 14, 15, 8, 31, 90, 30, 21, 31, 9, 90, 20, 21, 14, 90, 23, 27, 14, 25, 18, 91};
                for (int i = 0; i < 38; i++) {
                    bytes[i] = (byte) (bytes[i] ^ key);
                }
                return new String(bytes, "UTF-8");
            }
            if (key == 394) {
                byte[] bytes = {-8, -27, -27, -2, -55, -30, -17, -23, -31, -56, -27, -27, -26, -17, -21, -28};
                for (int i = 0; i < 16; i++) {
                    bytes[i] = (byte) (bytes[i] ^ key);
                }
                return new String(bytes, "UTF-8");
            }
            if (key == 422) {
                byte[] bytes = {-30, -61, -46, -61, -59, -46, -61, -62, -122, -12, -23, -23, -14, -121};
                for (int i = 0; i < 14; i++) {
                    bytes[i] = (byte) (bytes[i] ^ key);
                }
                return new String(bytes, "UTF-8");
            }
            if (key == 438) {
                byte[] bytes = {-38, -61, -43, -35, -49, -26, -41, -62, -43, -34, -45, -60, -11, -34, -45, -43, -35, -12, -39, -39, -38, -45, -41, -40};
                for (int i = 0; i < 24; i++) {
                    bytes[i] = (byte) (bytes[i] ^ key);
                }
                return new String(bytes, "UTF-8");
            }
            if (key == 464) {
                byte[] bytes = {-108, -75, -92, -75, -77, -92, -75, -76, -16, -100, -91, -77, -69, -87, -16, -128, -79, -92, -77, -72, -75, -94, -15};
                for (int i = 0; i < 23; i++) {
                    bytes[i] = (byte) (bytes[i] ^ key);
                }
                return new String(bytes, "UTF-8");
            }
            if (key == 478) {
                byte[] bytes = {-90, -82, -79, -83, -69, -70, -99, -74, -69, -67, -75, -100, -79, -79, -78, -69, -65, -80};
                for (int i = 0; i < 18; i++) {
                    bytes[i] = (byte) (bytes[i] ^ key);
                }
                return new String(bytes, "UTF-8");
            }
            if (key == 506) {
                byte[] bytes = {-66, -97, -114, -97, -103, -114, -97, -98, -38, -94, -118, -107, -119, -97, -98, -37};
                for (int i = 0; i < 16; i++) {
                    bytes[i] = (byte) (bytes[i] ^ key);
                }
                return new String(bytes, "UTF-8");
            }
            if (key == 522) {
                byte[] bytes = {103, 107, 109, 99, 121, 97, 73, 98, 111, 105, 97, 72, 101, 101, 102, 111, 107, 100};
                for (int i = 0; i < 18; i++) {
                    // For key 522 the effective mask is 522 - 2 * 256 = 10. Two keys that differ
                    // by a multiple of 256 would therefore use the same mask on their arrays.
                    bytes[i] = (byte) (bytes[i] ^ key);
                }
                return new String(bytes, "UTF-8");
            }
            if (key == 550) {
                byte[] bytes = {98, 67, 82, 67, 69, 82, 67, 66, 6, 107, 71, 65, 79, 85, 77, 7};
                for (int i = 0; i < 16; i++) {
                    bytes[i] = (byte) (bytes[i] ^ key);
                }
                return new String(bytes, "UTF-8");
            }
            if (key == 566) {
                byte[] bytes = {70, 90, 87, 79, 69, 66, 89, 68, 83, 117, 94, 83, 85, 93, 116, 89, 89, 90, 83, 87, 88};
                for (int i = 0; i < 21; i++) {
                    bytes[i] = (byte) (bytes[i] ^ key);
                }
                return new String(bytes, "UTF-8");
            }
            if (key == 596) {
                byte[] bytes = {4, 56, 49, 53, 39, 49, 116, 61, 58, 39, 32, 53, 56, 56, 116, 53, 36, 63, 116, 59, 58, 116, 19, 59, 59, 51, 56, 49, 116, 4, 56, 53, 45, 117};
                for (int i = 0; i < 34; i++) {
                    bytes[i] = (byte) (bytes[i] ^ key);
                }
                return new String(bytes, "UTF-8");
            }
            if (key == 612) {
                byte[] bytes = {1, 9, 17, 8, 5, 16, 11, 22, 39, 12, 1, 7, 15, 38, 11, 11, 8, 1, 5, 10};
                for (int i = 0; i < 20; i++) {
                    bytes[i] = (byte) (bytes[i] ^ key);
                }
                return new String(bytes, "UTF-8");
            }
            if (key == 640) {
                byte[] bytes = {-60, -27, -12, -27, -29, -12, -27, -28, -96, -63, -48, -53, -96, -46, -11, -18, -18, -23, -18, -25, -96, -23, -18, -96, -27, -19, -11, -20, -31, -12, -17, -14, -95};
                for (int i = 0; i < 33; i++) {
                    bytes[i] = (byte) (bytes[i] ^ key);
                }
                return new String(bytes, "UTF-8");
            }
            if (key == 656) {
                byte[] bytes = {-12, -11, -14, -27, -9, -45, -8, -11, -13, -5, -46, -1, -1, -4, -11, -15, -2};
                for (int i = 0; i < 17; i++) {
                    bytes[i] = (byte) (bytes[i] ^ key);
                }
                return new String(bytes, "UTF-8");
            }
            if (key == 682) {
                byte[] bytes = {-21, -38, -63, -6, -40, -59, -34, -49, -55, -34, -59, -40, -118, -7, -49, -55, -33, -40, -61, -34, -45};
                for (int i = 0; i < 21; i++) {
                    bytes[i] = (byte) (bytes[i] ^ key);
                }
                return new String(bytes, "UTF-8");
            }
            if (key == 685) {
                byte[] bytes = {-23, -56, -39, -56, -50, -39, -56, -55, -115, -23, -56, -49, -40, -54, -116};
                for (int i = 0; i < 15; i++) {
                    bytes[i] = (byte) (bytes[i] ^ key);
                }
                return new String(bytes, "UTF-8");
            }
            if (key == 700) {
                byte[] bytes = {-40, -39, -34, -55, -37, -1, -44, -39, -33, -41, -2, -45, -45, -48, -39, -35, -46};
                for (int i = 0; i < 17; i++) {
                    bytes[i] = (byte) (bytes[i] ^ key);
                }
                return new String(bytes, "UTF-8");
            }
            if (key == 725) {
                byte[] bytes = {-108, -91, -66, -123, -89, -70, -95, -80, -74, -95, -70, -89, -11, -122, -80, -74, -96, -89, -68, -95, -84};
                for (int i = 0; i < 21; i++) {
                    bytes[i] = (byte) (bytes[i] ^ key);
                }
                return new String(bytes, "UTF-8");
            }
            if (key == 728) {
                byte[] bytes = {-100, -67, -84, -67, -69, -84, -67, -68, -8, -100, -67, -70, -83, -65, -7};
                for (int i = 0; i < 15; i++) {
                    bytes[i] = (byte) (bytes[i] ^ key);
                }
                return new String(bytes, "UTF-8");
            }
            if (key == 744) {
                byte[] bytes = {-117, -128, -115, -117, -125, -66, -72, -90, -86, -121, -121, -124, -115, -119, -122};
                for (int i = 0; i < 15; i++) {
                    bytes[i] = (byte) (bytes[i] ^ key);
                }
                return new String(bytes, "UTF-8");
            }
            if (key == 772) {
                byte[] bytes = {64, 97, 112, 97, 103, 112, 97, 96, 36, 82, 84, 74, 37};
                for (int i = 0; i < 13; i++) {
                    bytes[i] = (byte) (bytes[i] ^ key);
                }
                return new String(bytes, "UTF-8");
            }
            if (key == 788) {
                byte[] bytes = {125, 120, 120, 113, 115, 117, 120, 87, 123, 112, 113, 87, 124, 113, 119, 127, 86, 123, 123, 120, 113, 117, 122};
                for (int i = 0; i < 23; i++) {
                    bytes[i] = (byte) (bytes[i] ^ key);
                }
                return new String(bytes, "UTF-8");
            }
            if (key == 804) {
                byte[] bytes = {77, 72, 72, 65, 67, 69, 72, 103, 75, 64, 65, 103, 76, 65, 71, 79, 119, 80, 86, 77, 74, 67};
                for (int i = 0; i < 22; i++) {
                    bytes[i] = (byte) (bytes[i] ^ key);
                }
                return new String(bytes, "UTF-8");
            }
            if (key == 866) {
                byte[] bytes = {38, 7, 22, 7, 1, 22, 7, 6, 66, 43, 14, 14, 7, 5, 3, 14, 66, 1, 13, 6, 7, 88, 104, 66};
                for (int i = 0; i < 24; i++) {
                    bytes[i] = (byte) (bytes[i] ^ key);
                }
                return new String(bytes, "UTF-8");
            }
            if (key == 896) {
                byte[] bytes = {-24, -17, -17, -21, -61, -24, -27, -29, -21, -62, -17, -17, -20, -27, -31, -18};
                for (int i = 0; i < 16; i++) {
                    bytes[i] = (byte) (bytes[i] ^ key);
                }
                return new String(bytes, "UTF-8");
            }
            if (key == 912) {
                byte[] bytes = {-40, -1, -1, -5, -29};
                for (int i = 0; i < 5; i++) {
                    bytes[i] = (byte) (bytes[i] ^ key);
                }
                return new String(bytes, "UTF-8");
            }
            if (key == 977) {
                byte[] bytes = {-107, -76, -91, -76, -78, -91, -76, -75, -15, -127, -72, -93, -80, -91, -76, -15, -112, -95, -95, -21, -37, -15};
                for (int i = 0; i < 22; i++) {
                    // For key 977 the effective mask is 977 - 3 * 256 = 209. This is the message
                    // that the package loop appends the matched package name to.
                    bytes[i] = (byte) (bytes[i] ^ key);
                }
                return new String(bytes, "UTF-8");
            }
        } catch (Exception ignored) {
        }
        // This is reached for a key with no branch, or after a swallowed exception. Every key that
        // the constructor passes has a matching branch, so a null there can only come from an
        // exception.
        return null;
    }
}
