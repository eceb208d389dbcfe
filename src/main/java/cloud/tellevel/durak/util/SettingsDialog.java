/*
 * Builds and shows the settings dialog, with a server URL field, switches for accessibility mode,
 * voice hints and haptics, and a button that cycles the speech rate. Switches and the rate button
 * write to Prefs at once, speak a confirmation through a lazily created speech engine, and run the
 * optional afterChange callback. The URL is written only by Save, after a ws/wss prefix check.
 * Sizes are set once from the accessibility mode read on opening, and the engine is shut down a
 * few seconds after dismissal.
 */
package cloud.tellevel.durak.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import cloud.tellevel.durak.BuildConfig;
import cloud.tellevel.durak.R;
import cloud.tellevel.durak.ui.SpeechEngine;
import cloud.tellevel.durak.ui.TtsSpeechEngine;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;

import java.util.Locale;

/** Settings dialog. */
public final class SettingsDialog {
    private SettingsDialog() {
    }

    public static AlertDialog show(Activity activity, Runnable afterChange) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // The view is inflated with a null parent because it is handed to the dialog builder,
        // which attaches it.
        View view = inflater.inflate(R.layout.dialog_settings, null);
        EditText url = view.findViewById(R.id.settingsUrl);
        MaterialSwitch a11ySwitch = view.findViewById(R.id.settingsA11ySwitch);
        MaterialSwitch voiceSwitch = view.findViewById(R.id.settingsVoiceSwitch);
        MaterialSwitch hapticsSwitch = view.findViewById(R.id.settingsHapticsSwitch);
        TextView a11ySummary = view.findViewById(R.id.settingsA11ySummary);
        TextView voiceSummary = view.findViewById(R.id.settingsVoiceSummary);
        TextView hapticsSummary = view.findViewById(R.id.settingsHapticsSummary);
        TextView defaultText = view.findViewById(R.id.settingsDefault);
        Button rateBtn = view.findViewById(R.id.settingsRateBtn);

        String current = Prefs.serverUrl(activity);
        url.setText(current);
        url.setSelection(current.length());
        defaultText.setText(activity.getString(
                R.string.settings_default, BuildConfig.DEFAULT_WS_URL));

        boolean a11y = Prefs.a11yMode(activity);
        a11ySwitch.setChecked(a11y);
        voiceSwitch.setChecked(Prefs.voiceHints(activity));
        hapticsSwitch.setChecked(Prefs.hapticsEnabled(activity));
        updateRateButton(activity, rateBtn);

        // Each switch announces its title and summary in one description, and the separate summary
        // texts are hidden from accessibility services so they are not read twice.
        a11ySwitch.setContentDescription(switchDescription(activity,
                R.string.settings_a11y_title, R.string.settings_a11y_summary));
        voiceSwitch.setContentDescription(switchDescription(activity,
                R.string.settings_voice_title, R.string.settings_voice_summary));
        hapticsSwitch.setContentDescription(switchDescription(activity,
                R.string.settings_haptics_title, R.string.settings_haptics_summary));
        a11ySummary.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        voiceSummary.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        hapticsSummary.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        defaultText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        url.setContentDescription(activity.getString(R.string.cd_server_url));

        applyDialogSizes(activity, url, a11ySwitch, voiceSwitch, hapticsSwitch,
                a11ySummary, voiceSummary, hapticsSummary, defaultText, rateBtn, a11y);

        // One speaker is used per dialog, and its engine is created on the first speak, so opening
        // settings without changing anything starts no speech engine.
        SettingsSpeaker speaker = new SettingsSpeaker(activity);
        // True while voice hints were last switched off in this dialog.
        boolean[] userTouchedVoice = {false};
        a11ySwitch.setOnCheckedChangeListener((button, checked) -> {
            Prefs.setA11yMode(activity, checked);
            // Turning accessibility mode on also turns voice hints on, unless the user switched
            // them off in this dialog. setChecked fires the voice listener, which saves the pref
            // and speaks too.
            if (checked && !userTouchedVoice[0]) {
                voiceSwitch.setChecked(true);
            }
            speaker.speak(activity.getString(
                    checked ? R.string.a11y_on : R.string.a11y_off));
            if (afterChange != null) {
                afterChange.run();
            }
        });
        voiceSwitch.setOnCheckedChangeListener((button, checked) -> {
            // The flag is set to the negation, so switching hints back on lets a later
            // accessibility enable turn them on again.
            userTouchedVoice[0] = !checked;
            Prefs.setVoiceHints(activity, checked);
            speaker.speak(activity.getString(
                    checked ? R.string.voice_on : R.string.voice_off));
            if (afterChange != null) {
                afterChange.run();
            }
        });
        hapticsSwitch.setOnCheckedChangeListener((button, checked) -> {
            Prefs.setHapticsEnabled(activity, checked);
            speaker.speak(activity.getString(
                    checked ? R.string.haptics_on : R.string.haptics_off));
            if (afterChange != null) {
                afterChange.run();
            }
        });
        rateBtn.setOnClickListener(button -> {
            // The stored rate is read rather than a local copy, so each click advances from what
            // was last saved: 1.0 → 1.25 → 1.5 → 0.75 → 1.0.
            float next = nextRate(Prefs.speechRate(activity));
            Prefs.setSpeechRate(activity, next);
            // The speaker gets the new rate before speaking, so the preview plays at that rate.
            speaker.setRate(next);
            updateRateButton(activity, rateBtn);
            speaker.speak(activity.getString(
                    R.string.settings_rate_preview, rateName(activity, next)));
            if (afterChange != null) {
                afterChange.run();
            }
        });

        // The buttons get null listeners here; their real click handlers are set in the show
        // listener.
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.settings_title)
                .setView(view)
                .setPositiveButton(R.string.dialog_save, null)
                .setNegativeButton(R.string.dialog_cancel, null)
                .setNeutralButton(R.string.settings_reset, null)
                .create();
        // Runs once the dialog is shown, when its buttons exist. DialogA11y sizes them first, then
        // the Save and Reset handlers are replaced so that a click no longer dismisses the dialog
        // automatically.
        dialog.setOnShowListener(ignored -> {
            DialogA11y.apply(activity, dialog);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(save -> {
                String updated = url.getText().toString().trim();
                String lower = updated.toLowerCase(Locale.ROOT);
                // The lowercased copy makes the prefix check case-insensitive, but the URL is
                // saved with its original case. Any other scheme shows an error and keeps the
                // dialog open.
                if (!lower.startsWith("ws://") && !lower.startsWith("wss://")) {
                    url.setError(activity.getString(R.string.settings_invalid));
                    return;
                }
                Prefs.setServerUrl(activity, updated);
                Toast.makeText(activity, R.string.settings_saved,
                        Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            });
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(reset -> {
                // Reset takes effect at once: the stored URL is removed and the field is refilled
                // from serverUrl, which then returns the build default. Cancel afterwards does not
                // bring the old URL back.
                Prefs.resetServerUrl(activity);
                String defaults = Prefs.serverUrl(activity);
                url.setText(defaults);
                url.setSelection(defaults.length());
            });
        });
        // Dismissal by any button or by back schedules shutdown instead of stopping at once, which
        // leaves a confirmation started just before dismissal time to play.
        dialog.setOnDismissListener(ignored -> speaker.closeLater());
        dialog.show();
        return dialog;
    }

    private static String switchDescription(Activity activity, int titleRes, int summaryRes) {
        return activity.getString(R.string.cd_switch,
                activity.getString(titleRes), activity.getString(summaryRes));
    }

    private static void applyDialogSizes(Activity activity, EditText url,
                                         MaterialSwitch a11ySwitch,
                                         MaterialSwitch voiceSwitch,
                                         MaterialSwitch hapticsSwitch,
                                         TextView a11ySummary,
                                         TextView voiceSummary,
                                         TextView hapticsSummary,
                                         TextView defaultText,
                                         Button rateBtn, boolean a11y) {
        // Plain setTextSize values are in sp, and accessibility mode uses the larger of each pair,
        // e.g. 18 instead of 16 for switch labels.
        a11ySwitch.setTextSize(a11y ? 18 : 16);
        voiceSwitch.setTextSize(a11y ? 18 : 16);
        hapticsSwitch.setTextSize(a11y ? 18 : 16);
        a11ySummary.setTextSize(a11y ? 16 : 13);
        voiceSummary.setTextSize(a11y ? 16 : 13);
        hapticsSummary.setTextSize(a11y ? 16 : 13);
        rateBtn.setTextSize(a11y ? 18 : 15);
        url.setTextSize(a11y ? 18 : 15);
        defaultText.setTextSize(a11y ? 16 : 12);
        int minTouch = dimen(activity, a11y
                ? R.dimen.a11y_control_min_height : R.dimen.touch_min);
        a11ySwitch.setMinimumHeight(minTouch);
        voiceSwitch.setMinimumHeight(minTouch);
        hapticsSwitch.setMinimumHeight(minTouch);
        rateBtn.setMinimumHeight(minTouch);
        // Outside accessibility mode the URL field has its own minimum of 52dp, instead of the
        // touch_min dimension used for the other controls.
        url.setMinimumHeight(a11y ? dimen(activity, R.dimen.a11y_control_min_height)
                : dp(activity, 52));
    }

    private static int dimen(Activity activity, int resId) {
        return activity.getResources().getDimensionPixelSize(resId);
    }

    private static int dp(Activity activity, int dp) {
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }

    private static void updateRateButton(Activity activity, Button rateBtn) {
        String value = activity.getString(R.string.settings_rate_value,
                rateName(activity, Prefs.speechRate(activity)));
        rateBtn.setText(value);
        rateBtn.setContentDescription(activity.getString(R.string.cd_settings_rate, value));
    }

    private static float nextRate(float current) {
        // The thresholds sit between the preset rates, so values near a preset or clamped values
        // still advance: 0.5 goes to 1.0 and 2.0 goes to 0.75.
        if (current < 0.9f) {
            return Prefs.RATE_NORMAL;
        }
        if (current < 1.1f) {
            return Prefs.RATE_FAST;
        }
        if (current < 1.4f) {
            return Prefs.RATE_FASTEST;
        }
        return Prefs.RATE_SLOW;
    }

    private static String rateName(Activity activity, float rate) {
        // Names the nearest preset: below 0.9 is slow, from 1.45 fastest, from 1.2 fast, and
        // anything else normal, so 1.0 reads normal and 1.25 fast.
        if (rate < 0.9f) {
            return activity.getString(R.string.settings_rate_slow);
        }
        if (rate >= 1.45f) {
            return activity.getString(R.string.settings_rate_fastest);
        }
        if (rate >= 1.2f) {
            return activity.getString(R.string.settings_rate_fast);
        }
        return activity.getString(R.string.settings_rate_normal);
    }

    /**
     * Owns the speech engine used for confirmations inside the dialog, and keeps the chosen rate
     * so that an engine created later starts at it.
     */
    private static final class SettingsSpeaker {
        private final Activity activity;
        /**
         * A main-thread handler used only to delay shutdown after dismissal.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        private SpeechEngine engine;
        private float rate;

        SettingsSpeaker(Activity activity) {
            this.activity = activity;
            this.rate = Prefs.speechRate(activity);
        }

        void setRate(float rate) {
            this.rate = rate;
            if (engine != null) {
                engine.setRate(rate);
            }
        }

        void speak(String text) {
            try {
                if (engine == null) {
                    engine = new TtsSpeechEngine(activity);
                    engine.setRate(rate);
                }
                engine.speak(text, true);
            } catch (Throwable ignored) {
                // Any failure while creating or speaking drops the engine, so the next speak tries
                // to build a fresh one.
                engine = null;
            }
        }

        void closeLater() {
            if (engine == null) {
                return;
            }
            handler.postDelayed(() -> {
                // The engine is taken when the task runs and the field is cleared first, so a
                // speak after this starts a new engine instead of using the closed one.
                SpeechEngine closing = engine;
                engine = null;
                if (closing != null) {
                    closing.shutdown();
                }
            }, 6_000);
        }
    }
}
