/*
 * Subclasses build a sound row in getSoundView1 and wire it with initSoundView1. The adapter holds
 * one MediaPlayer and the button of the sound now playing. Each tap first stops whatever plays,
 * then starts the tapped sound unless its own button was the one playing, so a second tap on the
 * same row just stops it.
 */
package com.brasanix.base.activity.fragment.adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.brasanix.base.activity.utils.MCStringBundleUtil;
import com.brasanix.forum.android.model.SoundModel;
import com.brasanix.forum.android.util.MCLogUtil;
import com.brasanix.forum.android.util.MCResource;

import java.io.IOException;

/**
 * Base of list adapters whose rows hold sound items. A sound row has a play/stop button and the
 * sound's length; one sound of the adapter plays at a time, streamed from its soundPath.
 */
public abstract class BaseSoundListAdapter extends BaseAdapter {

	protected Context context;
	protected MCResource resource;
	protected LayoutInflater inflater;
	private String tag;
	private MediaPlayer mediaPlayer;
	private Button playingBtn;

	public BaseSoundListAdapter(Context context, String tag, LayoutInflater inflater) {
		this.context = context;
		this.tag = tag;
		this.inflater = inflater;
		this.resource = MCResource.getInstance(context);
	}

	public View getSoundView(SoundModel soundModel) {
		// Public entry point that forwards to the subclass's row builder.
		return getSoundView1(soundModel);
	}

	public abstract View getSoundView1(SoundModel soundModel);

	protected View initSoundView1(View convertView, final SoundModel soundModel) {
		final Button playBtn = (Button) convertView.findViewById(resource.getViewId("mc_forum_voice_play_btn"));
		TextView timeText = (TextView) convertView.findViewById(resource.getViewId("mc_forum_voice_time_text"));
		// Fills the resource string mc_forum_voice_time with the sound's getSoundTime value.
		timeText.setText(MCStringBundleUtil.resolveString(resource.getStringId("mc_forum_voice_time"),
				String.valueOf(soundModel.getSoundTime()), context));
		playBtn.setText(resource.getString("mc_forum_voice_play"));
		playBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Read before stopSound clears playingBtn. Tapping the playing row stops it;
				// tapping another row switches playback to that row.
				boolean wasPlaying = playingBtn == playBtn;
				stopSound();
				if (!wasPlaying) {
					playSound(playBtn, soundModel.getSoundPath());
				}
			}
		});
		return convertView;
	}

	private void playSound(Button playBtn, String path) {
		playingBtn = playBtn;
		playBtn.setText(resource.getString("mc_forum_voice_stop"));
		// A new player is made for each sound; stopSound has already released the previous one.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// prepareAsync readies the player without blocking, so playback starts only in
				// this callback.
				mp.start();
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				stopSound();
			}
		});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				stopSound();
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener.
				return true;
			}
		});
		try {
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			MCLogUtil.e(tag, "cannot play " + path + ": " + e);
			// A bad path resets the button and frees the player at once.
			stopSound();
		}
	}

	private void stopSound() {
		if (mediaPlayer != null) {
			// A released player cannot be used again, so the reference is cleared.
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (playingBtn != null) {
			playingBtn.setText(resource.getString("mc_forum_voice_play"));
			playingBtn = null;
		}
	}
}
