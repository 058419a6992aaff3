package com.Renrivo.android.FTL.next;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays two continuous sine tones, one on each stereo channel, until interrupted.
 */
public class PlayStreamThread extends Thread{
	private AudioTrack audioTrack;
	private boolean running = true;
	private short[] buffer = new short[1024];
	private boolean paused = false;
	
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
		
		initAudioTrack();
		
		double fullFrequency = 2 * Math.PI;
		float phaseFirst = 0.0f;
		float phaseSecond = 0.0f;
		// Phase step per sample is 2π·f / 44100. For 2198 Hz that is about 0.313 rad, and for 4135
		// Hz about 0.589 rad.
		final float frequencyFirst = FTLManager.FREQUENCY_LEFT * (float) fullFrequency / 44100.0f;
		final float frequencySecond = FTLManager.FREQUENCY_RIGHT * (float) fullFrequency / 44100.0f;
		
		final float[] samples = new float[1024];
		
		while( running ){		
			
			// While paused, the loop polls every 500 ms and writes nothing.
			if( paused ) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			
			// interleaved stereo: left channel carries the first tone, right channel the second
			for( int i = 0 ; (i < samples.length )&&running; i++ ){
				samples[i] = (float) Math.sin(phaseFirst);
				phaseFirst += frequencyFirst;
				if( phaseFirst > fullFrequency ){
					phaseFirst -= fullFrequency;
				}
				
				// The index moves by two per pass, so samples.length must stay even. 1024 floats
				// make 512 stereo frames.
				samples[++i] = (float) Math.sin(phaseSecond);
				phaseSecond += frequencySecond;
				if( phaseSecond > fullFrequency ){
					phaseSecond -= fullFrequency;
				}
			}
			
			startPlayingTrack();
			
			writeSample(samples);
			
		}
		
		stopPlaying();
	}
	
	@Override
	public void interrupt() {
		super.interrupt();
		running = false;
	}
	
	private void initAudioTrack() {
		if( audioTrack == null ){
			// 12 equals the value of CHANNEL_OUT_STEREO (front left 4 | front right 8).
			final int minSize = AudioTrack.getMinBufferSize(44100, 12, AudioFormat.ENCODING_PCM_16BIT);		
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
					AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, minSize,
					AudioTrack.MODE_STREAM);
			audioTrack.setStereoVolume(1.0f, 1.0f);
		}
	}
	
	private void startPlayingTrack() {
		if( audioTrack != null && audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
			audioTrack.play();
	}
	
	private void stopPlaying() {
		if (audioTrack != null && audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
			audioTrack.stop();
			audioTrack.release();
		}
	}
	
	private void writeSample(final float[] buffer){
		if( this.buffer.length < buffer.length )
			this.buffer = new short[buffer.length];
		for( int i = 0 , length = buffer.length; i < length ; i++ ){
			// Scales [-1, 1] to 16-bit PCM. For example, 0.5 becomes 16383.
			this.buffer[i] = (short) (buffer[i] * Short.MAX_VALUE);
		}
		// In MODE_STREAM this write blocks until there is buffer space, which paces the loop to
		// the playback rate.
		audioTrack.write(this.buffer, 0, buffer.length);
	}
	
}
