/*
 * Returns a cache directory path on external storage, creating Fenvoro and then the type folder
 * under the storage root when they are missing. The path ends in a slash, as in
 * root/Fenvoro/type/, and is an empty string when external storage is not mounted. mkdir results
 * are not checked, so the returned path may not exist.
 */
package com.fenvoro.android.utils;

import android.os.Environment;

import java.io.File;

public class SdCacheDirUtils {
	
    /**
     * 获取在SD卡的缓存目录
     * @return sd card cache dir or empty string (no sd card)
     */    
    public static String getSdCacheDir(String type) { 
    	String dirStr ="";
    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
    		File mkdirFile = Environment.getExternalStorageDirectory();  
            mkdirFile = new File(mkdirFile, "Fenvoro");  
            if (!mkdirFile.exists()) {
            	mkdirFile.mkdir();
            }
            
            mkdirFile = new File(mkdirFile, type);  
            if (!mkdirFile.exists()) {
            	mkdirFile.mkdir();
            }
      
           dirStr=mkdirFile.toString()+"/";
        }         
      return dirStr;
    }
}
