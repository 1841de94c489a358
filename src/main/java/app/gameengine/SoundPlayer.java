package app.gameengine;

import android.media.AudioTrack;

public class SoundPlayer
{
	private AudioTrack track;
	private boolean playing;

	/**
	 * stop only while playing. release is always called, so track must not be null.
	 */
	public synchronized  void release()
	{
		if(playing)
		{
			track.stop();
		}
		track.release();
		playing=false;
	}
}
