package com.lordedex.utilities;

import com.lordedex.screen.StoragePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class FileUtils {

	@SuppressWarnings("unused")
	private static final String TAG = "FileUtils";
	
	public static void backupStorage() {		
		// Picks the first unused name. The counter is appended cumulatively: root.bak, root.bak1,
		// root.bak12, root.bak123.
		String newpath = StoragePaths.rootDir.getPath()+".bak";

		int cnt = 0;
		while(new File(newpath).exists()) {
			cnt++;
			newpath += cnt;
		}
		StoragePaths.rootDir.renameTo(new File(newpath));
	}
	
	/**
	 * copy a file from path1 to path2
	 * @param path1 the full path of source file
	 * @param path2 the full path of destination file
	 * @return true if succeed
	 */
	public static boolean copyFile(String path1, String path2) {	
	    try (InputStream in = new FileInputStream(path1);
	         OutputStream out = new FileOutputStream(path2)) {
	
	        byte[] buf = new byte[1024];
	        int len;
	        while ((len = in.read(buf)) != -1){
	            out.write(buf, 0, len);
	        }
	        out.flush();
	        return true;
	    } catch(FileNotFoundException ex){
	    }catch(Exception e){
	    } 
	    return false;
	}
	
	/**
	 * initialize the storage directories
	 * @return true if succeed
	 */
	public static boolean initStorage() {
		
		// Stops at the first directory that fails. Directories created before it stay in place.
		for (Map.Entry<File, Boolean> dir : StoragePaths.dirWritable.entrySet()){
			if (!(initSubDir(dir.getKey(), dir.getValue()))) {
				return false;
			}
		}
			
		return true;
	}
	
	/**
	 * .nomedia is written only when the directory is newly created. An existing directory counts
	 * as success and is left untouched.
	 */
	private static boolean initSubDir(File dir, boolean hide){
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				return false;
			} else if (hide) {
				File noMedia = new File(dir, ".nomedia");
				try {
					noMedia.createNewFile();
				} catch (IOException e) {
					return false;
				}
			}		
		}
		return true;
	}
}
