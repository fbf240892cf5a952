package screen;

/**
 * Told by ScreenReceiver when the screen goes off and comes back on.
 */
public interface ScreenStateListener {

    void pauseDetection();

    void resumeDetection();
}
