package com.quavomex.directcast.common;

/**
 * A fragment that handles Back itself; returns true when it did.
 */
public interface BackHandler {
	public boolean goBack();
}
