/*
 * Collects package and device details, installs EggineExceptionHandler as the default
 * uncaught-exception handler, and uploads the trace files that handler wrote in earlier runs.
 * register must run first, since it fills FILES_PATH and the version and model fields that both
 * the handler and the upload read. The directory is scanned once and the list is cached, and a
 * background thread started by register posts each listed file and then deletes them all.
 */
package com.teltedex.eggine.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ErrorLogger {
	public static String TAG = "Eggine.ErrorLogger";
	
	/**
	 * Result of the first directory scan; once set, later scans return this same array, so files
	 * written afterwards in this process are not listed.
	 */
	private static String[] stackTraceFileList = null;
	
	/**
	 * Absolute path of the app's private files folder; it is null until register reads the package
	 * info, and every trace file path is built from it.
	 */
	public static String FILES_PATH = null;
	public static String APP_VERSION = "unknown";
	public static String APP_PACKAGE = "unknown";
	public static String PHONE_MODEL = "unknown";
	public static String ANDROID_VERSION = "unknown";
	
	public static String URL = "http://www.logs.example/logging/trace.php";
	public static String TraceVersion = "0.3.0";
	
	// register exception handler, return true if exceptions are found
	// this method must be called as early as possible in the order of your code execution
	public static boolean register(Context context) {
		Log.d(TAG, "Registering default exceptions handler");
		
		// 	get needed information
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi;
			// If this lookup throws, all of the fields below keep their defaults, FILES_PATH
			// included.
			pi = pm.getPackageInfo(context.getPackageName(), 0);
			APP_VERSION = pi.versionName;
			APP_PACKAGE = pi.packageName;
			FILES_PATH = context.getFilesDir().getAbsolutePath();
			PHONE_MODEL = Build.MODEL;
			ANDROID_VERSION = Build.VERSION.RELEASE;
		} catch (PackageManager.NameNotFoundException e) { 
			e.printStackTrace();
		}
		
		boolean stackTracesFound = false;
		
	    // look for previous stacktrace files (from the file system)
	    String[] foundTraces = searchForStackTraces();
	    if (foundTraces != null && foundTraces.length > 0) {
	    	// got traces
	    	stackTracesFound = true;
	    }
	    
	    // submit old traces and install the handler in the background
		new Thread() {
	        @Override
	        public void run() {
		        // register current handler first, so a crash while old traces upload is recorded
		        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
		        // Not wrapping a second time keeps repeated register calls from chaining the
		        // handler onto itself, which would write each crash twice.
		        if (currentHandler instanceof EggineExceptionHandler) {
		        	// we've already registered our handler just before
		        } else {
		        	// register a custom handler
					Thread.setDefaultUncaughtExceptionHandler(new EggineExceptionHandler(currentHandler));
		        }
		        
	        	// Try to submit stack traces
		        submitStackTraces();
	        }
	    }.start();
	    
	    return stackTracesFound;
	}
	
	/**
	 * The URL is set before registering so the upload thread posts to it; the boolean result of
	 * register(Context) is dropped here.
	 */
	public static void register(Context context, String url) {
		Log.d(TAG, "Registering default exceptions handler: " + url);
		URL = url;
		register(context);
	}
	
	private static String[] searchForStackTraces() {
	    String[] return_files = null;
	    
		if (stackTraceFileList != null) {
			return_files = stackTraceFileList;
		} else {
		    File dir = new File(FILES_PATH + "/");
		    // make sure the directory exists
		    dir.mkdir();
		            
		    // create filter
		    FilenameFilter filter = new FilenameFilter() { 
		        public boolean accept(File dir, String name) { 
		            // Only names ending in ".stacktrace" are listed, which matches the files
		            // EggineExceptionHandler writes.
		            return name.endsWith(".stacktrace"); 
		        } 
		    };
		            
		    // get all stacktrace files in directory
		    return_files = dir.list(filter);
		    stackTraceFileList = return_files;
		}
		
		return return_files;
	}
	
	/**
	 * Posts each cached trace file as a URL-encoded form and does not read the server response.
	 * Afterwards it deletes every listed file, whether or not the uploads succeeded.
	 */
	public static void submitStackTraces() {
	      try {
    	      String[] list = searchForStackTraces();
    	      if (list != null && list.length > 0)
    	      {
    	          for (int i = 0; i < list.length; i++)
    	          {
    	              String filePath = FILES_PATH + "/" + list[i];
    	              // The version comes from the file name rather than the running app, so each
    	              // trace is reported against the version that crashed; "1.2-4711.stacktrace"
    	              // gives "1.2".
    	              String version = list[i].split("-")[0];
    	              
                      
    	              // read stacktrace to string
    	              StringBuilder contents = new StringBuilder();
    	              BufferedReader input =  new BufferedReader(new FileReader(filePath));
    	              String line = null;
    	              String androidVersion = null;
    	              String phoneModel = null;
    	              
    	              // The first line read becomes androidVersion and the second phoneModel; each
    	              // later line goes into the trace with the platform line separator. A file
    	              // with fewer than two lines leaves these null.
    	              while (( line = input.readLine()) != null){
    	            	  if( androidVersion == null )
    	            	  {
    	            		  androidVersion = line;
    	            		  continue;
    	            	  }
    	            	  if( phoneModel == null )
    	            	  {
    	            		  phoneModel = line;
    	            		  continue;
    	            	  }
    	            	  
    	                  contents.append(line);
    	                  contents.append(System.getProperty("line.separator"));
    	              }
    	              input.close();
    	              String stacktrace = contents.toString();
    	              
    	              DefaultHttpClient httpClient = new DefaultHttpClient();
    	              HttpPost httpPost = new HttpPost(URL);
    	              
    	              List<NameValuePair> nvps = new ArrayList <NameValuePair>();
    	              nvps.add(new BasicNameValuePair("package_name", APP_PACKAGE));
    	              nvps.add(new BasicNameValuePair("package_version", version));
    	              nvps.add(new BasicNameValuePair("phone_model", phoneModel));
    	              nvps.add(new BasicNameValuePair("android_version", androidVersion));
    	              nvps.add(new BasicNameValuePair("stacktrace", stacktrace));
    	              
    	              httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
    	              
    	              try {
    	            	  httpClient.execute(httpPost);
    	              } finally {
    	            	  // Shutting the connection manager down in finally releases this client's
    	            	  // connections even when execute throws.
    	            	  httpClient.getConnectionManager().shutdown();
    	              }
    	          }
    	      }
	      } catch (Exception e) {
	          // fail silently
	          try {
                  // An exception from reading, encoding or posting ends the loop at the current
                  // file, and the files not yet sent are deleted here without being posted.
                  String[] list = searchForStackTraces();
                  for ( int i = 0; i < list.length; i++ )
                  {
                      // delete current stacktrace
                      File file = new File(FILES_PATH + "/" + list[i]);
                      file.delete();
                  }
              } catch (Exception ee) {
                  
              }
          } finally {
    	      // delete all previous traces
    	      try {
                  // Runs after success and failure alike and removes every name in the cached
                  // list. If no list exists, the resulting exception is absorbed by the empty
                  // catch.
                  String[] list = searchForStackTraces();
                  for ( int i = 0; i < list.length; i++ )
                  {
                      // delete current stacktrace
                      File file = new File(FILES_PATH + "/" + list[i]);
                      file.delete();
                  }
              } catch (Exception e) {
                  
              }
    	  }
	}
}
