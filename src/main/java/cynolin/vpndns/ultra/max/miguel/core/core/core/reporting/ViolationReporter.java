package cynolin.vpndns.ultra.max.miguel.core.core.core.reporting;

import android.app.AlertDialog;
import android.content.Context;

public class ViolationReporter {
    // Shows one violation to the user as a dialog with an OK button.
    public static void report(Context context, String title, String message) {
        // The context must be able to show a window, such as an Activity. show() returns at once
        // without waiting for OK.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
