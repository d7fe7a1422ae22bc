/*
 * Assigns each eColors constant a fixed number from 1 to 12, indexed by the constant's ordinal, so
 * lookups stay correct if the enum's declaration order changes. Entries for constants not named
 * here stay 0. A NoSuchFieldError for a named constant that the enum lacks is ignored, so the
 * class still loads and only that entry stays 0.
 */
package com.renbelia.resistorscanner;

import com.renbelia.resistorscanner.Scanner.eColors;

final class ColorSwitchMap {
    /**
     * Sized from the enum at load time, so every ordinal has a slot.
     */
    static final int[] CASE_NUMBERS = new int[eColors.values().length];

    static {
        try {
            CASE_NUMBERS[eColors.BLACK.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            CASE_NUMBERS[eColors.BROWN.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            CASE_NUMBERS[eColors.RED.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        try {
            CASE_NUMBERS[eColors.ORANGE.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {}
        try {
            CASE_NUMBERS[eColors.YELLOW.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {}
        try {
            CASE_NUMBERS[eColors.GREEN.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {}
        try {
            CASE_NUMBERS[eColors.BLUE.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {}
        try {
            CASE_NUMBERS[eColors.PURPLE.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {}
        try {
            CASE_NUMBERS[eColors.GREY.ordinal()] = 9;
        } catch (NoSuchFieldError ignored) {}
        try {
            CASE_NUMBERS[eColors.WHITE.ordinal()] = 10;
        } catch (NoSuchFieldError ignored) {}
        try {
            CASE_NUMBERS[eColors.SILVER.ordinal()] = 11;
        } catch (NoSuchFieldError ignored) {}
        try {
            CASE_NUMBERS[eColors.GOLD.ordinal()] = 12;
        } catch (NoSuchFieldError ignored) {}
    }
}
