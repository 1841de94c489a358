package app.gameengine;

import android.media.AudioTrack;

public class SoundPlayer
{
	private AudioTrack track;
	private boolean playing;

	/**
	 * stop only while playing. Without a track there is nothing to stop or release.
	 */
	public synchronized  void release()
	{
		if(track!=null)
		{
			if(playing)
			{
				track.stop();
			}
			track.release();
		}
		playing=false;
	}
}
