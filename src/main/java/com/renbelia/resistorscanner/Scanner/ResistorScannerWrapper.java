/*
 * Wraps a native resistor detector that works on OpenCV Mats. A caller sets the current image
 * (setCurrent, setCurrentImageLive, or initImgs followed by setCurrent(Mat)) and may zoom, adjust
 * or flip it. A process method then chooses the scan task in the shared ResDetectData, and
 * doProcess passes a BGR copy and that object to native code. Getters then read resistances, ring
 * colour codes and position rectangles back as numbers or display strings. A three-slot history of
 * the first resistor's rings gives a majority vote across successive frames, and scanner settings
 * and the cascade path are passed straight to native code.
 */
package com.renbelia.resistorscanner.Scanner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class ResistorScannerWrapper {

    private final String TAG = "ResistorScannerWrapper";
    /**
     * Task codes written into ResDetectData.resScanTask before each native scan; processCurrent
     * picks ALL for a fresh image and FIND_RINGS once results for it exist.
     */
    public final int RES_SCAN_TASK_ALL = 1;
    public final int RES_SCAN_TASK_FIND_RES = 2;
    public final int RES_SCAN_TASK_FIND_RINGS = 3;
    public final int RES_SCAN_TASK_FIND_RESISTANCE = 4;

    public final int RING_AVG_TOTAL_CNT = 3;

    /**
     * Slot in ringAvgData that the next getFirstRingsAveraged call overwrites; it cycles 0, 1, 2,
     * 0.
     */
    private int ringAvgIndex = 0;
    /**
     * Slot that won the last majority vote; getFirstAveragedResistancesString reads the resistance
     * stored in the same slot.
     */
    private int foundRingAvgIndex = 0;

    public int MAX_RES_CNT = 5;
    public int MAX_RING_CNT_PER_RES = 6;

    native public void nativeInit();

    native public void nativeFindRings(long matAddr, ResDetectData resDetectData);

    native public void nativeFindRingsLive(long matAddr, ResDetectData resDetectData);

    native public void nativeLoadCascade(String cascadePath);

    native public void nativeResize(long matAddr, int zoomVal);

    native public void nativeContrastBrightness(long matAddr, int brightVal, int contrVal);

    native public void nativeSetDbSettings(ResistorScannerSettings dbSett);

    private boolean isImgInitialized = false;

    private String cascadePathAbs = null;

    /**
     * Cleared whenever the image changes through setCurrent or flipCurrent, and set after each
     * doProcess, so repeated processCurrent calls on one image only search for rings.
     */
    private boolean currentImgResAreFound = false;

    /**
     * Size of the rectangle that processCurrentLive centres on the image as the one resistor
     * position.
     */
    private int liveDetResWidth = 20;
    private int liveDetResHeight = 10;

    /**
     * Neutral defaults: zoom 0, brightness 0 and contrast 100 make adjustCurrent skip the native
     * calls.
     */
    private int zoom = 0;
    private int brightness = 0;
    private int contrast = 100;

    private ResDetectData resDetectData;

    private Mat currentImage;
    private Mat flippedImage;
    private Mat processedImage;

    private int[][] ringAvgData;

    private float[] resistanceAvgData;

    private ResistorScannerSettings resScanSett;

    private Size imgSize;

    public ResistorScannerWrapper(int maxResCnt, int maxRingPerRes) {
        resScanSett = new ResistorScannerSettings();
        resDetectData = new ResDetectData(maxResCnt, maxRingPerRes);
        imgSize = new Size(0, 0);

        // Field initializers run before this body, so the history is always 3 by 6 (the field
        // values), whatever maxRingPerRes is passed.
        ringAvgData = new int[RING_AVG_TOTAL_CNT][MAX_RING_CNT_PER_RES];
        resistanceAvgData = new float[RING_AVG_TOTAL_CNT];

        nativeInit();
    }

    private void clearResData() {
        for (int i = 0; i < resDetectData.resistances.length; i++) {
            // -1 marks "no resistance found"; resistanceDoubleToString turns any value of 0 or
            // less into null.
            resDetectData.resistances[i] = -1;
        }
    }

    private void doProcess() {
        if (currentImage != null) {
            try {
                // Keeps the processed Mat when its size still matches, so frames of the same size
                // reuse one buffer.
                if (processedImage == null || processedImage.rows() != currentImage.rows() || processedImage.cols() != currentImage.cols()) {
                    if (processedImage != null) {
                        processedImage.release();
                    }
                    processedImage = new Mat(currentImage.rows(), currentImage.cols(), currentImage.type());
                }

                // The native detector gets a BGR image; the result is converted back to RGBA so
                // getProcessedBitmap can hand it to matToBitmap.
                Imgproc.cvtColor(currentImage, processedImage, Imgproc.COLOR_RGBA2BGR);

                // Images of 10 pixels or fewer in either direction skip detection, and the
                // previous results are left in place.
                if (processedImage.cols() > 10 && processedImage.rows() > 10) {
                    clearResData();
                    nativeFindRings(processedImage.getNativeObjAddr(), resDetectData);
                }
                Imgproc.cvtColor(processedImage, processedImage, Imgproc.COLOR_BGR2RGBA);

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Set even when the native call did not run or threw, so the next processCurrent looks
            // only for rings.
            currentImgResAreFound = true;
        }
    }

    public void adjustCurrent() {
        try {
            // Requires currentImage to be set; both native calls change it in place.
            if (zoom != 0) {
                nativeResize(currentImage.getNativeObjAddr(), zoom);
            }
            if (brightness != 0 || contrast != 100) {
                nativeContrastBrightness(currentImage.getNativeObjAddr(), brightness, contrast);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deinitImgs() {
        // Calls release on all three Mats, so initImgs must have run first.
        currentImage.release();
        processedImage.release();
        flippedImage.release();
        isImgInitialized = false;
    }

    public void flipCurrent() {
        // Flipping around the vertical axis and then the horizontal axis turns the image by 180
        // degrees; flippedImage is the scratch buffer between the two steps.
        Core.flip(currentImage, flippedImage, 1);
        Core.flip(flippedImage, currentImage, 0);
        currentImgResAreFound = false;
    }

    public int getColorTendencyCnt() {
        return resDetectData.colorTendencies.length;
    }

    public Bitmap getCurrentBitmap() {
        if (currentImage == null) {
            return null;
        }
        // OpenCV's matToBitmap accepts only 8-bit Mats with 1, 3 or 4 channels, so other types
        // return null rather than failing inside the conversion.
        if (currentImage.type() != CvType.CV_8UC1 && currentImage.type() != CvType.CV_8UC3 && currentImage.type() != CvType.CV_8UC4) {
            return null;
        }
        if (currentImage.cols() <= 0 || currentImage.rows() <= 0) {
            return null;
        }
        Bitmap outbmp = Bitmap.createBitmap(currentImage.cols(), currentImage.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(currentImage, outbmp);
        return outbmp;
    }

    public Mat getCurrentImage() {
        return currentImage;
    }

    public int[] getCurrentRings() {
        // Copies at most the first six ring codes, which in the resIndex * MAX_RING_CNT_PER_RES
        // layout are the first resistor's rings; slots not copied stay 0.
        int[] outArr = new int[6];
        for (int i = 0; i < resDetectData.rings.length; i++) {
            if (i >= outArr.length) {
                break;
            }
            outArr[i] = resDetectData.rings[i];
        }
        return outArr;
    }

    public String getFirstAveragedResistancesString() {
        // Reads the slot picked by the latest getFirstRingsAveraged call, so call that method
        // first for the two results to match.
        return resistanceDoubleToString(resistanceAvgData[foundRingAvgIndex]);
    }

    public int[] getFirstRingsAveraged() {
        int resIndex = 0;

        // Writes the first resistor's current rings into the ring buffer, padding any position
        // beyond rings.length with OTHER.
        for (int ringIndex = 0; ringIndex < MAX_RING_CNT_PER_RES; ringIndex++) {
            int ringValue = eColors.OTHER.getValue();
            int index = (resIndex * MAX_RING_CNT_PER_RES) + ringIndex;
            if (index < resDetectData.rings.length) {
                ringValue = resDetectData.rings[index];
            }
            ringAvgData[ringAvgIndex][ringIndex] = ringValue;
        }
        resistanceAvgData[ringAvgIndex] = resDetectData.resistances[resIndex];

        //Find max matches value
        int maxMatches = 0;
        // Each slot counts how many slots from itself onward hold identical rings. Example: slots
        // A, B, A give counts 2, 1, 1, so slot 0 wins. Because the test is strictly greater, a tie
        // keeps the lower slot.
        for (int i = 0; i < ringAvgData.length; i++) {
            boolean isNoMismatch = true;
            int matches = 0;
            for (int u = i; u < ringAvgData.length; u++) {
                isNoMismatch = true;
                for (int s = 0; s < ringAvgData[i].length; s++) {
                    if (ringAvgData[i][s] != ringAvgData[u][s]) {
                        isNoMismatch = false;
                    }
                }
                if (isNoMismatch) {
                    matches++;
                }
            }
            if (matches > maxMatches) {
                maxMatches = matches;
                foundRingAvgIndex = i;
            }
        }

        ringAvgIndex++;
        if (ringAvgIndex >= RING_AVG_TOTAL_CNT) {
            ringAvgIndex = 0;
        }

        // Returns the internal row itself, not a copy, so a caller that changes it also changes
        // the vote history.
        return ringAvgData[foundRingAvgIndex];
    }

    public String[] getFirstRingsAveragedStrings() {
        String[] outArr = new String[MAX_RING_CNT_PER_RES];
        int[] ringsIntArr = getFirstRingsAveraged();

        for (int i = 0; i < MAX_RING_CNT_PER_RES; i++) {
            // Codes 0 to 12 map to names by position in eColors.values(); -1 or anything out of
            // range becomes null.
            if (ringsIntArr[i] >= 0 && ringsIntArr[i] <= eColors.OTHER.getValue()) {
                outArr[i] = eColors.values()[ringsIntArr[i]].getName();
            } else {
                outArr[i] = null;
            }
        }
        return outArr;
    }

    public int getImgHeight() {
        if (imgSize != null) {
            return (int) imgSize.height;
        }
        return 0;
    }

    public int getImgWidth() {
        if (imgSize != null) {
            return (int) imgSize.width;
        }
        return 0;
    }

    public int getMaxResCnt() {
        return resDetectData.resistances.length;
    }

    public Bitmap getProcessedBitmap() {
        if (processedImage == null) {
            return null;
        }
        if (processedImage.cols() > 0 && processedImage.rows() > 0) {
            Bitmap outbmp = Bitmap.createBitmap(processedImage.cols(), processedImage.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(processedImage, outbmp);
            return outbmp;
        }
        return null;
    }

    public Mat getProcessedImage() {
        // Falls back to the unprocessed image when nothing has been processed yet.
        return processedImage == null ? currentImage : processedImage;
    }

    public int[] getResPosData() {
        return resDetectData.resPosData;
    }

    public ResistorScannerSettings getResScanSett() {
        return resScanSett;
    }

    public String[] getResistancesString() {
        String[] outArr = new String[resDetectData.resistances.length];

        for (int i = 0; i < resDetectData.resistances.length; i++) {
            outArr[i] = resistanceDoubleToString(resDetectData.resistances[i]);
        }
        return outArr;
    }

    public int[][] getRings() {
        // Splits the flat rings array into one row per resistor at index res_i * 6 + ring_i; for
        // example resistor 1, ring 2 reads index 8. Positions past the array are filled with
        // OTHER.
        int[][] outArr = new int[MAX_RES_CNT][MAX_RING_CNT_PER_RES];

        for (int res_i = 0; res_i < MAX_RES_CNT; res_i++) {
            for (int ring_i = 0; ring_i < MAX_RING_CNT_PER_RES; ring_i++) {
                int ringValue = eColors.OTHER.getValue();
                int index = res_i * MAX_RING_CNT_PER_RES + ring_i;
                if (index < resDetectData.rings.length) {
                    ringValue = resDetectData.rings[index];
                }
                outArr[res_i][ring_i] = ringValue;
            }
        }
        return outArr;
    }

    public String[][] getRingsStrings() {
        String[][] outArr = new String[MAX_RES_CNT][MAX_RING_CNT_PER_RES];
        int[][] ringsIntArr = getRings();

        for (int res_i = 0; res_i < MAX_RES_CNT; res_i++) {
            for (int ring_i = 0; ring_i < MAX_RING_CNT_PER_RES; ring_i++) {
                if (ringsIntArr[res_i][ring_i] >= 0 && ringsIntArr[res_i][ring_i] <= eColors.OTHER.getValue()) {
                    outArr[res_i][ring_i] = eColors.values()[ringsIntArr[res_i][ring_i]].getName();
                } else {
                    outArr[res_i][ring_i] = null;
                }
            }
        }
        return outArr;
    }

    public boolean imgsInititalized() {
        return isImgInitialized;
    }

    public void initImgs(int newWidth, int newHeight) {
        if (imgSize == null) {
            imgSize = new Size(0, 0);
        }

        imgSize.width = newWidth;
        imgSize.height = newHeight;

        if (currentImage != null && !currentImage.empty()) {
            currentImage.release();
        }
        if (processedImage != null && !processedImage.empty()) {
            processedImage.release();
        }
        if (flippedImage != null && !flippedImage.empty()) {
            flippedImage.release();
        }
        // All three buffers are 8-bit RGBA of the requested size, and the old native memory is
        // released first.
        currentImage = new Mat(newHeight, newWidth, CvType.CV_8UC4);
        processedImage = new Mat(newHeight, newWidth, CvType.CV_8UC4);
        flippedImage = new Mat(newHeight, newWidth, CvType.CV_8UC4);
        isImgInitialized = true;
    }

    public void loadCascade(String path) {
        nativeLoadCascade(path);
    }

    public void overrideRing(int resIndex, int ringIndex, int value) {
        // Uses the same flat layout as getRings; an index outside rings throws
        // ArrayIndexOutOfBoundsException.
        resDetectData.rings[resIndex * MAX_RING_CNT_PER_RES + ringIndex] = value;
    }

    public void processCurrent() {
        if (!currentImgResAreFound) {
            // The first scan of a new image runs the full task; later scans of the same image only
            // look for rings.
            resDetectData.resScanTask = RES_SCAN_TASK_ALL;
        } else {
            resDetectData.resScanTask = RES_SCAN_TASK_FIND_RINGS;
        }
        doProcess();
    }

    public void processCurrent(int resScanTask) {
        resDetectData.resScanTask = resScanTask;
        doProcess();
    }

    public void processCurrentLive() {
        //Calc live res pos data for capture
        resDetectData.resScanTask = RES_SCAN_TASK_FIND_RINGS;
        //Preset all entries after the first position rectangle to -1
        for (int i = 4; i < resDetectData.resPosData.length; i++) {
            // Only the first x, y, width, height group (indices 0 to 3) describes a resistor;
            // every later group is marked -1.
            resDetectData.resPosData[i] = -1;
        }

        resDetectData.resPosData[2] = liveDetResWidth;
        resDetectData.resPosData[3] = liveDetResHeight;
        // Centres the rectangle. Example: a 640x480 image with the default 20x10 rectangle gives x
        // = 320 - 10 = 310 and y = 240 - 5 = 235.
        resDetectData.resPosData[0] = currentImage.cols() / 2 - liveDetResWidth / 2;
        resDetectData.resPosData[1] = currentImage.rows() / 2 - liveDetResHeight / 2;
        doProcess();
    }

    public void processRings() {
        resDetectData.resScanTask = RES_SCAN_TASK_FIND_RESISTANCE;
        doProcess();
    }

    //Convert per definition inputted value to string output
    public String resistanceDoubleToString(double resistance) {
        // Rounds to two decimals by adding 0.5 and truncating. Example: 4700 becomes 4.7, then
        // 470.5 truncates to 470, giving "4.7 k Ohm"; 1500000 gives "1.5 M Ohm"; the -1
        // placeholder gives null.
        if (resistance <= 0) {
            return null;
        }
        String outString;
        if (resistance >= 1000000) {
            resistance /= 1000000;
            resistance = (double) ((int) ((resistance * 100) + 0.5)) / 100;
            outString = "" + resistance + " M Ohm";
        } else if (resistance >= 1000) {
            resistance /= 1000;
            resistance = (double) ((int) ((resistance * 100) + 0.5)) / 100;
            outString = "" + resistance + " k Ohm";
        } else {
            resistance = (double) ((int) ((resistance * 100) + 0.5)) / 100;
            outString = "" + resistance + " Ohm";
        }
        return outString;
    }

    public void setBrightness(int val) {
        brightness = val;
    }

    public void setColTend(eColTend colTend, int val) {
        if (resDetectData.colorTendencies != null) {
            // Indexed by the enum's value; TOTAL equals the array length, so it is not a valid
            // slot.
            resDetectData.colorTendencies[colTend.getValue()] = val;
        }
    }

    public void setContrast(int val) {
        contrast = val;
    }

    public void setCurrent(byte[] data) {
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bmp != null) {
            if (currentImage != null) {
                currentImage.release();
            }
            currentImage = new Mat(bmp.getWidth(), bmp.getHeight(), CvType.CV_8UC1);
            // OpenCV's bitmapToMat fills currentImage from the decoded bitmap; the found flag is
            // cleared so the next processCurrent runs the full task.
            Utils.bitmapToMat(bmp, currentImage);
            currentImgResAreFound = false;
        }
    }

    public void setCurrent(Bitmap bmp) {
        if (bmp != null) {
            if (currentImage != null) {
                currentImage.release();
            }
            currentImage = new Mat(bmp.getWidth(), bmp.getHeight(), CvType.CV_8UC1);
            Utils.bitmapToMat(bmp, currentImage);
            currentImgResAreFound = false;
        }
    }

    public void setCurrent(Mat mat) {
        if (mat != null && !mat.empty()) {
            //Keep mats, just copy data over
            mat.copyTo(currentImage);
            currentImgResAreFound = false;
        }
    }

    public void setCurrentImageLive(Mat currentImage) {
        // Stores the caller's Mat by reference and leaves the found flag alone, so the caller
        // keeps ownership and processCurrent keeps its previous task choice.
        this.currentImage = currentImage;
    }

    public void setFinResHorCropSensitivity(int sensitivity) {
        resDetectData.findResHorCropSensitivity = sensitivity;
    }

    public void setFindResMargin(int margin) {
        resDetectData.findResMargin = margin;
    }

    public void setFindResSensitivity(int sensitivity) {
        resDetectData.findResSensitivity = sensitivity;
    }

    public void setImgSize(int width, int height) {
        if (imgSize == null) {
            imgSize = new Size(0, 0);
        }
        imgSize.width = width;
        imgSize.height = height;
    }

    public void setLiveRectHeight(int liveRectHeight) {
        this.liveDetResHeight = liveRectHeight;
    }

    public void setLiveRectWidth(int liveRectWidth) {
        this.liveDetResWidth = liveRectWidth;
    }

    public void setNumberOfRings(int rings) {
        resDetectData.ringCnt = rings;
    }

    public void setResScanSett(ResistorScannerSettings resScanSett) {
        this.resScanSett = resScanSett;
        // Updates the Java copy and pushes the same object to native code in one step.
        nativeSetDbSettings(resScanSett);
    }

    public void setZoom(int val) {
        zoom = val;
    }

    public boolean validateResistor(int resIndex) {
        boolean isValid = true;
        //Check if resistor cnt is valid
        if (resDetectData.resistances.length < resIndex) {
            isValid = false;
        }
        //Check if resistance is valid, if ring values are in valid range
        if (resDetectData.rings.length < ((resIndex + 1) * MAX_RING_CNT_PER_RES)) {
            isValid = false;
        }
        if (!isValid) {
            return false;
        }

        // Checks ringCnt codes starting at the resistor's first slot. Example: resIndex 1 with
        // ringCnt 4 checks indices 6 to 9. Because ringCnt starts at 0, the loop does not run
        // until setNumberOfRings is called, and the resistor then counts as valid.
        for (int i = (resIndex * MAX_RING_CNT_PER_RES); i < (resIndex * MAX_RING_CNT_PER_RES) + resDetectData.ringCnt; i++) {
            //-1 is invalid color code, 12 is other color code
            if (resDetectData.rings[i] < 0 || resDetectData.rings[i] == eColors.OTHER.getValue()) {
                isValid = false;
            }
        }
        return isValid;
    }

    //Shared data
    class ResDetectData {

        public int findResMargin;
        public int findResHorCropSensitivity;
        public int findResSensitivity;
        public int ringCnt;

        public int liveDetLineWidth;
        public int settingsData;

        public int resScanTask;

        public float[] resistances;
        public int[] resPosData;
        public int[] rings;
        public int[] colorTendencies;

        ResDetectData(int maxResCnt, int maxRingPerRes) {
            resistances = new float[maxResCnt];
            // one x, y, width, height group per resistor
            resPosData = new int[maxResCnt * 4];
            // Rings are stored flat, with maxRingPerRes slots per resistor.
            rings = new int[maxResCnt * maxRingPerRes];
            colorTendencies = new int[eColTend.TOTAL.getValue()];
        }
    }

}
