package com.renbelia.resistorscanner.Scanner;

/**
 * Passed whole to native code through setResScanSett and nativeSetDbSettings.
 */
public class ResistorScannerSettings {

    //Settings for findResistor function
    public int newSizeWidth;
    public float scaleFactor;
    public int cascadeSizeW;
    public int cascadeSizeH;
    public int cascadeMinNeighbors;

    //Settings for cropResistor function

    public float cropResMinBgPc;
    public int cropResMaxDistToBg;

}
