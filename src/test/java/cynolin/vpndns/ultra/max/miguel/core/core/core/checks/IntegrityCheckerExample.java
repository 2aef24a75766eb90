/*
 * Runs IntegrityChecker once inside a Robolectric Activity on a hand-built JSON config and prints
 * each dialog it shows as title: message. The config keys are the strings decodeString returns for
 * fixed numbers, so config and checker agree on names only through that function.
 */
package cynolin.vpndns.ultra.max.miguel.core.core.core.checks;

import static cynolin.vpndns.ultra.max.miguel.core.core.core.checks.IntegrityChecker.decodeString;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

// The host's part: an app's Activity runs the checker on a config and the user sees each violation.
// Run with: mvn test -Dtest=IntegrityCheckerExample
@RunWith(RobolectricTestRunner.class)
public class IntegrityCheckerExample {
    @Test
    public void run() throws Exception {
        // setup() drives the Activity through create, start and resume before it serves as the
        // Context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JSONObject config = new JSONObject();
        // Eight keys start out false so that only the checks set below can report.
        for (int flag : new int[]{394, 438, 478, 522, 612, 656, 700, 788}) config.put(decodeString(flag), false);
        // The identity, signature, installer, build-tag and package checks are on.
        config.put(decodeString(147), true)
                .put(decodeString(182), "Example")
                .put(decodeString(224), activity.getPackageName())
                .put(decodeString(264), "1.0")
                .put(decodeString(305), 1)
                .put(decodeString(338), true)
                .put(decodeString(352), "0000000000000000000000000000000000000000000000000000000000000000")
                .put(decodeString(566), true)
                .put(decodeString(744), true)
                .put(decodeString(896), true)
                .put(decodeString(912), new JSONArray().put(activity.getPackageName()));

        // Constructing the checker is enough to run the checks, and their results are seen only as
        // dialogs.
        new IntegrityChecker(activity, config.toString());

        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The cast assumes every shown dialog is an AlertDialog; any other kind would throw
            // here.
            ShadowAlertDialog alert = shadowOf((AlertDialog) dialog);
            System.out.println(alert.getTitle() + ": " + alert.getMessage());
        }
    }
}
