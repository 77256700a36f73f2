package ca.fenrovex.coach.util;

/**
 * Called once a video's progress was sent, whether the send worked or was queued.
 */
public interface VideoCallbackListener {
    void onSendVideoInfoComplete();
}
