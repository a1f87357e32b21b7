/*
 * Shows the settings screen built from the preferences XML resource, whose chosen values Android
 * stores in the app's default shared preferences.
 */
package com.zenvetra.recalled;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class Preferences extends PreferenceActivity {
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.preferences);
   }
}
