/*
 * Stand-in for the equalizer dialog library com.bullhead.equalizer, which no registry here
 * serves: the equalizer values as one object, kept in Settings.equalizerModel.
 */
package com.bullhead.equalizer;

public class EqualizerModel {
    private int[] seekbarpos;
    private int presetPos;
    private short reverbPreset;
    private short bassStrength;

    public int[] getSeekbarpos() {
        return seekbarpos;
    }

    public void setSeekbarpos(int[] seekbarpos) {
        this.seekbarpos = seekbarpos;
    }

    public int getPresetPos() {
        return presetPos;
    }

    public void setPresetPos(int presetPos) {
        this.presetPos = presetPos;
    }

    public short getReverbPreset() {
        return reverbPreset;
    }

    public void setReverbPreset(short reverbPreset) {
        this.reverbPreset = reverbPreset;
    }

    public short getBassStrength() {
        return bassStrength;
    }

    public void setBassStrength(short bassStrength) {
        this.bassStrength = bassStrength;
    }
}
