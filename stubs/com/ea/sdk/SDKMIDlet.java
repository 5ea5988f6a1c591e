/*
 * Stand-in for the SDK's SDKMIDlet base class, which no registry serves. It holds only what the
 * game calls: the app-property read and the exit hook.
 */
package com.ea.sdk;

import javax.microedition.midlet.MIDlet;

public abstract class SDKMIDlet extends MIDlet {
	private static SDKMIDlet current;

	protected SDKMIDlet() {
		current = this;
	}

	/** The app property, or "" when it is not set. */
	public static String a(String key) {
		String value = current == null ? null : current.getAppProperty(key);
		return value == null ? "" : value;
	}

	/** Ends the program through its own exit path. */
	public static void a() {
		if (current != null) {
			current.exit();
		}
	}

	protected abstract void exit();
}
