package com.a.a;

import android.content.Context;
import android.graphics.Matrix;
import android.widget.ImageView;

/**
 * Stand-in for the zoomable image view that TapPhotoView extends. Its library is not served by a
 * package registry, so this plain ImageView keeps only the members TapPhotoView calls:
 * b() shows the whole image again, c() zooms in twice around the centre.
 */
public class b extends ImageView
{
	private final Matrix zoom = new Matrix();

	public b(Context context)
	{
		super(context);
	}

	public void b()
	{
		setScaleType(ScaleType.FIT_CENTER);
	}

	public void c()
	{
		zoom.set(getImageMatrix());
		zoom.postScale(2f, 2f, getWidth() / 2f, getHeight() / 2f);
		setScaleType(ScaleType.MATRIX);
		setImageMatrix(zoom);
	}
}
