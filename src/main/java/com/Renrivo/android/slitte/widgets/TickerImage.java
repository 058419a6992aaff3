/*
 * View that draws a single bitmap at a fixed offset and then asks for another draw, so it repaints
 * continuously. Callers hand it the bitmap through setBitmap and the offset through setPadding.
 * The offset is applied to both axes, so a nonzero value moves the bitmap up and to the left.
 */
package com.Renrivo.android.slitte.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class TickerImage extends View
{
	////////////////////////////////////////////////////////////////////////
	// Members
	//
	private boolean m_bInitialized	= false;
	
	private Bitmap  m_Bitmap		= null;
	private Canvas  m_Canvas		= null;
	private int		m_padding		= 0;
	////////////////////////////////////////////////////////////////////////
	// Constructor
	//
	public TickerImage(Context context)
	{
		super(context);
		m_Canvas = new Canvas();
	}

	public TickerImage(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		m_Canvas = new Canvas();
	}
	
	public TickerImage(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		m_Canvas = new Canvas();
	}
	
	////////////////////////////////////////////////////////////////////////
	// Creation only
	//
	private void init()
	{
		// The flag makes any work placed here run on the first draw only, not once per frame.
		if (!m_bInitialized)
		{
			// do once initialization
			
			m_bInitialized = true;
		}
	}

	////////////////////////////////////////////////////////////////////////
	// Drawing
	//
	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		init();
		
		// draw m_Bitmap on given canvas
		if (m_Bitmap != null)
			canvas.drawBitmap( m_Bitmap, m_padding, m_padding, null );
		// Posting an invalidate from inside onDraw schedules the next frame, so a bitmap swapped
		// in through setBitmap appears without the caller invalidating.
		postInvalidate();
	}
	
	public void setBitmap( final Bitmap bitmap)
	{ m_Bitmap = bitmap; }
	
	/**
	 * A nonzero padding becomes minus half of itself, with integer division: 10 gives -5 and 7
	 * gives -3, so the bitmap is drawn shifted up and left by that many pixels.
	 */
	public void setPadding( final int padding)
	{ m_padding = (padding == 0) ? padding : padding / 2 * -1; }
}
