/*
 * Plays one video file in a loop on a TextureView, scaled to fill the view without distortion. The
 * surface listener drives the lifecycle: when the texture becomes available a Surface is created
 * and start() builds or rebuilds the MediaPlayer. When the texture is destroyed the player and
 * Surface are released. mCurrentState tracks the player so pause, resume, stop and destroy only
 * act in states where they apply. setVideoPath should be called before the surface appears,
 * because start() does nothing without a path.
 */
package com.Renrivo.android.slitte.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.renrivo.utilities.logger.Log;

public class VideoTextureView extends TextureView
		implements TextureView.SurfaceTextureListener
{
	private static final String TAG = VideoTextureView.class.getSimpleName();

	////////////////////////////////////////////////////////////////////////
	// Constants
	//
	private static final int	STATE_ERROR					= -1;
	private static final int	STATE_IDLE					= 0;
	private static final int	STATE_PREPARING				= 1;
	private static final int	STATE_PREPARED				= 2;
	private static final int	STATE_PLAYING				= 3;
	private static final int	STATE_PAUSED				= 4;
	private static final int	STATE_PLAYBACK_COMPLETED	= 5;

	////////////////////////////////////////////////////////////////////////
	// Members
	private boolean		sourceChanged;
	/**
	 * Only IDLE, PREPARING, PLAYING and PAUSED are assigned here.
	 */
	private int			mCurrentState		= STATE_IDLE;
	private String		videoPath;
	private float		videoHeight;
	private float		videoWidth;
	private MediaPlayer	mediaPlayer;
	private Surface		surface;

	////////////////////////////////////////////////////////////////////////
	// Constructor
	//
	public VideoTextureView(Context context)
	{
		super(context);
		init();
	}

	public VideoTextureView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public VideoTextureView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	public VideoTextureView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	public void setVideoPath(String videoPath, boolean force)
	{
		Log.v(TAG, "setVideoPath()");
		// Parsed as (path set and different, ignoring case) or force. The first path never sets
		// the flag, but start() builds a player anyway when none exists.
		if (this.videoPath != null && !this.videoPath.equalsIgnoreCase(videoPath) || force)
		{
			sourceChanged = true;
		}
		this.videoPath = videoPath;
	}

	private void init()
	{
		Log.v(TAG, "init()");
		setSurfaceTextureListener(this);
	}

	public void start()
	{
		Log.v(TAG, "start()");
		if (videoPath != null)
		{
			// A changed source or a player outside playback state (idle after stop(), paused or
			// still preparing) is torn down and rebuilt. A player that is already playing the same
			// path is left running.
			if (sourceChanged && mediaPlayer != null)
			{
				destroy();
				setMediaPlayer();
			}
			else if (mediaPlayer == null)
			{
				setMediaPlayer();
			}
			else if (!isInPlaybackState())
			{
				destroy();
				setMediaPlayer();
			}

		}
		// Cleared even when no path is set, so a change is acted on at most once.
		sourceChanged = false;
		
	}

	public void resume()
	{
		Log.v(TAG, "resume()");
		if (mediaPlayer != null)
		{
			// Only a paused player restarts; the transform is reapplied in case the view size
			// changed while paused.
			if (mCurrentState == STATE_PAUSED)
			{
				mediaPlayer.start();
				mCurrentState = STATE_PLAYING;
				updateVideoSize();
			}
		}
	}

	public void pause()
	{
		Log.v(TAG, "pause()");
		if (mediaPlayer != null)
		{
			if (isInPlaybackState())
			{
				if (mCurrentState != STATE_PAUSED)
				{
					mCurrentState = STATE_PAUSED;
					mediaPlayer.pause();
				}
			}
		}
	}

	public void stop()
	{
		Log.v(TAG, "stop()");
		if (mediaPlayer != null)
		{
			if (isInPlaybackState())
			{
				mediaPlayer.stop();
			}
            // reset() keeps the player object but returns it to its uninitialized state, so the
            // next start() sees a non-playback state and rebuilds it.
            mCurrentState = STATE_IDLE;
			mediaPlayer.reset();
		}
	}

	public void destroy()
	{
		Log.v(TAG, "destroy()");
		if (mediaPlayer != null)
		{
			if (isInPlaybackState())
			{
				mediaPlayer.stop();
			}
			mCurrentState = STATE_IDLE;
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaced_texture,
			int width, int heigth)
	{
		Log.v(TAG, "onSurfaceTextureAvailable()");
		surface = new Surface(surfaced_texture);
		// Reattaches the new Surface to a player that survived while the texture was gone, then
		// lets start() create one if none exists.
		if (isInPlaybackState() && mediaPlayer != null)
		{
			mediaPlayer.setSurface(surface);
		}
		start();
		updateVideoSize();

	}

	private void setMediaPlayer()
	{
		Log.v(TAG, "setMediaPlayer()");

		// Video dimensions are read before playback so the first transform already has the right
		// aspect ratio.
		calculateVideoSize();
		if (mediaPlayer == null)
		{
			mediaPlayer = new MediaPlayer();
		}

		try
		{
			mediaPlayer.setDataSource(videoPath);
		} catch (Exception e)
		{
			e.printStackTrace();
			// When the data source cannot be set, the state is left unchanged and nothing plays.
			return;
		}
		mediaPlayer.setSurface(surface);
		mediaPlayer.setLooping(true);
		try
		{
			mediaPlayer.prepareAsync();
		} catch (IllegalStateException e)
		{
			e.printStackTrace();
			return;	
		}
		mCurrentState = STATE_PREPARING;
		// Once preparation finishes, playback starts at once and loops because of setLooping
		// above.
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				mp.start();
				mCurrentState = STATE_PLAYING;
			}
		});
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int heigth)
	{
		Log.v(TAG, "onSurfaceTextureSizeChanged()");
		updateVideoSize();
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
	{
		Log.v(TAG, "onSurfaceTextureDestroyed()");
		destroy();
		if (this.surface != null)
		{
			this.surface.release();
			this.surface = null;
		}
		// Returning true tells TextureView the SurfaceTexture may be released now that the player
		// and Surface have let go of it.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface)
	{
	}

	private void calculateVideoSize()
	{
		Log.v(TAG, "calculateVideoSize()");
		try
		{
			MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
			metaRetriever.setDataSource(videoPath);
			String height = metaRetriever
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
			String width = metaRetriever
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			// If metadata reading fails, the previous dimensions are kept, starting at 0.
			videoHeight = Float.parseFloat(height);
			videoWidth = Float.parseFloat(width);

		} catch (Exception e)
		{
			e.printStackTrace();
		}
		updateVideoSize();
	}

	private void updateVideoSize()
	{
		Log.v(TAG, "updateVideoSize()");

		// Center-crop scaling: for a 1920x1080 video in a 1080x1080 view, hRatio is about 1.78 and
		// vRatio is 1, so scaleX becomes 1.78 around the center and the sides are cropped. If the
		// dimensions are 0, the ratios are NaN, both comparisons fail and the scale stays 1.
		float hRatio = videoWidth / videoHeight;
		float vRatio = ((float) getWidth()) / getHeight();

		float scaleX = 1f;
		float scaleY = 1f;
		if (hRatio > vRatio)
		{
			scaleX = hRatio / vRatio;
		}
		else if (vRatio > hRatio)
		{
			scaleY = vRatio / hRatio;
		}

		int px = getWidth() / 2;
		int py = getHeight() / 2;

		Matrix matrix = new Matrix();
		matrix.setScale(scaleX, scaleY, px, py);

		setTransform(null);
		setTransform(matrix);

	}

	private boolean isInPlaybackState()
	{
		Log.v(TAG, "isInPlaybackState()");
		// Counts only PREPARED, PLAYING and PLAYBACK_COMPLETED, so paused or preparing players are
		// treated as not playing.
		return mediaPlayer != null && mCurrentState != STATE_ERROR
				&& mCurrentState != STATE_IDLE &&  mCurrentState != STATE_PAUSED
                && mCurrentState != STATE_PREPARING;
	}
}
