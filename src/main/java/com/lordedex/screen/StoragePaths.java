/*
 * Defines a media folder under the public Pictures directory and six subfolders as static File
 * objects, their paths as strings ending in the separator, a map saying which folders are
 * writable, and three video size and bit-rate presets. Everything is computed once when the class
 * initializes; this class does not create the directories.
 */
package com.lordedex.screen;

import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * where to put the media files.
 * 
 *
 */
public class StoragePaths {

	/**
	 * The other directories and all path strings are derived from this value at class
	 * initialization, so reassigning it later changes none of them.
	 */
	public static File rootDir = new File(Environment.getExternalStoragePublicDirectory(
			Environment.DIRECTORY_PICTURES), "Camarada");

	// cache
	public static File cacheDir = new File(StoragePaths.rootDir, "cache");

	// export
	public static File exportDir = new File(StoragePaths.rootDir, "export");

	// save
	public static File saveDir = new File(StoragePaths.rootDir, "save");

	// thumbnail 
	public static File thumbDir = new File(StoragePaths.rootDir, "thumb");

	// shared
	public static File sharedDir = new File(StoragePaths.rootDir, "shared");

	// debug
	public static File debugDir = new File(StoragePaths.rootDir, "debug");

	// permissions 
	public static final Map<File, Boolean> dirWritable = new HashMap<File, Boolean>(){ 
		{ put(StoragePaths.rootDir, false);
		  // Root and export are flagged false; the other five subfolders are flagged true.
		  put(StoragePaths.exportDir, false);
		  put(StoragePaths.cacheDir, true);
		  put(StoragePaths.saveDir, true);
		  put(StoragePaths.thumbDir, true);
		  put(StoragePaths.sharedDir, true);
		  put(StoragePaths.debugDir, true);
		}
	};
	
	/**
	 * The trailing separator lets callers append a file name directly, for example cachePath +
	 * "a.jpg".
	 */
	public static String rootPath = StoragePaths.rootDir.getPath() + File.separator;
	public static String cachePath = StoragePaths.cacheDir.getPath() + File.separator;
	public static String exportPath = StoragePaths.exportDir.getPath() + File.separator;
	public static String savePath = StoragePaths.saveDir.getPath() + File.separator;
	public static String thumbPath = StoragePaths.thumbDir.getPath() + File.separator;
	public static String sharedPath = sharedDir.getPath() + File.separator;
	public static String debugPath = debugDir.getPath() + File.separator;

	// width, height and bit rate
    public static final int[][] videoPresets = {{720, 480, (int) (3f * 1000000)}, // SD
	   										    {1280, 720, (int) (8f * 1000000)}, // HD
	   										    {1920, 1080, (int) (18f * 1000000)}}; // Full HD
 	
}
