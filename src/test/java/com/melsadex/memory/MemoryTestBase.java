/*
 * Drives MemoryActivity under Robolectric for the test classes. start builds it through its whole
 * lifecycle, and tap and back act and then run the main looper's due tasks. waitFor alternates
 * virtual looper time with real sleeps, so that answers from Connection's background threads can
 * land. The other helpers read views, the latest dialog and toast, and private fields by
 * reflection.
 */
package com.melsadex.memory;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

// Helpers: start MemoryActivity as the launcher does, tap, let time pass, look at its state
@RunWith(RobolectricTestRunner.class)
public abstract class MemoryTestBase
{
	static MemoryActivity start()
	{
		// Gives every data source a 100 ms duration and no preparation delay; without registered
		// media info the shadow MediaPlayer rejects the data source.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		return Robolectric.buildActivity(MemoryActivity.class).setup().get();
	}

	static void later(long ms)
	{
		// Moves the paused main looper's clock on by ms and runs what falls due; later(0) runs
		// only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void waitFor(BooleanSupplier condition)
	{
		waitFor(condition, 100);
	}

	// Lets real time pass, and virtual time in steps of ms, until the condition holds
	static void waitFor(BooleanSupplier condition, long ms)
	{
		// Twenty seconds of real time bound the loop, and a condition that never holds fails with
		// "timed out".
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			later(ms);
			try
			{
				// The real sleep gives Connection's threads time to finish, which virtual looper
				// time alone does not.
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	static void tap(MemoryActivity a, int id)
	{
		a.findViewById(id).performClick();
		later(0);
	}

	static void type(MemoryActivity a, int id, String s)
	{
		((TextView) a.findViewById(id)).setText(s);
	}

	static void submit(MemoryActivity a, int idEdit, String s, int idButton)
	{
		type(a, idEdit, s);
		tap(a, idButton);
	}

	static String text(MemoryActivity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int colour(MemoryActivity a, int id)
	{
		return ((TextView) a.findViewById(id)).getCurrentTextColor();
	}

	static void back(MemoryActivity a)
	{
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		later(0);
	}

	static Dialog dialog()
	{
		Dialog d = ShadowDialog.getLatestDialog();
		// Null when no dialog has been shown or the latest one is dismissed, so tests can wait for
		// dialog() != null.
		return d != null && d.isShowing() ? d : null;
	}

	static String dialogText(int id)
	{
		return ((TextView) dialog().findViewById(id)).getText().toString();
	}

	static String toast()
	{
		return ShadowToast.getTextOfLatestToast();
	}

	static void waitForToast(MemoryActivity a, int id)
	{
		waitFor(() -> a.getString(id).equals(toast()));
	}

	// The activity's own fields, read as they stand
	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name)
	{
		try
		{
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(o);
		}
		catch (ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * The tests use an index into this array also as the view id of that card's button, as shown
	 * does.
	 */
	static Karte[] cards(MemoryActivity a)
	{
		return field(a, "Karte");
	}

	static boolean shown(MemoryActivity a, int iCard)
	{
		return ((android.widget.ImageButton) a.findViewById(iCard)).getDrawable() != null;
	}
}
