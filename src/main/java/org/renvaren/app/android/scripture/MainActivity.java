/*
 * Concrete launcher subclass that reports itself as the activity class and does nothing on a
 * double tap.
 */
package org.renvaren.app.android.scripture;

/**
 * The launcher activity: the reader screen of MainScriptureActivity.
 */
public class MainActivity extends MainScriptureActivity
{
	@Override
	protected Class<?> getActivityClass()
	{
		return MainActivity.class;
	}

	@Override
	public void onDoubleTap()
	{
	}
}
