package com.alralia.gestores;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps already loaded by ImageLoader, kept in memory by image id.
 */
public class MemoryCache {

	/**
	 * The synchronized map lets loader threads and the UI thread use it at the same time. It has
	 * no size limit, so entries stay until clear().
	 */
	private Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	/**
	 * null when the id has not been loaded yet.
	 */
	public Bitmap get(String id){
		return cache.get(id);
	}

	public void put(String id, Bitmap bitmap){
		cache.put(id, bitmap);
	}

	public void clear(){
		cache.clear();
	}
}
