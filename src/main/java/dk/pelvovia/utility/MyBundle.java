package dk.pelvovia.utility;

import android.os.Bundle;

/**
 * The Bundle that an activity or fragment is saving its state to, or restoring it from.
 */
public class MyBundle {
	public final Bundle bundle;

	public MyBundle(Bundle bundle) {
		this.bundle = bundle;
	}
}
