package com.talsavex.model;

/**
 * A performer from the VK popular list.
 */
public class Artist {

	private String id;
	private String name;

	/**
	 * Fields are filled through the setters.
	 */
	public Artist() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
