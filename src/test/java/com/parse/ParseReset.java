package com.parse;

/** Test helper: lets each Robolectric test initialise Parse again with its own application. */
public final class ParseReset {
	private ParseReset() {
	}

	public static void reset() {
		// Destroying only an initialised Parse lets the first test of a run call this too.
		if (Parse.isInitialized())
			Parse.destroy();
	}
}
