/*
 * Stores and reads the login credentials in a SharedPreferences file under five keys.
 * getUserCredentials prefers a token pair and falls back to client, user and password.
 * setCredentials stores the password form and drops the token, and clear removes all five keys.
 * Writes use apply, which updates the in-memory values at once and saves to disk in the
 * background.
 */
package info.obvobex.startrackwebservices.app;

import android.content.SharedPreferences;

import info.obvobex.startrackwebservices.http.CredentialsRepository;
import info.obvobex.startrackwebservices.http.PasswordCredentials;
import info.obvobex.startrackwebservices.http.TokenCredentials;
import info.obvobex.startrackwebservices.http.UserCredentials;

/**
 * Keeps the login credentials in the app's preferences file: a token pair once a login link gave a token,
 * else the client, user and password of the last good login.
 */
public class PreferencesCredentialsRepository implements CredentialsRepository {

    private static final String KEY_CLIENT = "credentials.client";
    private static final String KEY_USER = "credentials.user";
    private static final String KEY_PASSWORD = "credentials.password";
    private static final String KEY_TOKEN = "credentials.token";
    private static final String KEY_REFRESH_TOKEN = "credentials.refresh_token";

    private final SharedPreferences preferences;

    public PreferencesCredentialsRepository(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Null when nothing usable is stored.
     */
    @Override
    public UserCredentials getUserCredentials() {
        String token = preferences.getString(KEY_TOKEN, null);
        String refreshToken = preferences.getString(KEY_REFRESH_TOKEN, null);
        // Both the token and the refresh token must be present; either one alone falls through to
        // the password form.
        if (token != null && refreshToken != null) {
            // The constructor takes the refresh token first.
            return new TokenCredentials(refreshToken, token);
        }
        String client = preferences.getString(KEY_CLIENT, null);
        String user = preferences.getString(KEY_USER, null);
        String password = preferences.getString(KEY_PASSWORD, null);
        if (client != null && user != null && password != null) {
            return new PasswordCredentials(client, user, password);
        }
        return null;
    }

    public boolean validCredentials() {
        return getUserCredentials() != null;
    }

    /**
     * A password login replaces any token.
     */
    @Override
    public void setCredentials(String client, String user, String password) {
        // Removing only the token is enough to make getUserCredentials return the password form,
        // since a token pair needs both keys; the refresh token stays stored.
        preferences.edit()
                .putString(KEY_CLIENT, client)
                .putString(KEY_USER, user)
                .putString(KEY_PASSWORD, password)
                .remove(KEY_TOKEN)
                .apply();
    }

    public String getToken() {
        return preferences.getString(KEY_TOKEN, null);
    }

    public void setToken(String token) {
        // A token without a refresh token is not returned by getUserCredentials until
        // setRefreshToken has also run.
        preferences.edit().putString(KEY_TOKEN, token).apply();
    }

    public void setRefreshToken(String refreshToken) {
        preferences.edit().putString(KEY_REFRESH_TOKEN, refreshToken).apply();
    }

    /**
     * After this, getUserCredentials returns null and validCredentials false.
     */
    public void clear() {
        preferences.edit()
                .remove(KEY_CLIENT).remove(KEY_USER).remove(KEY_PASSWORD)
                .remove(KEY_TOKEN).remove(KEY_REFRESH_TOKEN)
                .apply();
    }
}
