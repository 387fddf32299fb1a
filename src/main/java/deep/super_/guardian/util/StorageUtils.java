/*
 * Finds removable storage volumes, summing their byte sizes or listing their paths. On SDK
 * versions above 10 it fetches volume objects through VolumeListLoader and reads isRemovable and
 * getPath from each by reflection; on older versions it uses the primary external storage
 * directory. Each helper catches its exceptions and falls back to an empty path, false or 0, so
 * failures shrink the result instead of throwing.
 */
package deep.super_.guardian.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import deep.super_.guardian.log.Logger;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class StorageUtils {

	
	/**
	 * Returns an empty string when the volume has no getPath or the call fails.
	 */
	public static String getStorageVolumePath(Object volume) {
		Method m;
		String path = "";
		try {
			m = volume.getClass().getMethod("getPath");
			path = (String) m.invoke(volume);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		}

		return path;
	}
	
	/**
	 * Any failure yields false, so both callers skip that volume.
	 */
	public static boolean getStorageVolumeRemovable(Object volume) {
		Method m;
		boolean removable = false;
		try {
			m = volume.getClass().getMethod("isRemovable");
			removable = (Boolean)m.invoke(volume);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		}
		return removable;
	}
	
	private static long getPathTotalSize(String path){
		long result = 0;
		try{
			StatFs	statfs = new StatFs(path);
			// Block size and count are held as longs before multiplying, so 1,000,000 blocks of
			// 4096 bytes give 4,096,000,000 without int overflow; a StatFs failure gives 0.
			long blocSize = statfs.getBlockSize();
			long totalBlocks = statfs.getBlockCount();
			result = totalBlocks*blocSize;
		}
		catch (Exception e){
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static long getExternalStorageTotalSize(Context context){
		long total = 0;
		try {
			if (Build.VERSION.SDK_INT > 10) {
				VolumeListLoader volumes = new VolumeListLoader(context);
				Object[] vl = volumes.getVolumeList();
				if (vl != null) {
					for (Object mVolume : vl) {
						if (getStorageVolumeRemovable(mVolume)) {
							String path = getStorageVolumePath(mVolume);
							total += getPathTotalSize(path);
						}
					}
				}
			} else {
					// Older versions count the primary external directory without a removable
					// check.
					String path = Environment.getExternalStorageDirectory().getPath();
					total = getPathTotalSize(path);
			}
		} catch(Exception e){
			Logger.error(e);
		} catch(Throwable e) {

		}
		
		return total;
	}
	
	public static List<String> getExternalStoragePaths(Context context) {
		List<String> paths = new ArrayList<String>();
		try {
			if (Build.VERSION.SDK_INT > 10) {
				VolumeListLoader volumes = new VolumeListLoader(context);
				Object[] vl = volumes.getVolumeList();
				if (vl != null) {
					for (Object mVolume : vl) {
						if (getStorageVolumeRemovable(mVolume)) {
							String path = getStorageVolumePath(mVolume);
							File file = new File(path);
							// Paths that don't exist as directories are left out.
							if (file.exists() && file.isDirectory()) {
								paths.add(path);
							}
						}
					}
				}
			} else {
				File fl = Environment.getExternalStorageDirectory();
				if (fl.exists() && fl.isDirectory()) {
					paths.add(fl.getAbsolutePath());
				}
			}
		} catch (Exception e) {
			Logger.error(e);
		} catch (Throwable e) {
		}
		return paths;
	}
	}
