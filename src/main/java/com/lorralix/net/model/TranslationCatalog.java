/*
 * Holds what loadCatalog parses: the application code, a ready flag, and the source and target
 * languages, all fixed at construction.
 */
package com.lorralix.net.model;

/**
 * What an application offers to translate: from which languages into which.
 */
public final class TranslationCatalog extends Model {
	private final String applicationCode;
	private final boolean ready;
	private final Language[] sources;
	private final Language[] targets;

	public TranslationCatalog(String applicationCode, boolean ready, Language[] sources, Language[] targets) {
		this.applicationCode = applicationCode;
		this.ready = ready;
		// The arrays are kept and returned as given, not copied, so changes by a caller show in
		// the catalog.
		this.sources = sources;
		this.targets = targets;
	}

	public final String getApplicationCode() {
		return applicationCode;
	}

	public final boolean isReady() {
		return ready;
	}

	public final Language[] getSources() {
		return sources;
	}

	public final Language[] getTargets() {
		return targets;
	}
}
