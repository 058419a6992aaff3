/*
 * Switch that tints its track whenever its checked state is set: the color manager's
 * menu-group-arrow color when checked, opaque light gray (195,195,195) otherwise. The thumb gets a
 * multiply filter with -1, which is opaque white, so it keeps its own colors.
 */
package com.Renrivo.android.slitte.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Switch;

import com.Renrivo.android.colors.ColorManager;

public class SwitchPlus extends Switch
{
	public SwitchPlus(Context context)
	{
		super(context);
	}

	public SwitchPlus(Context context,
					  AttributeSet attrs)
	{
		super(context,
			  attrs);
	}

	public SwitchPlus(Context context,
					  AttributeSet attrs,
					  int defStyle)
	{
		super(context,
			  attrs,
			  defStyle);
	}

	/**
	 * Setting the state and then recoloring keeps the track tint matched to every programmatic or
	 * user toggle that goes through setChecked.
	 */
	@Override
	public void setChecked(boolean checked)
	{
		super.setChecked(checked);
		changeColor(checked);
	}

	private void changeColor(boolean checked)
	{
		// getThumbDrawable and getTrackDrawable exist only from API 16, so older devices keep the
		// default look.
		if(Build.VERSION.SDK_INT >= 16)
		{
			int color = checked ? ColorManager.getINSTANCE().getMenuGroupArrow() : Color.argb(255, 195, 195, 195);
			try
			{
				Drawable mDrawable = getThumbDrawable();
				if(mDrawable != null)
					mDrawable.setColorFilter(-1, PorterDuff.Mode.MULTIPLY);
				mDrawable = getTrackDrawable();
				if(mDrawable != null)
					mDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
			}
			catch (NullPointerException e)
			{
				e.printStackTrace();
			}
		}
	}
}
