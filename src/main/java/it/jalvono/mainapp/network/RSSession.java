/*
 * Keeps the signed-in user, profile and location in a lazily created process-wide instance backed
 * by a private SharedPreferences file. Each value is stored as Gson JSON under its own key. The
 * constructor loads all three. Every setter and signout updates the field and then rewrites all
 * three keys through saveSession. OAuthMiddleware reads getUser from here to sign requests.
 */
package it.jalvono.mainapp.network;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.iquii.android.utils.app.ApplicationUtils;

import it.jalvono.mainapp.model.RSUser;
import it.jalvono.mainapp.model.RSUserLocation;
import it.jalvono.mainapp.model.RSUserProfile;

public class RSSession {
    public static final String SESSION_FILE = "session";
    public static final String USER = "user";
    public static final String USER_PROFILE = "user_profile";
    public static final String USER_LOCATION = "user_location";

    private static RSSession sCurrent;

    /**
     * The first call builds the instance and reads preferences; later calls return that same
     * object.
     */
    public static RSSession getCurrentSession() {
        if (sCurrent == null) sCurrent = new RSSession();
        return sCurrent;
    }

    /**
     * Field initializers run before the constructor body, so this is set when loadSession runs;
     * ApplicationUtils.CURRENT must be non-null by the first getCurrentSession call.
     */
    private SharedPreferences mPreferences = ApplicationUtils.CURRENT.getSharedPreferences(SESSION_FILE, Context.MODE_PRIVATE);

    private RSUser mUser;
    private RSUserProfile mUserProfile;
    private RSUserLocation mUserLocation;

    RSSession() {
        loadSession();
    }

    /**
     * JSON that fails to parse leaves its field null, as if nothing had been stored.
     */
    private void loadSession() {
        String serializedUser = mPreferences.getString(USER, null);
        if (serializedUser != null) {
            try {
                mUser = new Gson().fromJson(serializedUser, RSUser.class);
            } catch (Exception e) {}
        }

        String serializedUserProfile = mPreferences.getString(USER_PROFILE, null);
        if (serializedUserProfile != null) {
            try {
                mUserProfile = new Gson().fromJson(serializedUserProfile, RSUserProfile.class);
            } catch (Exception e) {}
        }

        String serializedUserLocation = mPreferences.getString(USER_LOCATION, null);
        if (serializedUserLocation != null) {
            try {
                mUserLocation = new Gson().fromJson(serializedUserLocation, RSUserLocation.class);
            } catch (Exception e) {}
        }
    }

    /**
     * All three keys are rewritten each time, and null fields are removed. commit writes
     * synchronously on the calling thread.
     */
    private void saveSession() {
        SharedPreferences.Editor editor = mPreferences.edit();

        if (mUser != null) {
            String serializedUser = new Gson().toJson(mUser, RSUser.class);
            editor.putString(USER, serializedUser);
        } else {
            editor.remove(USER);
        }

        if (mUserProfile != null) {
            String serializedUserProfile = new Gson().toJson(mUserProfile, RSUserProfile.class);
            editor.putString(USER_PROFILE, serializedUserProfile);
        } else {
            editor.remove(USER_PROFILE);
        }

        if (mUserLocation != null) {
            String serializedUserLocation = new Gson().toJson(mUserLocation, RSUserLocation.class);
            editor.putString(USER_LOCATION, serializedUserLocation);
        } else {
            editor.remove(USER_LOCATION);
        }

        editor.commit();
    }

    /**
     * Clearing all fields before saving removes all three keys from the file.
     */
    public void signout() {
        mUser = null;
        mUserProfile = null;
        mUserLocation = null;
        saveSession();
    }

    public void setUser(RSUser user) {
        mUser = user;
        saveSession();
    }

    public RSUser getUser() {
        return mUser;
    }

    public void setUserProfile(RSUserProfile userProfile) {
        mUserProfile = userProfile;
        saveSession();
    }

    public RSUserProfile getUserProfile() {
        return mUserProfile;
    }

    public void setUserLocation(RSUserLocation userLocation) {
        mUserLocation = userLocation;
        saveSession();
    }

    public RSUserLocation getUserLocation() {
        return mUserLocation;
    }

    /**
     * Needs both a stored user and RSUser.isValidToken to be true, so an expired token counts as
     * signed out.
     */
    public static boolean isValid() {
        RSUser user = getCurrentSession().mUser;
        return user != null && user.isValidToken();
    }
}
