package com.calriria.lifepics.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Utility class to manage storage of saved preferences
 */
public class LifePicsPreferences {
    /**
     * Stored in the "core" preferences file, so the key string must stay the same or saved choices
     * are lost.
     */
    private static final String PREFS_KEY_ASK_FOR_LOREM = "PREFS_KEY_ASK_FOR_LOREM";
    private static final String PREFS_KEY_LOCATION_ENTRY_HISTORY = "PREFS_KEY_LOCATION_ENTRY_HISTORY";

    // uses "core" Shared Preferences
    private Context mContext;
    private SharedPreferences mPrefs;
    private SharedPreferences.Editor mPrefsEditor;

    public LifePicsPreferences(Context context)
    {
        mContext = context.getApplicationContext();
        mPrefs = context.getSharedPreferences("core", Context.MODE_PRIVATE);
        // One editor is reused by every setter; each setter commits right after its put, so writes
        // are on disk before it returns.
        mPrefsEditor = mPrefs.edit();
    }

    public void setAskForLoremPixelOnStartup(boolean askOnStartup) {
        mPrefsEditor.putBoolean(PREFS_KEY_ASK_FOR_LOREM, askOnStartup);
        mPrefsEditor.commit();
    }

    public boolean getAskForLoremPixelOnStartup() {
        // Defaults to true, so the prompt shows until a choice has been stored.
        return mPrefs.getBoolean(PREFS_KEY_ASK_FOR_LOREM, true);
    }

    /**
     * Newest first. A location already in the list keeps its place rather than moving to the
     * front; matching is exact and case-sensitive.
     */
    public void addLocationEntryHistory(String newLocation) {
        List<String> locations = getLocationEntryHistory();
        if (!locations.contains(newLocation)) {
            // add the new location to the beginning of the list
            locations.add(0, newLocation);
            setLocationEntryHistory(locations);
        }
    }

    /**
     * Builds a fresh list on each call. A missing key reads as "[]" and gives an empty list; if
     * parsing fails partway, entries read before the failure are kept.
     */
    public List<String> getLocationEntryHistory() {
        List<String> locationHistory = new ArrayList<>();
        JSONArray jsonHistoryArray = null;

        // first get the stored JSON string
        String jsonString = mPrefs.getString(PREFS_KEY_LOCATION_ENTRY_HISTORY, "[]");

        // then convert the JSON string to a JSONArray, then to Java String Collection
        try {
            jsonHistoryArray = new JSONArray(jsonString);
            for (int i = 0; i < jsonHistoryArray.length(); i++) {
                locationHistory.add(jsonHistoryArray.getString(i));
            }
        } catch (JSONException ex) {
            // ignore or just return an empty array
        }

        return locationHistory;
    }

    public void setLocationEntryHistory(List<String> locationHistory) {
        // only store the most recent 20 entries
        if (locationHistory.size() > 20) {
            locationHistory = locationHistory.subList(0,20);
        }

        JSONArray jsonArray = new JSONArray(locationHistory);
        mPrefsEditor.putString(PREFS_KEY_LOCATION_ENTRY_HISTORY, jsonArray.toString());
        mPrefsEditor.commit();
    }

}
