package com.lordedex.utilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil  {

	private static final String TAG = "ZipUtil";

	/**
	 * The Buffer size to use for all the read/write operations on the zip
	 * streams
	 */
	private static final int BUFFER_SIZE = 8 * 1024;
	
	/**
	 * Get available entries in the zipfile
	 * 
	 * @param zipfile path of the zip file
	 * @return an arrayList containing available zip entries
	 * @throws IOException
	 */
	public static ArrayList<String> getZipEntries(String zipfile) throws IOException {
				
		ArrayList<String> entries = new ArrayList<String>();
		// Names include directory entries, which end in "/".
		ZipFile zf = new ZipFile(zipfile);
		
		for (Enumeration<?> e = zf.entries(); e.hasMoreElements();) {
			ZipEntry entry = (ZipEntry) e.nextElement();
			entries.add(entry.getName());   
		}
		
		zf.close();
		
		return entries;
	}	
	
	
	/**
	 * Extract a Zip file to a specific directory
	 * 
	 * @param zipfile
	 * @param destinationDir
	 * @param ovwrt
	 *            overwrites files that already exist
	 */
	public static ArrayList<String> unzip(String zipfile, String destinationDir, boolean ovwrt) throws IOException {
			
		//target files, only filled when not overwriting
		ArrayList<String> targets = new ArrayList<String>();
		
		// Entry names are appended directly, so "out" plus "a.txt" needs the slash to become
		// "out/a.txt".
		if (!destinationDir.endsWith("/")) {
			destinationDir = destinationDir + "/";
		}
		
		/* when not overwriting, the targets are pre-filled and the
		 * unzip is skipped if all of them already exist
		 */		
		if(!ovwrt) { 
			//check if all the zip files already exist
			boolean allTargetsExist = true;
			for (String target : getZipEntries(zipfile)){
				target = destinationDir + target;
				targets.add(target);
				// Once any target is missing, the flag stays false.
				allTargetsExist = new File(target).exists() ? allTargetsExist : false;
			}
			// An archive with no entries leaves the flag true, so this returns an empty list
			// without extracting.
			if(allTargetsExist) {			
				return targets;
			}			
		}		

		
		//holder for the FileInputStream 
		FileInputStream fis = null;

		//holder for FileInputStream extractor   
		ZipInputStream zipinputstream = null;
		
		//holder for the read zip entry  
		ZipEntry zipentry = null;	
		
		try {
			File destPath = new File(destinationDir);
			
			if(!destPath.isDirectory()) {
				destPath.mkdirs();
			}

			fis = new FileInputStream(zipfile);
			zipinputstream = new ZipInputStream(new BufferedInputStream(fis, BUFFER_SIZE));
		} catch (Exception e) {
			// A failure to open the archive is passed to the caller.
			throw e;
		}
		
		while(true) {
			try {
				zipentry = zipinputstream.getNextEntry();
			} catch(Exception e) {
				// An unreadable entry header ends extraction and is passed to the caller.
				zipinputstream.close();
				throw e;
			}
			if(zipentry==null) {//done
				break;
			}
				
			 //target file 
			String target = destinationDir + zipentry.getName();
			File targetf = new File(target);

			// skip entries that would land outside the destination directory
			if (!isInsideDir(targetf, destinationDir)) {
				// An entry such as "../x" resolves outside the destination and is skipped.
				continue;
			}
			
			if (zipentry.isDirectory()) {				
				if(!targetf.isDirectory()) {
					targetf.mkdirs();					
				}
				continue;
			} else {
				File targetp = targetf.getParentFile();
				if(targetp!=null && !targetp.isDirectory()) {
					targetp.mkdirs();
				}
				if(!ovwrt) {//update needed
					if(targetf.exists()) {
						// When not overwriting, files already present are kept even though other
						// targets were missing.
						continue;
					}
				}
			}
			int size;
			
			// write the current file to disk, stop extracting and pass on the first error
			try
			{
				// false truncates any existing file.
				FileOutputStream fos = new FileOutputStream(targetf, false);
				BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
						fos, BUFFER_SIZE);
				try
				{
					byte[] buf = new byte[BUFFER_SIZE];
					while ((size = zipinputstream.read(buf, 0, BUFFER_SIZE)) != -1) {
						bufferedOutputStream.write(buf, 0, size);	
					}
					zipinputstream.closeEntry();
				}
				finally
				{
					try
					{
						bufferedOutputStream.flush();
					}
					finally
					{
						bufferedOutputStream.close();
					}
				}
			}
			catch (Exception e) {
				// Files already extracted stay on disk, and the current file may be left partly
				// written; the error is passed to the caller.
				zipinputstream.close();
				throw e;
			}
		}
			
		try {
			zipinputstream.close();
		} catch (Exception e) {
		}
		
		return targets;
		
	}

	private static boolean isInsideDir(File file, String dir) {
		try {
			String dirPath = new File(dir).getCanonicalPath() + File.separator;
			String filePath = file.getCanonicalPath();
			// getCanonicalPath resolves ".." and symlinks. The trailing separator keeps "/d/out"
			// from matching "/d/outside/x". The second test accepts the destination directory
			// itself.
			return filePath.startsWith(dirPath) || (filePath + File.separator).equals(dirPath);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Zip a set of files
	 * @param slist - the list of the file paths in the zip
	 * @param zippath - the full path of the destination zip file
	 * @param prefixpath - removed from the file paths to form the entry
	 * names in the zip
	 * 
	 */

	public static void zip(String [] slist, String zippath, String prefixpath) throws IOException {
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zippath)));
		try {
			byte[] data = new byte[BUFFER_SIZE];

			for(int i=0; i<slist.length; i++) {
				// Null slots are skipped, so sparse arrays are accepted.
				if(slist[i]==null) {
					continue;
				}
				FileInputStream fi = new FileInputStream(slist[i]);   
				BufferedInputStream buff = new BufferedInputStream(fi, BUFFER_SIZE);
				try {
					// The entry name is the path with prefixpath removed, e.g. "/sdcard/x/y.jpg"
					// with prefix "/sdcard/x/" gives "y.jpg".
					ZipEntry entry = new ZipEntry(slist[i].replace(prefixpath, ""));

					out.putNextEntry(entry);

					int count;

					while ((count = buff.read(data, 0, BUFFER_SIZE)) != -1) {
						out.write(data, 0, count);
					}               
				}
				finally {
					buff.close();
				}
			}
		}
		finally {
			// Closing writes the archive's central directory. Without it, the zip is unreadable.
			out.close();
		}		
	}
}
