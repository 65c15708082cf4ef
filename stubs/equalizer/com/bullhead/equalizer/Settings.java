/*
 * Stand-in for the equalizer dialog library com.bullhead.equalizer, which no registry here
 * serves: the equalizer state that the dialog keeps and MainActivity saves and restores.
 */
package com.bullhead.equalizer;

public class Settings {
    public static boolean isEqualizerEnabled;
    // When set, the dialog opens with the values below applied.
    public static boolean isEqualizerReloaded;
    // Band levels in millibels, one for each band.
    public static int[] seekbarpos;
    // 0 for the custom band levels, else the equalizer preset + 1.
    public static int presetPos;
    public static short reverbPreset;
    public static short bassStrength;
    public static EqualizerModel equalizerModel;
}
