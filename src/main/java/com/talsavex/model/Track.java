/*
 * Holds one song's metadata and download state, with plain getters and setters. The Parcelable
 * part writes every field in a fixed order that the private Parcel constructor reads back in the
 * same order. App uses that format both for intents and for the play queue it saves to a file.
 * getGenreName turns the raw stored genre into a display name through VkAPI.VK_GENRE.
 */
package com.talsavex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.talsavex.download.DownloadState;
import com.talsavex.vk.VkAPI;

/**
 * One song: from a VK list, a finished download or the device's music. Parcelable, because the
 * download service gets it in an intent.
 */
public class Track implements Parcelable {

	private String id;
	private String name;
	private String artistName;
	private String artistId;
	private String albumId;
	private String albumName;
	private String albumImage;
	private String audio;
	private String audioDownload;
	private String path;
	/**
	 * Starts as NOT_START. It can still become null through setState or a parcel that carried -1.
	 */
	private DownloadState state = DownloadState.NOT_START;
	private boolean local;
	private int duration;
	private String lyricsId;
	private String lyricsText;
	private String genreName;
	private String ownerId;
	private boolean fromJamendo;

	public Track() {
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

	public String getArtistName() {
		return artistName;
	}

	public void setArtistName(String artistName) {
		this.artistName = artistName;
	}

	public String getArtistId() {
		return artistId;
	}

	public void setArtistId(String artistId) {
		this.artistId = artistId;
	}

	public String getAlbumId() {
		return albumId;
	}

	public void setAlbumId(String albumId) {
		this.albumId = albumId;
	}

	public String getAlbumName() {
		return albumName;
	}

	public void setAlbumName(String albumName) {
		this.albumName = albumName;
	}

	public String getAlbumImage() {
		return albumImage;
	}

	public void setAlbumImage(String albumImage) {
		this.albumImage = albumImage;
	}

	public String getAudio() {
		return audio;
	}

	public void setAudio(String audio) {
		this.audio = audio;
	}

	public String getAudioDownload() {
		return audioDownload;
	}

	public void setAudioDownload(String audioDownload) {
		this.audioDownload = audioDownload;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public DownloadState getState() {
		return state;
	}

	public void setState(DownloadState state) {
		this.state = state;
	}

	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	/**
	 * In seconds.
	 */
	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getLyricsId() {
		return lyricsId;
	}

	public void setLyricsId(String lyricsId) {
		this.lyricsId = lyricsId;
	}

	/**
	 * Null until the lyrics are loaded.
	 */
	public String getLyricsText() {
		return lyricsText;
	}

	public void setLyricsText(String lyricsText) {
		this.lyricsText = lyricsText;
	}

	/**
	 * VkAPI stores the raw genre_id; a known VK genre number reads as its name.
	 */
	public String getGenreName() {
		try {
			// Prefixes "_" and looks up the enum constant by that name, so a stored "5" is looked
			// up as constant "_5". When valueOf finds no such constant it throws
			// IllegalArgumentException, and the raw stored value is returned instead.
			return VkAPI.VK_GENRE.valueOf("_" + genreName).getGenre();
		} catch (IllegalArgumentException e) {
			return genreName;
		}
	}

	public void setGenreName(String genreName) {
		this.genreName = genreName;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public void setFromJamendo(boolean fromJamendo) {
		this.fromJamendo = fromJamendo;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must match the read order in Track(Parcel) field for field, and any
		// new field needs the same position in both. A change in either order also makes a queue
		// that App.persistPlaylist saved earlier unreadable, and App.restorePlaylist then starts
		// with no queue.
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(artistName);
		dest.writeString(artistId);
		dest.writeString(albumId);
		dest.writeString(albumName);
		dest.writeString(albumImage);
		dest.writeString(audio);
		dest.writeString(audioDownload);
		dest.writeString(path);
		// A null state is written as -1. Any other state is written as its ordinal, so reordering
		// the DownloadState constants changes what a parcelled track reads back as.
		dest.writeInt(state == null ? -1 : state.ordinal());
		// Booleans go out as 1 or 0 and are read back as "== 1".
		dest.writeInt(local ? 1 : 0);
		dest.writeInt(duration);
		dest.writeString(lyricsId);
		dest.writeString(lyricsText);
		dest.writeString(genreName);
		dest.writeString(ownerId);
		dest.writeInt(fromJamendo ? 1 : 0);
	}

	private Track(Parcel in) {
		id = in.readString();
		name = in.readString();
		artistName = in.readString();
		artistId = in.readString();
		albumId = in.readString();
		albumName = in.readString();
		albumImage = in.readString();
		audio = in.readString();
		audioDownload = in.readString();
		path = in.readString();
		int st = in.readInt();
		// Maps the ordinal back through values(), so the DownloadState constant order must be the
		// same when writing and reading.
		state = st == -1 ? null : DownloadState.values()[st];
		local = in.readInt() == 1;
		duration = in.readInt();
		lyricsId = in.readString();
		lyricsText = in.readString();
		genreName = in.readString();
		ownerId = in.readString();
		fromJamendo = in.readInt() == 1;
	}

	/**
	 * Parcelable needs this creator. App.restorePlaylist passes it to createTypedArrayList to
	 * rebuild the saved tracks.
	 */
	public static final Parcelable.Creator<Track> CREATOR = new Parcelable.Creator<Track>() {

		@Override
		public Track createFromParcel(Parcel in) {
			return new Track(in);
		}

		@Override
		public Track[] newArray(int size) {
			return new Track[size];
		}
	};
}
