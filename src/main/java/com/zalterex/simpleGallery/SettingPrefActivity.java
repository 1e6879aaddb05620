package com.zalterex.simpleGallery;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * Settings screen. It keeps the selectMedia summary showing the label of the chosen entry.
 */
public class SettingPrefActivity extends PreferenceActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The gallery reads "selectMedia" from the preferences named after the app.
    getPreferenceManager().setSharedPreferencesName(getString(R.string.app_name));
    addPreferencesFromResource(R.xml.pref_setting);

    final ListPreference selectMediaPref = (ListPreference) findPreference("selectMedia");

    // The value is a 1-based index string: "1" maps to entries[0]. It must be numeric and
    // non-null, or parseInt throws.
    selectMediaPref.setSummary(getString(R.string.selectMedia)+" :"+
        selectMediaPref.getEntries()[Integer.parseInt(selectMediaPref.getValue())-1]);

    selectMediaPref.setOnPreferenceChangeListener(
        new Preference.OnPreferenceChangeListener() {
          @Override
          public boolean onPreferenceChange(Preference preference, Object newValue) {
            int index = selectMediaPref.findIndexOfValue(newValue.toString());
            selectMediaPref.setSummary(getString(R.string.selectMedia)+" :"+
                selectMediaPref.getEntries()[index]);
            selectMediaPref.setValue(newValue.toString());

            //get the shared pref instance
            SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("selectMedia", newValue.toString());
            //commit the editor
            edit.commit();

            // Returning false stops the framework from saving the value itself. The listener has
            // already set the value and written "selectMedia" to the app's prefs.
            return false;
          }
        });
  }
}
