package com.Renrivo.android.FTL.next;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.Renrivo.android.FTL.FTL_EVENT;

/**
 * Estimates the dominant microphone frequency from threshold crossings, reports which side's tone
 * was heard, and exposes the peak level for calibration.
 */
public class RecordStreamThread extends Thread implements StrangeMinVolumeTask.IVolumeSetter{
	private long lastGoal;
	private boolean running = true;
	private OnFTLEventListener eventListener;
	private boolean paused = false;
	private int lastFrequency;
	/**
	 * Crossing threshold. It stays at 1500 until StrangeMinVolumeTask replaces it.
	 */
	private int minVolume = 1500;
	private int volume = 1500;
	private long lastFrequencyFailedCallback;
	
	public RecordStreamThread(OnFTLEventListener eventListener){
		this.eventListener = eventListener;
	}
	
	public boolean isPaused() {
		return paused;
	}
	
	public void onPause(){
		paused = true;
	}
	
	public void onResume(){
		paused = false;
	}
	
	@Override
	public void run() {
		final int minSize = AudioRecord.getMinBufferSize(44100,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize);
		
		final short[] inputBuffer = new short[minSize];
		
		while (running) {
			
			if( paused ) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			
			// 1 is AudioRecord.STATE_INITIALIZED. Until that state is reached, the loop spins
			// without sleeping.
			if( audioRecord.getState() != 1 )
				continue;
			
			// Recording starts on the first unpaused pass. The continue makes the next pass do the
			// first read.
			if( audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
				audioRecord.startRecording();
				continue;
			}
			
			
			final int numRead = audioRecord.read(inputBuffer, 0, inputBuffer.length);
			int numCrossing = 0;
			int firstPos = 0, lastPos = 0;
			
			// count threshold crossings to estimate the dominant frequency
			for (int p = 0, length = numRead - 1; p < length; p++) {
				// Counts falling crossings of -minVolume and rising crossings of +minVolume, so a
				// cycle that exceeds the threshold both ways counts twice. A crossing at index 0
				// leaves firstPos at 0, which still reads as unset.
				if (inputBuffer[p] > -minVolume && inputBuffer[p + 1] <= -minVolume) {
					numCrossing++;
					if( firstPos == 0 )
						firstPos = lastPos = p;
					else 
						lastPos = p;
				}
				if (inputBuffer[p] < minVolume && inputBuffer[p + 1] >= minVolume) {
					numCrossing++;
					if( firstPos == 0 )
						firstPos = lastPos = p;
					else 
						lastPos = p;
				}
			}
			
			int currentVolume = 0;
			int maxVolume = 0;
			
			for (int p = 0, length = numRead - 1; p < length; p++) {
				currentVolume = Math.abs(inputBuffer[p]);
				if (maxVolume < currentVolume){
					maxVolume = currentVolume;
				}
			}
			
			// Worked example: 20 crossings spanning 210 samples give 44100 / 210 = 210, times 20 /
			// 2 = 10, which is 2100 Hz. A span of zero is replaced by 1.
			int num = lastPos - firstPos <= 0 ? 1 : lastPos - firstPos;
			double period = 44100.0 / num ;
			
			int frequency = (int) (period * (numCrossing/2));
			// Peak of the latest buffer. StrangeMinVolumeTask reads it from its timer thread.
			this.volume = maxVolume;
			if( FTLManager.isDebug() ){
				Log.e(RecordStreamThread.class.getSimpleName(), "Current: " + volume + " Min: " + minVolume);
			}
			
			// After a side event, detection is skipped for 2000 ms. A failure needs a nonzero
			// frequency in both this buffer and the previous one, and is reported at most once per
			// 1000 ms.
			if (System.currentTimeMillis() - lastGoal > 2000) {
				if( FTLManager.isDebug() ){
					Log.e(RecordStreamThread.class.getSimpleName(), "Frequency: " + frequency);
				}
				if (frequency > FTLManager.FREQUENCY_LEFT - 100 && frequency < FTLManager.FREQUENCY_LEFT + 100) {
					lastGoal = System.currentTimeMillis();
					eventListener.onEvent(FTL_EVENT.FTL_EVENT_LEFT_SIDE);
				} else if (frequency > FTLManager.FREQUENCY_RIGHT - 100 && frequency < FTLManager.FREQUENCY_RIGHT + 100 ) {
					lastGoal = System.currentTimeMillis();
					eventListener.onEvent(FTL_EVENT.FTL_EVENT_RIGHT_SIDE);
				} else if (frequency != 0 && 
						 lastFrequency != 0 ){
					if( (System.currentTimeMillis() - lastFrequencyFailedCallback)  > 1000 ){
						lastFrequencyFailedCallback = System.currentTimeMillis();
						eventListener.onEvent(FTL_EVENT.FTL_EVENT_FAILED);
					}
				}
			}

			lastFrequency = frequency;
		}
		
		// Reached only after interrupt clears running.
		if( audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING )
			audioRecord.stop();
		audioRecord.release();
	}
	
	@Override
	public void interrupt() {
		super.interrupt();
		running = false;
	}

	@Override
	public int getCurrentVolume() {
		return volume;
	}

	@Override
	public void setMinvolume(int volume) {
		minVolume = volume;
	}
}
