package cloud.tellevel.durak.ui;

/**
 * Orchestrates spoken cues: deduplication, on/off policy.
 *
 * When voice is on, text goes to the speech engine. When voice is off and
 * TalkBack is active, text is forwarded to the TalkBack sink instead
 * (see setTalkBackActive / setTalkBackSink). */
public final class Narrator {

    /** Forwards an announcement to Android accessibility (TalkBack). */
    public interface TalkBackSink {
        void onAnnounce(String text);
    }

    private final SpeechEngine engine;
    private boolean voiceEnabled;
    private boolean talkBackActive;
    private TalkBackSink talkBackSink;
    private String lastAnnounced;

    public Narrator(SpeechEngine engine, boolean voiceEnabled, boolean talkBackActive) {
        this.engine = engine;
        this.voiceEnabled = voiceEnabled;
        this.talkBackActive = talkBackActive;
    }

    public boolean isVoiceEnabled() {
        return voiceEnabled;
    }

    public void setVoiceEnabled(boolean enabled) {
        voiceEnabled = enabled;
    }

    /** Whether TalkBack accessibility is currently running. */
    public void setTalkBackActive(boolean active) {
        talkBackActive = active;
    }

    /** Where to send accessibility announcements when TalkBack is active. */
    public void setTalkBackSink(TalkBackSink sink) {
        talkBackSink = sink;
    }

    public void announce(String text) {
        String spoken = clean(text);
        // Text is trimmed before the check, so "Ход." and " Ход. " count as one cue. An empty
        // text, or the same text as the last cue, is dropped.
        if (spoken.isEmpty() || spoken.equals(lastAnnounced)) return;
        lastAnnounced = spoken;
        // Voice wins over TalkBack. With both off, or with no sink set, nothing is said, but the
        // text is still stored as the last cue.
        if (voiceEnabled) {
            engine.speak(spoken, false);
        } else if (talkBackActive && talkBackSink != null) {
            talkBackSink.onAnnounce(spoken);
        }
    }

    /**
     * Same as announce but without the repeat check, and it cuts off current speech. It also
     * becomes the last cue, so a following announce of the same text is skipped.
     */
    public void announceNow(String text) {
        String spoken = clean(text);
        if (spoken.isEmpty()) return;
        lastAnnounced = spoken;
        if (voiceEnabled) {
            engine.speak(spoken, true);
        } else if (talkBackActive && talkBackSink != null) {
            talkBackSink.onAnnounce(spoken);
        }
    }

    public boolean hasLast() {
        return lastAnnounced != null && !lastAnnounced.isEmpty();
    }

    public void repeatLast() {
        if (!hasLast()) return;
        String text = lastAnnounced;
        lastAnnounced = null;
        // announceNow stores the text as the last cue again, so repeatLast can be called over and
        // over.
        announceNow(text);
    }

    public void resetDedupe() {
        lastAnnounced = null;
    }

    public void stop() {
        engine.stop();
    }

    /**
     * Null becomes empty, which both announce methods treat as nothing to say.
     */
    private static String clean(String text) {
        return text == null ? "" : text.trim();
    }
}
