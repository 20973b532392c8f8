package org.calranor;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

/**
 * Shows the splash art over the game activity that started it, then finishes back to the game.
 */
public class splashScreenActivity extends Activity
{
	private static final long SPLASH_DURATION_MS = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ImageView splash = new ImageView(this);
		splash.setScaleType(ImageView.ScaleType.CENTER_CROP);
		splash.setImageResource(R.drawable.splash);
		setContentView(splash);

		new Handler().postDelayed(new Runnable()
		{
			public void run()
			{
				finish();
			}
		}, SPLASH_DURATION_MS);
	}
}
