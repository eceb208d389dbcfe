/*
 * Enlarges an AlertDialog's buttons once the dialog is shown, and in accessibility mode also its
 * title and message. Prefs.a11yMode chooses between two sets of minimum touch sizes and text
 * sizes. Sizes only grow: each text view is compared in pixels against its target and is left
 * alone when it is already larger.
 */
package cloud.tellevel.durak.util;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.R;
import androidx.appcompat.app.AlertDialog;

/** Keeps AlertDialog buttons usable by low-vision users. */
public final class DialogA11y {
    private static final int[] BUTTONS = {
            AlertDialog.BUTTON_POSITIVE,
            AlertDialog.BUTTON_NEGATIVE,
            AlertDialog.BUTTON_NEUTRAL
    };

    private DialogA11y() {
    }

    public static void apply(Activity activity, AlertDialog dialog) {
        if (activity == null || dialog == null) {
            return;
        }
        boolean a11y = Prefs.a11yMode(activity);
        // Minimum touch side in pixels is 56dp in accessibility mode and 48dp otherwise, so at
        // density 2.0 that is 112 or 96 px.
        int minTouch = dp(activity, a11y ? 56 : 48);
        float buttonSp = a11y ? 18f : 16f;
        for (int which : BUTTONS) {
            View button = dialog.getButton(which);
            if (button == null) {
                continue;
            }
            button.setMinimumHeight(minTouch);
            button.setMinimumWidth(minTouch);
            if (button instanceof TextView) {
                TextView tv = (TextView) button;
                tv.setAllCaps(false);
                // getTextSize is in pixels, so the target sp is converted the same way before
                // comparing, and a larger existing size is kept.
                if (tv.getTextSize() < sp(activity, buttonSp)) {
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonSp);
                }
            }
        }
        if (!a11y) {
            return;
        }
        TextView title = dialog.findViewById(R.id.alertTitle);
        if (title != null && title.getTextSize() < sp(activity, 20f)) {
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
        }
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null && message.getTextSize() < sp(activity, 18f)) {
            message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        }
    }

    public static int dp(Activity activity, int dp) {
        // Rounds to the nearest pixel, e.g. 48dp at density 2.625 gives 126.
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }

    private static float sp(Activity activity, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                activity.getResources().getDisplayMetrics());
    }
}
