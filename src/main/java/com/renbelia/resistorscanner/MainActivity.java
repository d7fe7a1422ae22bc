package com.renbelia.resistorscanner;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.mhdev.resistorscanner.R;
import com.renbelia.resistorscanner.Camera.AbstractCameraControl;
import com.renbelia.resistorscanner.UI.DbSettingsFragment;
import com.renbelia.resistorscanner.UI.SettingsActivity;
import com.renbelia.resistorscanner.UI.SettingsFragment;
import com.renbelia.resistorscanner.UI.VerticalSeekBar;

public class MainActivity extends AppCompatActivity {
    AbstractCameraControl cameraController;
    SharedPreferences preferences;
    VerticalSeekBar focusSeekBar;
    boolean busy = false;

    static void selectMode(MainActivity activity, int mode) {
    }

    static void resumeCamera(MainActivity activity) {
    }

    public void onManualBandChanged(int index, int value) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        this.focusSeekBar = findViewById(R.id.focusSeekBar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_help:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsFragment.class));
                return true;
            case R.id.action_detection_settings:
                startActivity(new Intent(this, DbSettingsFragment.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
