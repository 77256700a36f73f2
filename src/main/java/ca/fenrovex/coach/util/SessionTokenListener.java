package ca.fenrovex.coach.util;

/**
 * Reports a refreshed Cognito id token, or null with the error when signing in failed.
 */
public interface SessionTokenListener {
    void onTokenRefreshed(String token, Exception exception);
}
