/*
 * Ring colour codes with display names. Each value equals the constant's position, so the wrapper
 * turns a code into a name with values()[code]; OTHER, at 12, is the highest.
 */
package com.renbelia.resistorscanner.Scanner;

public enum eColors {

    BLACK(0, "Black"), BROWN(1, "Brown"), RED(2, "Red"), ORANGE(3, "Orange"), YELLOW(4, "Yellow"),
    GREEN(5, "Green"), BLUE(6, "Blue"), PURPLE(7, "Purple"), GREY(8, "Grey"),
    WHITE(9, "White"), SILVER(10, "Silver"), GOLD(11, "Gold"), OTHER(12, "Other");

    int value;
    String name;

    public final String getName() {
        return name;
    }

    public final int getValue() {
        return value;
    }

    eColors(int value, String name) {
        this.value = value;
        this.name = name;
    }

}
