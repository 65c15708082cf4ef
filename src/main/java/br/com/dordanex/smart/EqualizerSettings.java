/*
 * The field names become the JSON keys, as in the "seekbarpos":[...] that EqualizerTest looks for.
 */
package br.com.dordanex.smart;

/**
 * The equalizer's band levels and effects, which MainActivity stores as JSON under "equalizer".
 */
public class EqualizerSettings {
    public int[] seekbarpos;
    public int presetPos;
    public short reverbPreset;
    public short bassStrength;
}
