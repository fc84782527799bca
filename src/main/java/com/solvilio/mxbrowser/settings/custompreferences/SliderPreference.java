package com.solvilio.mxbrowser.settings.custompreferences;

import android.content.Context;
import android.os.Build;
import android.preference.Preference;
import android.view.View;
import android.widget.SeekBar;

import com.solvilio.mxbrowser.R;
import com.solvilio.mxbrowser.settings.SimpleOnSeekBarChangeListener;

/**
 * A preference with a SeekBar that works in tenths of the value: a value of 1.5 is progress 15.
 * The SeekBar carries the tag, so one listener can serve several sliders. The summary shows the
 * value.
 */
public class SliderPreference extends Preference {

    private final int tag;
    private final int minValue;
    private final int maxValue;
    private float value;
    private SimpleOnSeekBarChangeListener sliderListener;

    public SliderPreference(Context context, int tag, float value, int minValue, int maxValue) {
        super(context);
        setLayoutResource(R.layout.preference_slider);
        this.tag = tag;
        this.minValue = minValue;
        this.maxValue = maxValue;
        setSeekBarInitValue(value);
    }

    public void setSliderListener(SimpleOnSeekBarChangeListener sliderListener) {
        this.sliderListener = sliderListener;
        notifyChanged();
    }

    public void setSeekBarInitValue(float value) {
        this.value = value;
        setSummary(String.valueOf(value));
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        SeekBar seekBar = view.findViewById(R.id.seekbar);
        // The listener is removed while the bar is set up, so binding reports no change.
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setTag(tag);
        // SeekBar.setMin exists from API 26 on; below it the bar starts at 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) seekBar.setMin(minValue * 10);
        seekBar.setMax(maxValue * 10);
        seekBar.setProgress(Math.round(value * 10));
        seekBar.setEnabled(isEnabled());
        seekBar.setOnSeekBarChangeListener(sliderListener);
    }
}
