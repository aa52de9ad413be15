/*
 * Progress dialog that shows its message text in a chosen typeface.
 */
package org.renvaren.app.android.common.components;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

public class TypefaceProgressDialog extends ProgressDialog {
	private Typeface typeface;
	
	public TypefaceProgressDialog(Context context, Typeface typeface) {
		super(context);
		this.typeface = typeface;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
	    // The message view exists only after the superclass builds the layout; if it is missing or
	    // no typeface was given, the default font stays.
	    super.onCreate(savedInstanceState);
	    TextView tv = findViewById(android.R.id.message);
	    if (tv != null && typeface != null) {
	    	tv.setTypeface(typeface);
	    }
	}
}
