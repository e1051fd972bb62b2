/*
 * Loads configuration into Java system properties when the class loads. First, JSON assets in the
 * asset root other than profiles.json are read, and the entries for the detected device profiles
 * are written as properties. Then saved shared preferences are applied on top and watched for
 * later changes. setProperty also copies each value to the Android platform properties through
 * reflection, and to native code when propogateToNative is set.
 */
package com.obnetra.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.AssetManager;
import android.util.Log;

import com.obnetra.android.QikApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;

public class DeviceProfile {
	private static final String TAG = "DeviceProfile";
	private static final String PROPERTIES = "PROPERTIES";
	private static final String READER_CLASS = "READER";
	private static final String PREFIX = "PREFIX";
	
    /**
     * Set only after assets and preferences are read; if listing the assets fails, it stays false.
     */
    static boolean inited;
    
    public static SharedPreferences sharedPreferences;
    /**
     * When true, setProperty also hands each value to native putProperty; flushPropertiesToNative
     * turns it on.
     */
    public static boolean propogateToNative = false;
    
    /**
     * Mirrors every later preference change into the properties; a removed key arrives here with a
     * null value and clears its property, and a clear of all keys arrives with a null key.
     */
    private static OnSharedPreferenceChangeListener mPreferenceChangeListener = new OnSharedPreferenceChangeListener() {		
		public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
			if (key == null) return;
			Map<String, ?> map = sharedPrefs.getAll();
			final Object object = map.get(key);
			final String value = (object == null) ? null : map.get(key).toString();
			if (value == null) {
				System.clearProperty(key);
				return;
			}
			Log.d(TAG,"PropertyChanged!" + key +":"+ DeviceProfile.setProperty(key, value)+"-->"+value);			
		}
	};
    static {
    	// Runs at class load, so QikApp.appContext must already be set when any member is first
    	// used.
    	if (!inited) init();
    	    	
    }

    /**
     * Returns an empty string for a null stream. Lines are joined with their line breaks dropped,
     * and the stream is closed even when reading fails.
     */
    private static String streamToString(InputStream stream) throws IOException {
        String fileContent = "";

        if (stream != null) {
            StringBuilder sb = new StringBuilder();
            String line;
            try {

                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"), 65536);
                while ((line = reader.readLine()) != null) {
                      sb.append(line);
                }
            } finally {
                try { stream.close(); } catch (Exception e) { }
            }
            fileContent = sb.toString();
        }
        return fileContent;
    }
    
    /**
     * Expects a PROPERTIES object, which the reader searches for the names from
     * ProfileDetector.getProfiles(). An optional READER names a JSONPropertyReader class that is
     * built by its no-argument constructor, and an optional PREFIX is put before every key.
     * Without READER, the generic reader is used. Any failure, including a bad class name, is
     * logged and skips only this file.
     */
    static void readJSONProperties(String fileName) {
    	AssetManager assetManager = QikApp.appContext.getAssets();
    	try {
			JSONObject profileJSON = new JSONObject(streamToString( assetManager.open(fileName)) );
			if (profileJSON.has(PROPERTIES)) {
				JSONPropertyReader reader;
				
				if (profileJSON.has(READER_CLASS)) {
					
					Class<?> cl = Class.forName((String) profileJSON.get(READER_CLASS));
					reader = (JSONPropertyReader) cl.newInstance();
				} else 
					reader = new GenericJSONPropertyReader();
				
				String prefix = profileJSON.has(PREFIX) ? (String) profileJSON.get(PREFIX) : null;				
				reader.readProperties(profileJSON.getJSONObject(PROPERTIES), ProfileDetector.getProfiles(), prefix);  
			}
    	} catch (Exception ex) {
    		Log.e(TAG, "Asset profiles.json not found", ex);
    	}
    }
    	
    private static synchronized void init() {
    	if (!inited) {
    		synchronized (DeviceProfile.class) {
    			if(!inited) {
    				AssetManager assetManager = QikApp.appContext.getAssets();
    				try {
    					String[] files = assetManager.list("");
    					for (int i=0; i < files.length; i++) {
    						String fileName = files[i].toLowerCase();
    						// The name is compared in lower case, so Settings.JSON is read and
    						// Profiles.json is skipped; the name in its own case is passed on to
    						// open.
    						if (fileName.endsWith(".json") && (!fileName.equalsIgnoreCase("profiles.json")) ) 
    							readJSONProperties(files[i]);
    					}					
    				} catch (IOException e) {
    					Log.e(TAG, "Asset profiles.json not found");
    					return;
    				}
    					
    				// Preferences come after the assets, so a saved value overrides an asset value
    				// for the same key.
    				readSharedPreferences();
    				inited = true;
    			}
    		}
    	}
    }
    

    public static void dumpProperties() {
            Set<Object> properties = System.getProperties().keySet();

            Log.d(TAG, "************************** Properties ****************************");
            TreeSet<Object> ts = new TreeSet<Object>(properties);
            for (Object key: ts) {
                    if (key instanceof String) {
                            Log.d(TAG, "* "+key +": "+System.getProperty((String)key));
                    }
            }
            Log.d(TAG, "******************************************************************");
            
    }
    
    /**
     * After this, preference changes no longer reach the properties; inited stays true, so nothing
     * registers the listener again.
     */
    public static void clean() {
    	if (sharedPreferences!=null)
    		sharedPreferences.unregisterOnSharedPreferenceChangeListener(mPreferenceChangeListener);
    }
    
    /**
     * Needs init to have opened the preferences. The property's current value is committed, and
     * the registered listener then passes it through setProperty again.
     */
    public static void persistProperty(String property) {
    	SharedPreferences.Editor editor = sharedPreferences.edit();
    	editor.putString(property, System.getProperty(property));
		editor.commit();
    }
    
    /**
     * Cached reflective lookups; a failed lookup leaves them null, so it is tried again on each
     * call.
     */
    static Method setPropertyMethod = null;
    static Method getPropertyMethod = null;
    
    
    public static String setProperty(String key, String value) {
    	// Returns the previous Java property value; failures of the platform and native copies are
    	// swallowed.
    	String res = System.setProperty(key, value);
    	if (setPropertyMethod==null) {
    		try {
    			Class params[] = new Class[2];
    			params[0] = String.class;
    			params[1] = String.class;
    			
    			Class<?> clazz = Class.forName("android.os.SystemProperties");
    			setPropertyMethod = clazz.getDeclaredMethod("set", params);
    			
    		} catch (Exception ex) {}
    	}
    	
    	try {
    		if (setPropertyMethod!=null) setPropertyMethod.invoke(null, key,value);
    	} catch (Exception ex) {}
    	
    	if (propogateToNative) try {
    		putProperty(key, value);
    	} catch(UnsatisfiedLinkError err) {}
    	
    	return res;
    	
    }
    
    
    /**
     * Reads the Android platform properties, not the Java ones; any failure gives null.
     */
    public static String getSystemProperty(String key) {
    	if (getPropertyMethod==null) {
    		try {
    			Class params[] = new Class[1];
    			params[0] = String.class;
    			
    			Class<?> clazz = Class.forName("android.os.SystemProperties");
    			getPropertyMethod = clazz.getDeclaredMethod("get", params);
    			
    		} catch (Exception ex) {}
    	}
    	
    	try {
    		return getPropertyMethod!=null?(String)getPropertyMethod.invoke(null, key):null;
    	} catch (Exception ex) {
    		return null;
    	}
    }
    
    private static void readSharedPreferences() {
		// Package name plus _preferences is the file that Android's default shared preferences
		// use.
		sharedPreferences = QikApp.appContext.getSharedPreferences(QikApp.appContext.getPackageName() + "_preferences",
        Context.MODE_PRIVATE);
		
		Map<String, ?> map = sharedPreferences.getAll();
		for (String key : map.keySet()) {
			Object object = map.get(key);
			setProperty(key, object==null?null:object.toString());
		}

		// Registered only after the initial copy, so existing values are applied once here and
		// later edits arrive through the listener.
		sharedPreferences.registerOnSharedPreferenceChangeListener(mPreferenceChangeListener);
    }
    
    
    /**
     * Pushes every string-keyed property to native code and turns on propagation for later
     * setProperty calls. Unlike setProperty, this lets UnsatisfiedLinkError escape when the native
     * library is missing.
     */
    public static synchronized void flushPropertiesToNative() {
    	propogateToNative=true;
    	Set<Object> properties = System.getProperties().keySet();
    	for (Object key : properties) {
    		if (key instanceof String) {
    			putProperty((String)key, System.getProperty((String)key));
    		}    		
    	}
    }
    
    static native void putProperty(String key, String value);
    
}
