/*
 * Maps each key to a file named from its hashCode, inside a "LazyList" folder on external storage
 * when that storage is mounted, or else in the app cache directory. The constructor creates the
 * folder if it is absent.
 */
package com.alralia.gestores;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileCache {
	
	private File cacheDir;
	
	public FileCache(Context context){
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			cacheDir=new File(android.os.Environment.getExternalStorageDirectory(),"LazyList");
		else
			cacheDir=context.getCacheDir();
		if(!cacheDir.exists())
			cacheDir.mkdirs();
	}
	
	public File getFile(String url){
		//Identifies images by hashcode.
		String filename="AppProvis"+String.valueOf(url.hashCode());
		return new File(cacheDir, filename);
		
	}

}
