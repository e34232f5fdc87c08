/*
 * Plays short sound resources through a two-stream SoundPool, at the music-stream volume captured
 * when the player is built. playSingleSound only starts a load. The load-complete listener then
 * queues playback on a single-thread executor, so each sound plays once as soon as it finishes
 * loading. The Context is held weakly but must still be alive in the constructor. After release,
 * playSingleSound must not be called.
 */
package com.fenvoro.android.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.lang.ref.WeakReference;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SoundPlayer {
	private final int MAX_STREAMS = 2;
	private SoundPool mSoundPool;
	private float volumnRatio;
	private WeakReference<Context> mContext;
	private ThreadPoolExecutor controlSoundExecutor = 
			  new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	public SoundPlayer(Context context){
		mContext = new WeakReference<Context>(context);
		initSoundPool();
	}

	@SuppressWarnings("deprecation")
	private void initSoundPool(){
		mSoundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
		AudioManager am = (AudioManager)mContext.get().getSystemService(Context.AUDIO_SERVICE);
		  
		// 获取当前音量
	    float audioMaxVolumn = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	    float audioCurrentVolumn = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Ratio from 0 to 1, used for both channels; for example, volume 6 of 15 gives 0.4. It
		// keeps the value from construction, even if the user changes the volume later.
		volumnRatio = audioCurrentVolumn / audioMaxVolumn;
		
		// 加载完成后立即播放
		mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			
			@Override
			public void onLoadComplete(final SoundPool sp, final int soundID, int status) {
				if(status == 0){
					controlSoundExecutor.execute(new Runnable() {
						@Override
						public void run() {
							sp.play(soundID, volumnRatio, volumnRatio, 1, 0, 1f);
						}
					});				
				}
			}
		});
	}

	/**
	 * Each call loads the resource again, and the sound plays from the load listener, not from
	 * here.
	 */
	public void playSingleSound(final int soundID, final long intervelTime, final boolean beRepeat){

		if(mContext.get() != null){
			mSoundPool.load(mContext.get(), soundID, 1);
		}
	}
	
	public void release(){
		if(mSoundPool != null) mSoundPool.release();
		mSoundPool = null;
		controlSoundExecutor.shutdown();
	}

}
