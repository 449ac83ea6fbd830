/*
 * Lets library code read the signed-in user's preferences and learn when a logout requested
 * elsewhere has been carried out.
 */
package info.obvobex.lib.auth;

/**
 * Implemented by the Application: the signed-in user's preferences, for the libraries' screens.
 */
public interface AuthApiClient {

    StsaPrefs getStsaPrefs();

    /**
     * Called after a logout asked for by another app has been done.
     */
    void onLogoutReceived();
}
