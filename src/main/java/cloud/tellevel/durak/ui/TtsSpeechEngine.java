/*
 * Wraps Android TextToSpeech, whose engine starts asynchronously: speech requested before onInit
 * succeeds is held and played once language and rate are set. An interrupting request flushes the
 * queue, others are appended. After shutdown, closed blocks further speech and a late init
 * callback. Platform failures are logged and swallowed rather than thrown.
 */
package cloud.tellevel.durak.ui;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/** Thin TextToSpeech wrapper used by the app. */
public final class TtsSpeechEngine implements SpeechEngine {
    private static final String TAG = "DurakTts";
    private static final Locale RUSSIAN = new Locale("ru", "RU");

    private TextToSpeech tts;
    private final AtomicBoolean ready = new AtomicBoolean(false);
    private String pendingText;
    private boolean pendingInterrupt;
    private volatile float rate = 1.0f;
    private int utteranceId;
    private boolean closed;

    public TtsSpeechEngine(Context context) {
        // The application context keeps the engine from holding a reference to a shorter-lived
        // context.
        Context app = context.getApplicationContext();
        try {
            tts = new TextToSpeech(app, this::onInit);
        } catch (Throwable t) {
            Log.w(TAG, "TextToSpeech is unavailable", t);
            tts = null;
        }
    }

    private void onInit(int status) {
        if (closed) return;
        // On failure ready stays false, so later speak calls only overwrite the held text and
        // nothing is heard.
        if (status != TextToSpeech.SUCCESS || tts == null) {
            Log.w(TAG, "TextToSpeech initialisation failed: " + status);
            return;
        }
        try {
            int result = tts.setLanguage(RUSSIAN);
            // Falls back to the device locale when Russian voice data is missing or unsupported.
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                tts.setLanguage(Locale.getDefault());
            }
            // Applies any rate stored by setRate before the engine was ready.
            tts.setSpeechRate(rate);
            ready.set(true);
            flushPending();
        } catch (Throwable t) {
            Log.w(TAG, "TextToSpeech language setup failed", t);
        }
    }

    @Override
    public void speak(String text, boolean interrupt) {
        if (text == null || text.trim().isEmpty() || closed) return;
        if (!ready.get()) {
            // There is one pending slot: early calls A then B leave only B to be spoken.
            pendingText = text;
            pendingInterrupt = interrupt;
            return;
        }
        enqueue(text, interrupt);
    }

    private void flushPending() {
        String text = pendingText;
        boolean interrupt = pendingInterrupt;
        pendingText = null;
        if (text != null) enqueue(text, interrupt);
    }

    private void enqueue(String text, boolean interrupt) {
        if (tts == null || closed) return;
        int mode = interrupt ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD;
        try {
            // Each utterance gets a fresh id from the incrementing counter.
            tts.speak(text, mode, null, "durak-" + (++utteranceId));
        } catch (Throwable t) {
            Log.w(TAG, "TextToSpeech speak failed", t);
        }
    }

    @Override
    public void setRate(float rate) {
        // Clamped to 0.5..2.0, so 3.0 becomes 2.0 and 0.1 becomes 0.5.
        this.rate = Math.max(0.5f, Math.min(2.0f, rate));
        // Before the engine is ready the rate is only stored; onInit applies it.
        if (tts != null && ready.get()) {
            try {
                tts.setSpeechRate(this.rate);
            } catch (Throwable t) {
                Log.w(TAG, "TextToSpeech rate setup failed", t);
            }
        }
    }

    @Override
    public void stop() {
        if (tts == null || !ready.get()) return;
        try {
            tts.stop();
        } catch (Throwable t) {
            Log.w(TAG, "TextToSpeech stop failed", t);
        }
    }

    @Override
    public void shutdown() {
        closed = true;
        pendingText = null;
        TextToSpeech engine = tts;
        // The field is cleared before stopping, so enqueue and stop find no engine afterwards.
        tts = null;
        ready.set(false);
        if (engine != null) {
            try {
                engine.stop();
                engine.shutdown();
            } catch (Throwable t) {
                Log.w(TAG, "TextToSpeech shutdown failed", t);
            }
        }
    }
}
