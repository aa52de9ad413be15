/*
 * Wraps one MediaPlayer that is prepared synchronously in the constructor, so play can start it at
 * once. The path decides the data source, and the speed is remembered and applied after each
 * start.
 */
package org.renvaren.app.android.scripture.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;

import java.io.IOException;

/**
 * One prepared MediaPlayer for one audio asset or file.
 */
public class AudioPlayer
{
	private final MediaPlayer player = new MediaPlayer();
	private final String path;
	private float speed = 1f;

	public AudioPlayer(Context context, String path) throws IOException
	{
		this.path = path;
		// A downloaded copy is a file; other audio is an asset.
		if (path.startsWith("/"))
		{
			player.setDataSource(path);
		}
		else
		{
			AssetFileDescriptor fd = context.getAssets().openFd(path);
			try
			{
				// Asset audio lies inside the package at an offset, so the offset and length are
				// passed along. The descriptor is closed in the finally even when setDataSource
				// throws.
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			}
			finally
			{
				fd.close();
			}
		}
		// prepare blocks until the media is ready. Unreadable media throws, and the constructor
		// passes that on to its caller.
		player.prepare();
	}

	public String getPath()
	{
		return path;
	}

	public void setSpeed(float speed)
	{
		this.speed = speed;
		// Setting the speed of a paused player would start it, so it is applied on play.
		if (player.isPlaying())
		{
			applySpeed();
		}
	}

	private void applySpeed()
	{
		// PlaybackParams needs API 23 (M), so older devices play at normal speed; a speed of zero
		// or less is skipped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && speed > 0)
		{
			player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
		}
	}

	public void play()
	{
		// Starting first, then setting the speed, lets applySpeed act on a player that is already
		// running.
		player.start();
		applySpeed();
	}

	public void pause()
	{
		if (player.isPlaying())
		{
			player.pause();
		}
	}

	public void release()
	{
		player.release();
	}
}
