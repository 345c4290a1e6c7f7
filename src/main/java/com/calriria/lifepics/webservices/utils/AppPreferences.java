/*
 * Keeps a few session and user strings (session ID, user ID, first name, last name, phone) in the
 * app's default shared preferences, each under a fixed key. The constructor sets up the store and
 * a single editor that every setter reuses. Each setter puts one value and commits at once, and
 * each getter returns an empty string when its key has never been set.
 */
package com.calriria.lifepics.webservices.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPreferences {

    /**
     * The application context is taken from whatever context is passed in, so the store does not
     * depend on the caller's own context.
     */
    private Context mApplicationContext;

    private SharedPreferences mSharedPreferences;
    /**
     * One editor is shared by all setters; since each setter commits right after its put, no edit
     * stays pending between calls.
     */
    private SharedPreferences.Editor mSharedPreferencesEditor;

    public AppPreferences (Context context) {
        this.mApplicationContext = context.getApplicationContext();

        this.mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);
        this.mSharedPreferencesEditor = this.mSharedPreferences.edit();
    }

    public String getSessionID() {
        return this.mSharedPreferences.getString("SessionID", "");
    }

    public void setSessionID(String sessionID){
        this.mSharedPreferencesEditor.putString("SessionID", sessionID);
        // commit() writes synchronously on the calling thread and returns a success flag that is
        // not checked here.
        this.mSharedPreferencesEditor.commit();
    }

    public String getUserID() {
        return this.mSharedPreferences.getString("UserID", "");
    }

    public void setUserID(String userID){
        this.mSharedPreferencesEditor.putString("UserID", userID);
        this.mSharedPreferencesEditor.commit();
    }

    public String getFirstName() {
        return this.mSharedPreferences.getString("FirstName", "");
    }

    public void setFirstName (String value){
        this.mSharedPreferencesEditor.putString("FirstName", value);
        this.mSharedPreferencesEditor.commit();
    }

    public String getLastName() {
        return this.mSharedPreferences.getString("LastName", "");
    }

    public void setLastName (String value){
        this.mSharedPreferencesEditor.putString("LastName", value);
        this.mSharedPreferencesEditor.commit();
    }

    public String getPhone() {
        return this.mSharedPreferences.getString("Phone", "");
    }

    public void setPhone (String value){
        this.mSharedPreferencesEditor.putString("Phone", value);
        this.mSharedPreferencesEditor.commit();
    }
}
