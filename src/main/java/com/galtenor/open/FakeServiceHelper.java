package com.galtenor.open;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * Lets a download service run inside BGService: it is no Service of its own and reaches the
 * system through the context it is given.
 */
public class FakeServiceHelper extends ContextWrapper {
	public FakeServiceHelper(Context context) {
		super(context);
	}
}
