package com.talsavex.activity;

import java.util.List;

/**
 * Gets the items of one VkAPI page; VKLoader waits for it.
 */
public interface LoaderListener {

	/**
	 * list holds one page's items, of whatever type that page carries.
	 */
	void onComplete(List<?> list);
}
