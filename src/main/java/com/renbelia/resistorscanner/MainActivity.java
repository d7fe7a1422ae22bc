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
import com.renbelia.resistorscanner.Scanner.ResistorScannerSettings;
import com.renbelia.resistorscanner.Scanner.ResistorScannerWrapper;
import com.renbelia.resistorscanner.UI.DbSettingsFragment;
import com.renbelia.resistorscanner.UI.SettingsActivity;
import com.renbelia.resistorscanner.UI.SettingsFragment;
import com.renbelia.resistorscanner.UI.VerticalSeekBar;

import org.opencv.core.Core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends AppCompatActivity {
    static {
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
        System.loadLibrary("resistorscanner");
    }

    AbstractCameraControl cameraController;
    SharedPreferences preferences;
    VerticalSeekBar focusSeekBar;
    boolean busy = false;
    ResistorScannerWrapper scanner;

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

        this.scanner = new ResistorScannerWrapper(5, 6);
        this.scanner.loadCascade(copyCascade());
        ResistorScannerSettings settings = new ResistorScannerSettings();
        settings.newSizeWidth = 320;
        settings.scaleFactor = 1.1f;
        settings.cascadeSizeW = 24;
        settings.cascadeSizeH = 24;
        settings.cascadeMinNeighbors = 2;
        settings.cropResMinBgPc = 80;
        settings.cropResMaxDistToBg = 40;
        this.scanner.setResScanSett(settings);
        this.scanner.setFindResMargin(50);
        this.scanner.setFindResSensitivity(40);
        this.scanner.setFinResHorCropSensitivity(40);
        this.scanner.setNumberOfRings(4);
    }

    /**
     * The cascade ships as a raw resource; the scanner loads it from a file.
     */
    private String copyCascade() {
        File file = new File(getFilesDir(), "resistor_cascade.xml");
        try {
            InputStream in = getResources().openRawResource(R.raw.resistor_cascade);
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            in.close();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file.getAbsolutePath();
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
