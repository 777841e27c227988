/*
 * Takes the launch intent from the app's manifest, starts MemoryActivity with it and prints the
 * class the launcher opens. It then walks the view tree depth first and prints the text of every
 * shown TextView.
 */
package com.melsadex.memory;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

// Starts Memory as a phone's launcher would and prints what its first screen shows
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
	@Test
	public void start()
	{
		// As in MemoryTestBase, media info lets the shadow MediaPlayer accept the app's sounds.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.melsadex.memory");
		System.out.println("launcher starts " + launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(MemoryActivity.class, launch).setup().get();
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view)
	{
		// isShown also needs every parent to be visible, so views on hidden screens are not
		// printed.
		if (view instanceof TextView && view.isShown())
			System.out.println("[" + ((TextView) view).getText() + "]");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
