package com.Renrivo.android.FTL.next;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Calibrates RecordStreamThread's crossing threshold from the levels it observes.
 */
public class StrangeMinVolumeTask extends AsyncTask<Void, Void, Void> {
	private List<Integer> values;
	private IVolumeSetter iVolumeSetter;
	private int index;

	public StrangeMinVolumeTask( IVolumeSetter iVolumeSetter ) {
		this.iVolumeSetter = iVolumeSetter;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		this.values = new ArrayList<Integer>();
		final Timer timer = new Timer();
		// sample the current volume every millisecond, then use three times the average as threshold
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				final int currentVolume = iVolumeSetter.getCurrentVolume();
				values.add( currentVolume );
				index++;
				// Fires after 2001 samples. An average peak of 400 gives a threshold of 1200.
				// Integer division truncates before the multiplication by 3.
				if( index > 2000 ){
					// At most 2001 × 32768 ≈ 65.6 million, which fits in an int.
					int total = 0;
					for( int p = 0 ; p < values.size(); p++ )
						total += values.get(p);
					int average = ( total / values.size() ) * 3;
					iVolumeSetter.setMinvolume(average);
					timer.cancel();
				}
			}
		}, 0l ,1l);

		return null;
	}
	
	public interface IVolumeSetter {
		int getCurrentVolume();
		void setMinvolume( int volume );
	}
}
