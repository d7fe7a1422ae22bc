/*
 * Runs the scanner from a freshly started app on drawn 320 by 240 pictures, through its still path
 * of set, adjust and process, and through its live path, checking ring names, values, position
 * data and the frame majority. The values follow the standard resistor colour code, and a test
 * overrides rings directly to check the code without a picture.
 */
package com.renbelia.resistorscanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.renbelia.resistorscanner.Scanner.ResistorScannerWrapper;
import com.renbelia.resistorscanner.Scanner.eColors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.renbelia.resistorscanner.Scanner.eColors.*;

/**
 * The scanner as MainActivity makes it, on drawn pictures.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    private static final Rect BODY = new Rect(100, 100, 220, 140);
    /**
     * A new app is started before every test, so ring-count changes and overrides do not carry
     * over.
     */
    private ResistorScannerWrapper scanner;

    @Before
    public void startApp() {
        scanner = DeviceShadows.startApp().get().scanner;
    }

    /**
     * The three calls must run in this order for each picture; the result holds one ring name per
     * band drawn, for the first resistor found.
     */
    private String[] scan(eColors... bands) {
        scanner.setCurrent(ResistorPictures.draw(320, 240, BODY, bands));
        scanner.adjustCurrent();
        scanner.processCurrent();
        // The scanner's row can be longer than the bands drawn, with null in the unused slots, so
        // it is cut to the band count.
        return Arrays.copyOf(scanner.getRingsStrings()[0], bands.length);
    }

    @Test
    public void findsTheResistorAndReadsItsBandsAndValue() {
        assertArrayEquals(new String[]{"Yellow", "Purple", "Red", "Gold"}, scan(YELLOW, PURPLE, RED, GOLD));
        assertEquals("4.7 k Ohm", scanner.getResistancesString()[0]);
        // The first four entries are left, top, width and height of the found body, checked to
        // within 2 and 4 pixels.
        int[] pos = scanner.getResPosData();
        assertTrue(Math.abs(pos[0] - BODY.left) <= 2 && Math.abs(pos[1] - BODY.top) <= 2);
        assertTrue(Math.abs(pos[2] - BODY.width()) <= 4 && Math.abs(pos[3] - BODY.height()) <= 4);
        assertEquals(-1, pos[4]);
        assertTrue(scanner.validateResistor(0));
        // A null first ring for the second resistor shows only one resistor was found.
        assertNull(scanner.getRingsStrings()[1][0]);
    }

    @Test
    public void tellsAllTwelveColoursApart() {
        // With six rings every colour gets a slot, so two pictures cover all twelve.
        scanner.setNumberOfRings(6);
        assertArrayEquals(new String[]{"Red", "Orange", "Yellow", "Green", "Blue", "Purple"},
                scan(RED, ORANGE, YELLOW, GREEN, BLUE, PURPLE));
        assertArrayEquals(new String[]{"Brown", "Black", "Grey", "White", "Gold", "Silver"},
                scan(BROWN, BLACK, GREY, WHITE, GOLD, SILVER));
    }

    @Test
    public void readsAToleranceBandThatComesFirstAsLast() {
        // A gold band drawn first is read as the last band, so the digits are still 4 and 7 times
        // 100.
        assertArrayEquals(new String[]{"Yellow", "Purple", "Red", "Gold"}, scan(GOLD, RED, PURPLE, YELLOW));
        assertEquals("4.7 k Ohm", scanner.getResistancesString()[0]);
    }

    @Test
    public void keepsNoMoreBandsThanTheRingCount() {
        // With the default of four rings the fifth slot stays -1, and the first four bands give
        // digits 1 and 0 times 1, so 10.0 Ohm.
        scan(BROWN, BLACK, BLACK, RED, BROWN);
        assertEquals(-1, scanner.getCurrentRings()[4]);
        assertEquals("10.0 Ohm", scanner.getResistancesString()[0]);
    }

    @Test
    public void valuesFollowTheBandCode() {
        scan(YELLOW, PURPLE, RED, GOLD);
        // Six ring slots per row, -1 marking an unused one. The rows read 1 and 0 times 0.1, 2 and
        // 2 times 0.01, a five-band 1, 0, 0 times 100, a gold digit, and only two rings; the last
        // two have no value.
        int[][] codes = {
                {BROWN.getValue(), BLACK.getValue(), GOLD.getValue(), GOLD.getValue(), -1, -1},
                {RED.getValue(), RED.getValue(), SILVER.getValue(), GOLD.getValue(), -1, -1},
                {BROWN.getValue(), BLACK.getValue(), BLACK.getValue(), RED.getValue(), BROWN.getValue(), -1},
                {BROWN.getValue(), GOLD.getValue(), RED.getValue(), GOLD.getValue(), -1, -1},
                {BROWN.getValue(), BLACK.getValue(), -1, -1, -1, -1}};
        String[] values = {"1.0 Ohm", "0.22 Ohm", "10.0 k Ohm", null, null};
        for (int i = 0; i < codes.length; i++) {
            for (int ring = 0; ring < 6; ring++) {
                // All six slots are written every time, so the rings of one row never leak into
                // the next.
                scanner.overrideRing(0, ring, codes[i][ring]);
            }
            // The value is worked out again from the overridden rings alone, without a new
            // picture.
            scanner.processRings();
            assertEquals(values[i], scanner.getResistancesString()[0]);
        }
    }

    @Test
    public void liveScanGivesTheMajorityOfThreeFrames() {
        // This rectangle is centred in the 320 by 240 picture, at (160, 120).
        Rect centred = new Rect(100, 100, 220, 140);
        eColors[][] frames = {{YELLOW, PURPLE, RED, GOLD}, {BROWN, BLACK, RED, GOLD}, {YELLOW, PURPLE, RED, GOLD}};
        String[] rings = null;
        for (eColors[] frame : frames) {
            scanner.setCurrent(ResistorPictures.draw(320, 240, centred, frame));
            scanner.adjustCurrent();
            scanner.processCurrentLive();
            // The averaged reading is taken after every frame; after the third, two of three
            // frames read 4.7 k, and the unused ring slots are null.
            rings = scanner.getFirstRingsAveragedStrings();
        }
        assertArrayEquals(new String[]{"Yellow", "Purple", "Red", "Gold", null, null}, rings);
        assertEquals("4.7 k Ohm", scanner.getFirstAveragedResistancesString());
    }
}
