package cloud.tellevel.durak.ui;

/**
 * Abstraction over the speech output used by the narrator.
 */
public interface SpeechEngine {
    /**
     * interrupt = true cuts off current speech. False queues the text behind it.
     */
    void speak(String text, boolean interrupt);
    default void setRate(float rate) {}
    void stop();
    void shutdown();
}
