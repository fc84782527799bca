/*
 * Empty touch-tracking callbacks, so subclasses only need to implement onProgressChanged.
 */
package com.solvilio.mxbrowser.settings;

import android.widget.SeekBar;

public abstract class SimpleOnSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener
{

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{

	}
}
