/*
 * Stand-in for the equalizer dialog library com.bullhead.equalizer, which no registry here
 * serves: a dialog that works on one audio session with android.media.audiofx effects, one
 * control for each band level, the preset, the bass strength and the reverb preset. Each change
 * goes to its effect and into Settings.
 */
package com.bullhead.equalizer;

import android.content.res.ColorStateList;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

public class DialogEqualizerFragment extends DialogFragment {

    private static final String[] REVERBS = {"Nenhum", "Sala pequena", "Sala média", "Sala grande",
            "Salão médio", "Salão grande", "Placa"};

    private int audioSessionId;
    private int themeColor;
    private int textColor;
    private int cardColor;
    private int darkColor;
    private int accentColor;

    private Equalizer equalizer;
    private BassBoost bassBoost;
    private PresetReverb presetReverb;
    private final List<SeekBar> bands = new ArrayList<>();
    // Set while the band bars follow a preset, so that their listeners keep the preset.
    private boolean followingPreset;

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        equalizer = new Equalizer(0, audioSessionId);
        bassBoost = new BassBoost(0, audioSessionId);
        presetReverb = new PresetReverb(0, audioSessionId);
        equalizer.setEnabled(Settings.isEqualizerEnabled);
        bassBoost.setEnabled(Settings.isEqualizerEnabled);
        presetReverb.setEnabled(Settings.isEqualizerEnabled);
        short bandCount = equalizer.getNumberOfBands();
        if (Settings.isEqualizerReloaded) {
            if (Settings.seekbarpos == null || Settings.seekbarpos.length != bandCount) {
                // no saved band levels: flat
                Settings.seekbarpos = new int[bandCount];
            }
            if (Settings.presetPos > 0) {
                usePreset(Settings.presetPos);
            } else {
                for (short band = 0; band < bandCount; band++) {
                    equalizer.setBandLevel(band, (short) Settings.seekbarpos[band]);
                }
            }
            bassBoost.setStrength(Settings.bassStrength);
            presetReverb.setPreset(Settings.reverbPreset);
        } else {
            Settings.seekbarpos = new int[bandCount];
            for (short band = 0; band < bandCount; band++) {
                Settings.seekbarpos[band] = equalizer.getBandLevel(band);
            }
        }

        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(themeColor);
        TextView title = label("Equalizador");
        title.setBackgroundColor(darkColor);
        title.setTextSize(20);
        root.addView(title);

        List<String> presets = new ArrayList<>();
        presets.add("Personalizado");
        for (short preset = 0; preset < equalizer.getNumberOfPresets(); preset++) {
            presets.add(equalizer.getPresetName(preset));
        }
        root.addView(spinner(presets.toArray(new String[0]), Settings.presetPos, position -> {
            if (position > 0) {
                usePreset(position);
            }
        }));

        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(cardColor);
        short[] range = equalizer.getBandLevelRange();
        for (short band = 0; band < bandCount; band++) {
            final short index = band;
            card.addView(label((equalizer.getCenterFreq(band) / 1000) + " Hz"));
            SeekBar bar = seekBar(range[1] - range[0], Settings.seekbarpos[band] - range[0], progress -> {
                equalizer.setBandLevel(index, (short) (progress + range[0]));
                Settings.seekbarpos[index] = progress + range[0];
                if (!followingPreset) {
                    Settings.presetPos = 0;
                }
            });
            bands.add(bar);
            card.addView(bar);
        }
        root.addView(card);

        root.addView(label("Graves"));
        root.addView(seekBar(1000, Settings.bassStrength, progress -> {
            bassBoost.setStrength((short) progress);
            Settings.bassStrength = (short) progress;
        }));
        root.addView(label("Reverberação"));
        root.addView(spinner(REVERBS, Settings.reverbPreset, position -> {
            presetReverb.setPreset((short) position);
            Settings.reverbPreset = (short) position;
        }));

        Button close = new Button(getContext());
        close.setText("Fechar");
        close.setOnClickListener(v -> dismiss());
        root.addView(close);
        storeModel();

        ScrollView scroll = new ScrollView(getContext());
        scroll.addView(root);
        return scroll;
    }

    @Override
    public void onDestroy() {
        if (equalizer != null) {
            equalizer.release();
            bassBoost.release();
            presetReverb.release();
        }
        super.onDestroy();
    }

    /** Applies equalizer preset position - 1 and moves the band bars to its levels. */
    private void usePreset(int position) {
        equalizer.usePreset((short) (position - 1));
        Settings.presetPos = position;
        followingPreset = true;
        for (short band = 0; band < Settings.seekbarpos.length; band++) {
            Settings.seekbarpos[band] = equalizer.getBandLevel(band);
            if (band < bands.size()) {
                bands.get(band).setProgress(Settings.seekbarpos[band] - equalizer.getBandLevelRange()[0]);
            }
        }
        followingPreset = false;
        storeModel();
    }

    /** Copies Settings into Settings.equalizerModel, which MainActivity saves. */
    private static void storeModel() {
        if (Settings.equalizerModel == null) {
            Settings.equalizerModel = new EqualizerModel();
        }
        Settings.equalizerModel.setSeekbarpos(Settings.seekbarpos);
        Settings.equalizerModel.setPresetPos(Settings.presetPos);
        Settings.equalizerModel.setReverbPreset(Settings.reverbPreset);
        Settings.equalizerModel.setBassStrength(Settings.bassStrength);
    }

    private interface Change {
        void to(int value);
    }

    private TextView label(String text) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextColor(textColor);
        label.setPadding(16, 8, 16, 8);
        return label;
    }

    private SeekBar seekBar(int max, int progress, Change change) {
        SeekBar bar = new SeekBar(getContext());
        bar.setMax(max);
        bar.setProgress(progress);
        bar.setProgressTintList(ColorStateList.valueOf(accentColor));
        bar.setThumbTintList(ColorStateList.valueOf(accentColor));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                change.to(value);
                storeModel();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return bar;
    }

    private Spinner spinner(String[] items, int selected, Change change) {
        Spinner spinner = new Spinner(getContext());
        spinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, items));
        spinner.setSelection(selected, false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                change.to(position);
                storeModel();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return spinner;
    }

    public static class Builder {
        private final DialogEqualizerFragment fragment = new DialogEqualizerFragment();

        public Builder setAudioSessionId(int audioSessionId) {
            fragment.audioSessionId = audioSessionId;
            return this;
        }

        public Builder themeColor(int color) {
            fragment.themeColor = color;
            return this;
        }

        public Builder textColor(int color) {
            fragment.textColor = color;
            return this;
        }

        public Builder accentAlpha(int color) {
            fragment.cardColor = color;
            return this;
        }

        public Builder darkColor(int color) {
            fragment.darkColor = color;
            return this;
        }

        public Builder setAccentColor(int color) {
            fragment.accentColor = color;
            return this;
        }

        public DialogEqualizerFragment build() {
            return fragment;
        }
    }
}
