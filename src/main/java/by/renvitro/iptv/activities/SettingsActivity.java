/*
 * Hosts the settings screen under a toolbar whose up button acts like the back key. The preference
 * list comes from the pref_general XML through GeneralPreferenceFragment, which inflates it when
 * the fragment is created.
 */
package by.renvitro.iptv.activities;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import by.smartbox.player.R;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        //Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up button is reported as handled here, while other items take the superclass's
        // answer.
        boolean ret = true;

        if (item.getItemId() == android.R.id.home) {
            // onBackPressed gives the up button the same result as the system back key.
            onBackPressed();
        }
        else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    /**
     * This fragment shows the general preferences.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            setHasOptionsMenu(true);
        }
    }
}
