package com.renbelia.resistorscanner;

import com.renbelia.resistorscanner.Scanner.eColors;

/**
 * Maps each eColors ordinal to a 1-based case number for switch statements. Any entry that is not
 * mapped stays 0, which matches no case.
 */
final class ColorSwitchMap {
    static final int[] $SwitchMap$com$renbelia$resistorscanner$Scanner$eColors = new int[eColors.values().length];

    static {
        // Each assignment is guarded on its own. A constant missing from eColors at run time only
        // leaves its slot at 0 instead of failing class initialization.
        try {
            $SwitchMap$com$renbelia$resistorscanner$Scanner$eColors[eColors.BLACK.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$renbelia$resistorscanner$Scanner$eColors[eColors.BROWN.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$renbelia$resistorscanner$Scanner$eColors[eColors.RED.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$renbelia$resistorscanner$Scanner$eColors[eColors.ORANGE.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$renbelia$resistorscanner$Scanner$eColors[eColors.YELLOW.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$renbelia$resistorscanner$Scanner$eColors[eColors.GREEN.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$renbelia$resistorscanner$Scanner$eColors[eColors.BLUE.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$renbelia$resistorscanner$Scanner$eColors[eColors.PURPLE.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$renbelia$resistorscanner$Scanner$eColors[eColors.GREY.ordinal()] = 9;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$renbelia$resistorscanner$Scanner$eColors[eColors.WHITE.ordinal()] = 10;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$renbelia$resistorscanner$Scanner$eColors[eColors.SILVER.ordinal()] = 11;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$renbelia$resistorscanner$Scanner$eColors[eColors.GOLD.ordinal()] = 12;
        } catch (NoSuchFieldError ignored) {}
    }
}
