package com.quavomex.directcast.common;

/**
 * Implementors report a checked state through this single query.
 */
public interface BackHandler {
	public boolean isChecked();
}
