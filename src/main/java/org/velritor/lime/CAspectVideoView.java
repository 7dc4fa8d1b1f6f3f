/*
 * Wraps prepared listeners so the player's size is stored and a layout requested before the
 * caller's listener runs; onMeasure then fits that size into the space given.
 */
package org.velritor.lime;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.VideoView;

/**
 * A VideoView that keeps the video's aspect ratio while filling as much of the space it is given
 * as that ratio allows. The video's size is learnt when it is prepared.
 */
public class CAspectVideoView extends VideoView
{
	private int m_nVideoWidth = 0;
	private int m_nVideoHeight = 0;

	public CAspectVideoView(Context context)
	{
		super(context);
	}

	public void setVideoSize(int nWidth, int nHeight)
	{
		m_nVideoWidth = nWidth;
		m_nVideoHeight = nHeight;
		requestLayout();
	}

	@Override
	public void setOnPreparedListener(final MediaPlayer.OnPreparedListener listener)
	{
		super.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			public void onPrepared(MediaPlayer mp)
			{
				setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
				listener.onPrepared(mp);
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int nWidth = MeasureSpec.getSize(widthMeasureSpec);
		int nHeight = MeasureSpec.getSize(heightMeasureSpec);

		// Until both sizes are known the full space is taken, and the spec modes are ignored. The
		// cross products compare ratios without division: for 1600x900 in 800x600, 1600*600 >
		// 800*900, so the height becomes 800*900/1600 = 450, rounded down by integer division.
		if (m_nVideoWidth > 0 && m_nVideoHeight > 0)
		{
			if (m_nVideoWidth * nHeight > nWidth * m_nVideoHeight)
			{
				nHeight = nWidth * m_nVideoHeight / m_nVideoWidth;
			}
			else
			{
				nWidth = nHeight * m_nVideoWidth / m_nVideoHeight;
			}
		}
		setMeasuredDimension(nWidth, nHeight);
	}
}
