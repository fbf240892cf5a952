/*
 * Forwards screen broadcasts to the listener fixed at construction: SCREEN_OFF pauses detection,
 * SCREEN_ON resumes it, and any other action is ignored.
 */
package screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered for SCREEN_OFF and SCREEN_ON; pauses its listener while the screen is off.
 */
public class ScreenReceiver extends BroadcastReceiver {

    private final ScreenStateListener listener;

    public ScreenReceiver(ScreenStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The constant is on the left, so a null action just fails both checks instead of
        // throwing.
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            listener.pauseDetection();
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            listener.resumeDetection();
        }
    }
}
