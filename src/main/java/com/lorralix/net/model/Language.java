/*
 * Holds one catalog language as parsed from the service: an integer id and a name.
 */
package com.lorralix.net.model;

public final class Language extends Model {
	private final int id;
	private final String name;

	public Language(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public final int getId() {
		return id;
	}

	public final String getName() {
		return name;
	}
}
