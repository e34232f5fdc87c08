/*
 * Records voice clips, lists them, and uploads each new clip to the server as hex text. When the
 * recorder button finishes, the clip is added to the list, scrolled into view and passed to
 * upAudio. upAudio posts the account id, the hex-encoded bytes, a timestamp and the local path
 * through the shared FinalHttp client. Tapping a row plays its file through MediaManager while
 * that row's icon animates. The activity pauses, resumes and releases MediaManager along with its
 * own lifecycle.
 */
package com.fenvoro.android.ui;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.fenvoro.android.MyApp;
import com.fenvoro.android.R;
import com.fenvoro.android.adapter.RecorderAdapter;
import com.fenvoro.android.bean.RecorderEntity;
import com.fenvoro.android.utils.HttpConfig;
import com.fenvoro.android.utils.MediaManager;
import com.fenvoro.android.widget.AudioRecorderButton;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class VoiceChatActivity extends AppCompatActivity
{
	private ListView mListView;
	private AudioRecorderButton mAudioRecorderButton;

	private List<RecorderEntity> mDatas = new ArrayList<RecorderEntity>();
	private ArrayAdapter<RecorderEntity> mAdapter;
	/**
	 * The icon now animating, kept so the next tap can reset it to the static icon first.
	 */
	private View mAnimView;

	private static final String TAG = VoiceChatActivity.class.getSimpleName();

	/**
	 * A single static client shared by every instance; upAudio adds the JSON accept header to it
	 * on each upload.
	 */
	public static FinalHttp fh = new FinalHttp();

	public static String CONTENT_TYPE_JSON = "application/json";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voice_chat);

		mListView = (ListView) findViewById(R.id.id_listview);
		mAudioRecorderButton = (AudioRecorderButton) findViewById(R.id.id_recorder_button);
		mAudioRecorderButton.setAudioFinishRecorderListener(new AudioRecorderButton.AudioFinishRecorderListener()
		{
			@Override
			public void onFinish(float seconds, String filePath)
			{
				RecorderEntity recorder = new RecorderEntity(seconds, filePath);

				// Adding to mDatas and notifying the adapter shows the clip before the upload
				// starts; a failed upload does not remove it.
				mDatas.add(recorder);
				mAdapter.notifyDataSetChanged();
				mListView.setSelection(mDatas.size() - 1);
				upAudio(recorder, null);

			}
		});

		mAdapter = new RecorderAdapter(this, mDatas);
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// 播放动画和音频
				if (mAnimView != null)
				{
					// Stops showing the earlier row as playing before mAnimView switches to the
					// tapped row.
					mAnimView.setBackgroundResource(R.drawable.voice);
					mAnimView = null;
				}
				// 播放动画
				mAnimView = view.findViewById(R.id.id_recorder_anim);
				mAnimView.setBackgroundResource(R.drawable.play_anim);
				AnimationDrawable anim = (AnimationDrawable) mAnimView.getBackground();
				anim.start();
				// 播放音频
				MediaManager.playSound(mDatas.get(position).getFilePathString(), new MediaPlayer.OnCompletionListener()
				{
					@Override
					public void onCompletion(MediaPlayer mp)
					{
						// Resets whichever row mAnimView points to when playback ends, which is
						// the most recently tapped row.
						mAnimView.setBackgroundResource(R.drawable.voice);
					}
				});
			}
		});
	}

	/**
	 * 上传音频
	 */
	private void upAudio(RecorderEntity recorder, String uploadTargetLocalPath)
	{
		String urlString = HttpConfig.WS_ADDR + HttpConfig.UP_AUDIO;

		AjaxParams aParams = new AjaxParams();

		String localUrl = recorder.getFilePathString();

		long AddTime = System.currentTimeMillis();

		File file = new File(localUrl);
		// A non-null override changes which file is encoded, but StrAndroidURL still carries the
		// recorder's own path; the only caller passes null.
		if (uploadTargetLocalPath != null)
			file = new File(uploadTargetLocalPath);
		try
		{
			aParams.put("tsn", MyApp.getInstance().getTsn());
			aParams.put("strStr", toHexText(file));
			aParams.put("AddTime", String.valueOf(AddTime));
			aParams.put("StrAndroidURL", localUrl);
			aParams.put("strIosURL", "");
			Log.d("aParams==>>", aParams.toString());

		}
		catch (Exception e)
		{
			// If encoding fails, the error is logged and the request is still posted with whatever
			// params were added before the failure.
			Log.e(TAG, e.getMessage(), e);
			e.printStackTrace();
		}

		fh.addHeader("ACCEPT", CONTENT_TYPE_JSON);
		fh.post(urlString, aParams, new AjaxCallBack<Object>()
		{
			@Override
			public void onSuccess(Object t)
			{
				Log.e("onSuccess==>>", t.toString());
				Toast.makeText(VoiceChatActivity.this, t.toString(), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg)
			{
				Log.e(TAG, strMsg, t);
				Toast.makeText(VoiceChatActivity.this, strMsg, Toast.LENGTH_SHORT).show();
				mAdapter.notifyDataSetChanged();
			}
		});

	}

	public String toHexText(File file) throws IOException
	{
		DataInputStream din = new DataInputStream(new FileInputStream(file));
		StringBuilder stringBuilder = new StringBuilder();
		try
		{
			// Writes each byte as two uppercase hex digits and a space. Byte 10 gives "a", padded
			// to "0A". Byte -128 gives "ffffff80" through sign extension, cut to "80". So bytes
			// {10, -128} become "0A 80 ".
			for (int i = 0; i < file.length(); i++)
			{
				String str = Integer.toHexString(din.readByte());
				if (str.length() == 8)
					str = str.substring(6);
				if (str.length() == 1)
				{
					str = "0" + str;
				}
				stringBuilder.append(str.toUpperCase()).append(" ");
			}
		}
		finally
		{
			// Closes the stream even when a read fails; the exception still reaches upAudio.
			din.close();
		}
		return stringBuilder.toString();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MediaManager.pause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MediaManager.resume();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		MediaManager.release();
	}
}
