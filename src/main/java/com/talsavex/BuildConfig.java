package com.talsavex;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
