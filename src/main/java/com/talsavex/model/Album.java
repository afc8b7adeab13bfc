package com.talsavex.model;

/**
 * An album row of TopAlbumAdapter.
 */
public class Album {

	/**
	 * Only getters; nothing in this class sets these fields.
	 */
	private String name;
	private String artistName;

	public String getName() {
		return name;
	}

	public String getArtistName() {
		return artistName;
	}
}
