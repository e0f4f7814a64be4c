/*
 * Keeps a single static media session that forwards media buttons and transport commands to the
 * registered MediaControls. startSession releases any current session. When media sessions are
 * enabled both in AppSettings and here, it then creates an active session in the paused state,
 * records its content type in mode and briefly plays an empty audio track. onKeyEvent gives the
 * same key mapping for key events the app receives directly. resetMode lets an owner release the
 * session only if it still holds the current mode.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.alvario.easyview.ezview.ContentType;

public class MediaSessionHelper
{
	/**
	 * Content type the current session was started for; AUTO before any session and after a reset.
	 */
	public static ContentType mode = ContentType.AUTO;
	private static MediaSessionCompat session = null;
	private static MediaControls controls = null;
	/**
	 * Checked only by startSession, so turning it off does not end a running session.
	 */
	private static boolean enabled = true;

	public interface MediaControls
	{
		boolean onPlay();
		boolean onNext();
		boolean onPrevious();
		boolean onVolumeUp();
		boolean onVolumeDown();
		boolean onPause();
	}

	/**
	 * Acts only when newmode equals the current mode: it releases the session and returns mode to
	 * AUTO. A different mode leaves everything in place.
	 */
	public static void resetMode(ContentType newmode)
	{
		try
		{
			if (mode != newmode)
				return;

			mode = ContentType.AUTO;

			if (session != null)
				session.release();

			session = null;
		}
		catch (Exception ex) { }
	}

	public static void startSession(Context context, ContentType forMode, MediaControls mediacontrols)
	{
		try
		{
			// API level 21 and lower get no session.
			if (Build.VERSION.SDK_INT <= 21)
				return;

			// The first call always matches, so any existing session is released before a new one
			// is made; the second call has an effect only when forMode is AUTO.
			resetMode(mode);
			resetMode(forMode);

			if (!AppSettings.isMediaSessionEnabled() || !isEnabled())
				return;

			mode = forMode;
			session = new MediaSessionCompat(context, context.getPackageName());
			session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
				| MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

			// Advertises the transport actions with a paused state at position 0 and normal speed.
			PlaybackStateCompat playbackstate = new PlaybackStateCompat.Builder()
				.setActions(PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_PLAY_PAUSE |
				PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE |
				PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_REWIND |
				PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
				PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
				.setState(PlaybackStateCompat.STATE_PAUSED, 0, 1.0f).build();
			session.setPlaybackState(playbackstate);

			session.setActive(true);

			// A null mediacontrols keeps the controls set earlier.
			if (mediacontrols != null)
				MediaSessionHelper.setControls(mediacontrols);

			session.setCallback(new MediaSessionCompat.Callback()
			{
				@Override
				public void onStop()
				{
					super.onStop();
				}

				@Override
				public boolean onMediaButtonEvent(Intent mediaButtonEvent)
				{
					if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction()))
					{
						KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

						if (event == null)
							return super.onMediaButtonEvent(mediaButtonEvent);

						int keyCode = event.getKeyCode();
						int keyAction = event.getAction();

						// Only the first press of a key is handled here; key-up and auto-repeat
						// events go to the base handling.
						if (event.getRepeatCount() == 0 && keyAction == KeyEvent.ACTION_DOWN)
						{
							switch (keyCode)
							{
								case KeyEvent.KEYCODE_VOLUME_UP:
								{
									if (controls != null && controls.onVolumeUp())
										return true;

									break;
								}

								case KeyEvent.KEYCODE_VOLUME_DOWN:
								{
									if (controls != null && controls.onVolumeDown())
										return true;

									break;
								}

								case KeyEvent.KEYCODE_MEDIA_NEXT:
								{
									if (controls != null && controls.onNext())
										return true;

									break;
								}

								case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
								{
									if (controls != null && controls.onPrevious())
										return true;

									break;
								}

								case KeyEvent.KEYCODE_MEDIA_PLAY:
								{
									if (controls != null && controls.onPlay())
										return true;

									break;
								}

								case KeyEvent.KEYCODE_MEDIA_PAUSE:
								{
									if (controls != null && controls.onPause())
										return true;

									break;
								}
							}
						}
					}

					// Keys the controls did not consume fall through to the base handling.
					return super.onMediaButtonEvent(mediaButtonEvent);
				}

				@Override
				public void onPause()
				{
					// The transport callbacks ignore the controls' return value.
					if (controls != null) { controls.onPause(); }

					super.onPause();
				}

				@Override
				public void onPlay()
				{
					if (controls != null) { controls.onPlay(); }

					super.onPlay();
				}

				@Override
				public void onSkipToNext()
				{
					if (controls != null) { controls.onNext(); }

					super.onSkipToNext();
				}

				@Override
				public void onSkipToPrevious()
				{
					if (controls != null) { controls.onPrevious(); }

					super.onSkipToPrevious();
				}
			});

			playSilence();

		}
		catch (Exception ex)
		{

		}
	}

	public static boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * Returns the matching control's result, or false when there are no controls or no key
	 * matches. The second pass retries with the event's own key code; e.g. keyCode 0 with a
	 * volume-up event calls onVolumeUp. Skip forward and backward count as next and previous.
	 */
	public static boolean onKeyEvent(int keyCode, KeyEvent event)
	{
		if (controls == null)
			return false;

		// Second pass uses the key code carried by the event itself.
		for (int i = 0; i < 2; i++)
		{
			if (i > 0)
				keyCode = event.getKeyCode();

			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
			{
				return controls.onVolumeUp();
			}
			else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
			{
				return controls.onVolumeDown();
			}
			else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT
				|| keyCode == KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD)
			{
				return controls.onNext();
			}
			else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS
				|| keyCode == KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD)
			{
				return controls.onPrevious();
			}
			else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY)
			{
				return controls.onPlay();
			}
			else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE)
			{
				return controls.onPause();
			}
		}

		return false;
	}

	/**
	 * Creates a 24 kHz stereo 16-bit streaming track with the minimum buffer and starts and stops
	 * it without writing data. The finally block releases it even when construction or playback
	 * throws.
	 */
	private static void playSilence()
	{
		AudioTrack at = null;

		try
		{
			int sr = 24000;
			int channel = AudioFormat.CHANNEL_OUT_STEREO;
			int format = AudioFormat.ENCODING_PCM_16BIT;

			int minSize = AudioTrack.getMinBufferSize(sr, channel, format);
			at = new AudioTrack(AudioManager.STREAM_MUSIC, sr, channel, format,
				minSize, AudioTrack.MODE_STREAM);
			at.play();
			at.stop();
		}
		catch (Exception ignored) { }
		finally
		{
			if (at != null)
				at.release();
		}
	}

	public static void setEnabled(boolean val)
	{
		enabled = val;
	}

	/**
	 * Replaces the controls used by every session callback and by onKeyEvent; null turns
	 * forwarding off.
	 */
	public static void setControls(MediaControls newControls)
	{
		controls = newControls;
	}
}
