package org.calranor;

import android.media.MediaPlayer;

/**
 * Pauses and resumes the game's music when the game activity pauses and resumes. The engine
 * plays the music through m_musicPlayer.
 */
public class SoundManager
{
	private static SoundManager s_instance = null;

	private MediaPlayer m_musicPlayer = null;
	private boolean m_pausedByManager = false;

	public static synchronized SoundManager getInstance()
	{
		if (s_instance == null)
		{
			s_instance = new SoundManager();
		}
		return s_instance;
	}

	public void pauseMusic()
	{
		if (m_musicPlayer != null && m_musicPlayer.isPlaying())
		{
			m_musicPlayer.pause();
			m_pausedByManager = true;
		}
	}

	public void resumeMusic()
	{
		// Restarts only what pauseMusic paused, never music the engine stopped itself.
		if (m_pausedByManager && m_musicPlayer != null)
		{
			m_musicPlayer.start();
		}
		m_pausedByManager = false;
	}
}
