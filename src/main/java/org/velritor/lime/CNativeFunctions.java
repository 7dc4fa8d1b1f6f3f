/*
 * Static helpers for memory figures and debug logging, built on the extension base class's main
 * context and activity, plus forwarding of the back button to CBackButton.
 */
package org.velritor.lime;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Debug;
import android.util.Base64;
import android.util.Log;

import java.io.RandomAccessFile;
import java.security.MessageDigest;

import org.velritor.extension.Extension;

class CNativeFunctions extends Extension 
{	
	/**
	 * Returns the system's available memory in whole megabytes, truncated, for example 1572864000
	 * bytes / 1048576 = 1500. If no main context is set, it logs a warning and returns 0.
	 */
	public static long getAvailableSysMemMB() 
	{
		long nRet = 0;
		
        if(Extension.mainContext == null)
        {
        	Log.w( "trace", "[Warning] - called getAvailableSysMemMB() and mainContext is null!" );
        }
        else
        {
	        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
	        ActivityManager activityManager = (ActivityManager) Extension.mainContext.getSystemService(Context.ACTIVITY_SERVICE);
	        activityManager.getMemoryInfo(mi);

	        nRet = mi.availMem / 1048576L;
        }

        return nRet;
	}
	
	/**
	 * Total PSS is in kilobytes, so dividing by 1024 gives whole megabytes, for example 153600 kB
	 * gives 150.
	 */
	public static long getUsedSysMemMB() 
	{
	    Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
	    Debug.getMemoryInfo(memoryInfo);

	    return memoryInfo.getTotalPss() / 1024;
	}
	
	public static void printUsedSysMemMB() 
	{

	    Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
	    Debug.getMemoryInfo(memoryInfo);
	    // Dividing by 1024.0 keeps the fraction for the two-decimal output.
	    String memMessage = String.format("App Memory: Pss=%.2f MB\nPrivate=%.2f MB\nShared=%.2f MB", memoryInfo.getTotalPss() / 1024.0, memoryInfo.getTotalPrivateDirty() / 1024.0, memoryInfo.getTotalSharedDirty() / 1024.0);
	    Log.d( "trace", memMessage );
	}	
	
	/**
	 * Logs a Base64 SHA-1 digest of each certificate this app is signed with; any failure is
	 * silently ignored.
	 */
	public static void outputHashKeyToDebugConsole( )
	{
	    try 
	    {
	        PackageInfo info = Extension.mainActivity.getPackageManager().getPackageInfo( Extension.mainActivity.getPackageName(), PackageManager.GET_SIGNATURES );
	        for (Signature signature : info.signatures) 
	        {
	            MessageDigest md = MessageDigest.getInstance("SHA");
	            md.update(signature.toByteArray());
	            Log.d( "trace", "App Keyhash is: " + Base64.encodeToString(md.digest(), Base64.DEFAULT) );
	        }
	    } 
	    catch (Exception e) {}
	}
	
	/**
	 * Logs only the byte length of the file at szPath, opened read-only; a missing or unreadable
	 * file logs the exception instead.
	 */
	public static void outputFullFilepathToDebugConsole( String szPath )
	{
		try
		{
		    RandomAccessFile raf = new RandomAccessFile(szPath, "r");
		    Log.d( "trace", "length: " + raf.length() );
		    raf.close();
		}
		catch( Exception ex )
		{
			Log.e( "trace", ex.toString() );
		}
	}	
	
	@Override
	public void onBackButton() 
	{
		CBackButton.onBackButton();
	}	
}
