/*
 * A full-screen dialog that loads an image from the app's assets, by the path held in its
 * arguments, and closes on a single tap. Because the path travels in the arguments Bundle, a
 * recreated fragment loads the same picture. An image that cannot be opened is logged, and the
 * view is left empty.
 */
package org.renvaren.app.android.common.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.io.InputStream;

import org.renvaren.app.android.common.components.OnScreenTapListener;
import org.renvaren.app.android.common.components.TapImageView;

/**
 * Shows a bundled picture over the whole screen; a tap closes it.
 */
public class ImageViewerFragment extends DialogFragment
{
	public static ImageViewerFragment newInstance(String imagePath)
	{
		ImageViewerFragment fragment = new ImageViewerFragment();
		Bundle args = new Bundle();
		args.putString("path", imagePath);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The black full-screen theme without a title gives the dialog the whole screen.
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		TapImageView imageView = new TapImageView(getActivity(), null);
		String path = getArguments().getString("path");
		try
		{
			InputStream stream = getActivity().getAssets().open(path);
			try
			{
				// createFromStream returns null for data it cannot decode, which leaves the view
				// empty.
				imageView.setImageDrawable(Drawable.createFromStream(stream, path));
			}
			finally
			{
				// Closed once decoding is done, whether or not it worked.
				stream.close();
			}
		}
		catch (IOException e)
		{
			Log.e("ImageViewer", "Cannot open " + path, e);
		}
		imageView.setOnScreenTapListener(new OnScreenTapListener()
		{
			@Override
			public void onSingleTap()
			{
				dismiss();
			}

			// Double taps are ignored, so only a single tap closes the viewer.
			@Override
			public void onDoubleTap()
			{
			}
		});
		return imageView;
	}
}
