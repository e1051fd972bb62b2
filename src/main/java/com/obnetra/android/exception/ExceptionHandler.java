/*
 * Gathers app and device details into static fields, then posts saved ".stacktrace" files to a
 * remote notice endpoint and installs a DefaultExceptionHandler as the default uncaught-exception
 * handler. register must run first: it sets FILES_PATH, which searchForStackTraces reads, and
 * until then the search looks in "/". register checks for trace files on the calling thread, then
 * starts a background thread that submits one file if a network connection exists and wraps the
 * existing default handler. The list of found files is cached in a static field, so later searches
 * return the same array.
 */
package com.obnetra.android.exception;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.obnetra.android.utilities.Hosts;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;

import java.io.File;
import java.io.FilenameFilter;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class ExceptionHandler {
  private static final String TAG = "ExceptionHandler";
	public final static String API_KEY = "YOUR_API_KEY"; 

	
	public static String APP_VERSION = "unknown";
	public static String APP_PACKAGE = "unknown";
	public static String PHONE_MODEL = "unknown";
	public static String ANDROID_VERSION = "unknown";	
	public static String FILES_PATH = "/";

	
	public static String TraceVersion = "0.3.0";
 
	/**
	 * Register handler for unhandled exceptions.
	 * @param context 
	 * @return true if stack trace files were found
	 */
		public static boolean register(Context context) {
	
	
	    QLog.i(TAG, "Registering default exceptions handler");
	
	    // If getPackageInfo throws NameNotFoundException, none of the assignments below run, so
	    // every field keeps "unknown" and FILES_PATH stays "/".
	    PackageManager pm = context.getPackageManager(); 
	    PackageInfo pi;
		try {
			pi = pm.getPackageInfo(context.getPackageName(), 0);
		
	    APP_VERSION = pi.versionName;
	    APP_PACKAGE = pi.packageName;
	    FILES_PATH = context.getFilesDir().getAbsolutePath();
	    PHONE_MODEL = Build.MODEL;
	    ANDROID_VERSION = Build.VERSION.RELEASE;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
			
		QLog.i(TAG, "TRACE_VERSION: " + TraceVersion);
		QLog.d(TAG, "APP_VERSION: " + APP_VERSION);
		QLog.d(TAG, "APP_PACKAGE: " + APP_PACKAGE);
		
		// The result reflects files present when register is called, before the background thread
		// submits and deletes any of them.
		boolean result = false;
	
	    String[] traces = searchForStackTraces();	
	    if (traces != null && traces.length > 0) {
	    	result = true;
	    }
	    
	    // Submission and handler installation happen off the caller's thread, so register returns
	    // before either has finished.
	    Thread thread = new Thread() {
	    	public void run() {
	    		boolean connected = QikUtil.isConnected();
                if (connected) {
                  submitStackTraces();
                } else {
                  QLog.i(TAG, "No network connection, logs won't be sent");
                }
                Thread.UncaughtExceptionHandler curThread = Thread.getDefaultUncaughtExceptionHandler();
                if (curThread != null) {
                  QLog.d( TAG, "current handler class=" + curThread.getClass().getName());    
                }
	        
	            // This check keeps a repeated register call from wrapping a
	            // DefaultExceptionHandler inside another; otherwise the previous handler, possibly
	            // null, is handed to the new one.
	            if (curThread instanceof DefaultExceptionHandler == false) {
	              Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(curThread));
	            }
	    	}
	    };
	    thread.start();
	    
	    
		return result;
	}
    
	/**
	 * Stays null until a search gets a non-null result from dir.list; after that, the directory is
	 * never read again, even when files are added or deleted.
	 */
	private static String[] stackTraceFileList = null;
    private static String[] searchForStackTraces() {
    	
    	if (stackTraceFileList != null) {
    		return stackTraceFileList;
    	} else {
	        File dir = new File(FILES_PATH + "/");
	        // Try to create the files folder if it doesn't exist
	        dir.mkdir();
	        // Filter for ".stacktrace" files
	        FilenameFilter filter = new FilenameFilter() {
	             public boolean accept(File dir, String name) {
	                return name.endsWith(".stacktrace");
	             }
	        };
	        // File.list returns null if the path is not a readable directory, in which case the
	        // cache stays null and the next call searches again.
	        stackTraceFileList = dir.list(filter);
	        return stackTraceFileList;
    	}
    }

    public static void submitStackTraces() {
  	  
        QLog.d(TAG, "Looking for exceptions in: " + FILES_PATH);
    	
        String[] list = searchForStackTraces();
        try { 
	        	
        	 // Only one file is sent per call: the first entry of the array, in whatever order
        	 // File.list produced.
        	 if (list != null && list.length > 0) {
		         String stackTrace = list[0];
		         String filePath = FILES_PATH + "/" + stackTrace;
	         
	            // Send it to hoptoad
	            QLog.d(TAG, "Stacktrace in file '" + filePath + "' belongs to version " + stackTrace.split("-")[0]);
	
	            HttpClient httpclient = new DefaultHttpClient();
	            
	            HttpPost httppost = new HttpPost(Hosts.http("http://hoptoadapp.com/notifier_api/v2/notices"));
	            httppost.addHeader("Content-Type", "text/xml");
	            httppost.setEntity(new FileEntity(new File(filePath), "UTF-8"));
	
	            // Execute HTTP Post Request
	            HttpResponse response = httpclient.execute(httppost);
	            int statusCode = response.getStatusLine().getStatusCode();
	            // The status code is only logged; the file below is deleted whatever the code is.
	            // If execute throws, the catch skips deletion and the file is left on disk.
	            switch (statusCode) {
	            case 200:
	            	QLog.i(TAG, "200: Request was successful");
	            	break;
	            case 403:
	            	QLog.i(TAG, "403: SSL is not supported. But we don't use it, do we?");
	            	break;
	            case 422:
	            	QLog.e(TAG, "422: Submitted notice was invalid. Check XML code");
	            	break;
	            default:
	            	QLog.e(TAG, statusCode + ": this is totally unexpected. Let's have a panic!");
	            }   
	            httpclient.getConnectionManager().shutdown();
	           
	            if (filePath != null) {
	              File file = new File(filePath);
	              file.delete();
	            }
        	 }
	            
        } catch(Exception e) {
            // Any failure, including network errors, is only printed and not rethrown.
            e.printStackTrace();
        }
        
        
    }
 
}
