/*
 * Opens one android.hardware.Camera for a requested CameraType, configures it from
 * RecordingParameters chosen by Quality, and handles lock, unlock and release around recording.
 * init first releases any camera it holds. openCamera then picks a path from the type and device
 * checks: a fixed camera id, the default open, a vendor front-camera class loaded through a
 * DexClassLoader, or a non-public open(String) found by reflection. init finally applies preview
 * size, frame rate, custom keys and display orientation. The open camera and the cached parameters
 * live in instance fields that getCamera and getRecordingParameters expose.
 */
package com.obnetra.android.record;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;

import com.obnetra.android.DeviceDependent.CameraType;
import com.obnetra.android.QikApp;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QikUtil;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;

public final class CameraWrapper {
    private static final String TAG = CameraWrapper.class.getSimpleName();

    private Camera camera;
    /**
     * Cache filled by getRecordingParameters and by init; latestQuality records which Quality it
     * was built for.
     */
    private RecordingParameters params = null;
    private Quality latestQuality = null;

    public RecordingParameters getRecordingParameters(Quality quality) {
        QLog.v(TAG, "Getting recording parameters for quality: " + quality);
        // Rebuilds only when nothing is cached or the quality changed: asking for HD twice returns
        // the same object, then asking for NORMAL builds a new one and replaces the cache.
        if (params == null || latestQuality != quality) {
            latestQuality = quality;
            params = RecordingParameters.getRecordingParameters(quality);
        }
        return params;
    }

    /**
     * Thin wrappers that are called only after unlock() and lock() have probed for the platform
     * class.
     */
    private static final class MethodCaller {

        public static void unlock(final Camera camera) {
            camera.unlock();
        }

        public static void lock(final Camera camera) {
            try {
                // reconnect takes the camera back for this process after unlock; an IOException
                // here is dropped, so lock() gives no sign of failure.
                camera.reconnect();
            } catch (IOException ignored) {
            }
        }
    }
    
    /**
     * Process-wide state for the vendor front-camera path: the loader is built once and reused,
     * and bNotFound, once set by any failure, makes every later call return null without retrying.
     */
    static DexClassLoader  motorolaClassLoader = null;
    static boolean bNotFound = false;
    
    /**
     * Static and synchronized, so the shared loader and flag are read and written by one thread at
     * a time.
     */
    private synchronized static Camera openMotorolaFrontCamera() {
    	if(bNotFound)
    		return null;
    	
    	Camera c=null;
    	
    	try {
    		if(motorolaClassLoader==null) {
				// Removes a dex file of that name from the app files directory, which the loader
				// below also uses as its optimized-output directory, before the loader writes
				// there.
				File file = new File(QikApp.appContext.getFilesDir().getAbsolutePath()+"/com.motorola.hardware.frontcamera.dex");
				if(file.exists()) {
					try {
						file.delete();
					} catch(Exception exc) {
						exc.printStackTrace();
					}
				}

    			motorolaClassLoader = new DexClassLoader("/system/framework/com.motorola.hardware.frontcamera.jar", QikApp.appContext.getFilesDir().getAbsolutePath(), "system/lib", CameraWrapper.class.getClassLoader());
    		}
    
    		// invoke with a null receiver requires getFrontCamera to be static; any lookup or call
    		// failure lands in the catch below and disables this path.
    		Class<?> frontCameraClass = motorolaClassLoader.loadClass("com.motorola.hardware.frontcamera.FrontCamera");
    		Method getFrontCamera = frontCameraClass.getDeclaredMethod("getFrontCamera");
    		getFrontCamera.setAccessible(true);
    		c = (Camera)getFrontCamera.invoke(null);
    		// A null return without an exception leaves bNotFound false, so the next call tries
    		// again with the cached loader.
    		if(c!=null)
    			QLog.d("FrontCameraWrapper", "Motorola Front camera created using custom API!");
    	} catch (Exception exc) {
    		exc.printStackTrace();
    		QLog.d("FrontCameraWrapper", "Motorola Front camera API not supported!");
    		bNotFound = true;
    		motorolaClassLoader = null;
    	}
    	
    	return c;
    }

    public boolean init(final CameraType cameraType, final Quality quality, final Context context) {
        return init(cameraType, quality, context, false);
    }

    /**
     * Releases any held camera first, so repeated init calls never leave two cameras open through
     * this wrapper. With setFlash true it returns right after opening, leaving the camera with its
     * default parameters and no error callback. Returns false when no camera opened or
     * configuration threw; in the latter case the camera stays in the field.
     */
    @SuppressWarnings("boxing")
    public boolean init(final CameraType cameraType, final Quality quality, final Context context, boolean setFlash) {

        if (camera != null) {
            releaseCamera();
        }

        openCamera(cameraType);
        
        if (camera == null)
            return false;

        if(setFlash)
        	return true;
        
        try {

            camera.setErrorCallback(new Camera.ErrorCallback() {

                @Override
                public void onError(final int error, final Camera camera) {
                    // Only CAMERA_ERROR_SERVER_DIED gets a name; every other code is logged as
                    // UNKNOWN_ERROR next to its number.
                    final String msg = error == Camera.CAMERA_ERROR_SERVER_DIED ? "CAMERA_ERROR_SERVER_DIED" : "UNKNOWN_ERROR";
                    QLog.e(TAG, "Camera ERROR> " + error + "=" + msg);
                }
            });

            final Camera.Parameters parameters = camera.getParameters();
            // params must be set before setPreviewSize, which reads width and height from this
            // field; setting latestQuality as well lets a later getRecordingParameters call with
            // the same quality reuse it.
            params = RecordingParameters.getRecordingParameters(quality);
            latestQuality = quality;
            for (Camera.Size csize : parameters.getSupportedPreviewSizes()) {
                QLog.v(TAG, String.format("supported size: %dx%d", csize.width, csize.height));
            }
            setPreviewSize(parameters);
            QLog.v(TAG, String.format("used preview  framerate: %d", params.getFramerate()));
            parameters.setPreviewFrameRate(params.getFramerate());
            final Map<String, String> customParams = params.getCustom();
            // Custom keys are applied after preview size and frame rate, so an entry with the same
            // key overrides those values.
            for (String key : customParams.keySet()) {
                final String value = customParams.get(key);
                parameters.set(key, value);
                QLog.v(TAG, key + ": " + value);
            }


            if (QikUtil.support22()) {
                camera.setDisplayOrientation(params.getDisplayOrientation());
            }

            // Nothing set on parameters takes effect until this call; an exception from it or from
            // any earlier step returns false.
            camera.setParameters(parameters);
        } catch (Throwable e) {
            return false;
        }
        return true;
    }

    private void setPreviewSize(final Camera.Parameters parameters) {

        int width = params.getWidth();
        int height = params.getHeight();

        QLog.v(TAG, String.format("used preview  size: %dx%d", width, height));

        parameters.setPreviewSize(width, height);
    }

    /**
     * The result is also stored in the camera field, which init reads instead of the return value.
     * C3D without support23 matches no branch and leaves the field null. Exceptions from any open
     * call are swallowed.
     */
    private Camera openCamera(final CameraType cameraType) {
        try {
            if (cameraType == CameraType.C3D && QikUtil.support23()) {
                QLog.d(TAG, "opening 3D camera");
                camera = Camera.open(2);
            } else if (cameraType == CameraType.BACK) {
                QLog.d(TAG, "opening back camera");
                camera = Camera.open();
            } else if (cameraType == CameraType.FRONT) {

            	// The vendor loader is tried first only when QikUtil.support23() is false and
            	// QikUtil.isOlympus() holds; a null from it falls through to the generic paths
            	// below.
            	if(!QikUtil.support23() && QikUtil.isOlympus()) {
            		camera = openMotorolaFrontCamera();
            	}

                if(camera==null) {
            	
                if (QikUtil.support23()) {
                    QLog.d(TAG, "opening front camera using Gingerbread api");
                    camera = Camera.open(1);
                } else if (isFroyoParametersManipulated()) {
                    QLog.d(TAG, "opening front camera using special parameters"); 
                    camera = Camera.open();
                } else {
                    QLog.d(TAG, "opening front camera using reflection");
                    camera = openCameraViaReflection();
                }
                }

            }
            
            if(camera==null)
            	QLog.d(TAG, "camera is null");

        } catch (Throwable ignored) {
        }
        return camera;
    }

    /**
     * Looks up a non-public open(String) and calls it with "secondary". If the method is missing
     * or the call fails, it falls back to Camera.open(), and that call's own exception reaches the
     * catch in openCamera.
     */
    private Camera openCameraViaReflection() {
        Camera camera = null;
        try {
            Class cameraClass = Class.forName("android.hardware.Camera");
            java.lang.reflect.Method openCameraMethod = cameraClass.getDeclaredMethod("open", String.class);
            openCameraMethod.setAccessible(true);
            camera = (Camera) openCameraMethod.invoke(null, "secondary");
        } catch (Exception e) {
            camera = Camera.open();
        }
        return camera;
    }

    /**
     * Always false when support23 holds, so it only matters on the path where Camera.open(int) is
     * not used.
     */
    private boolean isFroyoParametersManipulated() {
        return !QikUtil.support23() &&
                (QikUtil.isOlympus() ||
                        QikUtil.isSamsungDevice() ||
                        Build.MODEL.startsWith("GT-I9000") ||
                        QikUtil.isDellTab() ||
                        QikUtil.isSamsungDempsey() ||
                        QikUtil.isLGStar());
    }
    
    /**
     * Each step has its own try, so release still runs if reconnect throws; the field is cleared
     * either way, which init relies on before opening a new camera.
     */
    private void releaseCamera() {
        try {
            camera.reconnect();
        } catch (Exception e) {
        }
        try {
            camera.release();
        } catch (Exception e) {
        }
        camera = null;
    }

    public void unlock() {
        QLog.v(TAG, "unlock");
        try {
            // Loading this class serves as a platform-level probe: if it is absent,
            // ClassNotFoundException skips the call and only logs.
            Class.forName("android.app.WallpaperManager");
            MethodCaller.unlock(camera);
        } catch (Exception e) { // API 5 below
            QLog.v(TAG, "Device doesn't support 2.0 API");
        }
        QLog.v(TAG, "unlock done");
    }

    public void lock() {
        QLog.v(TAG, "lock");
        try {
            Class.forName("android.app.WallpaperManager");
            MethodCaller.lock(camera);
        } catch (Exception e) { // API 5 below
            QLog.v(TAG, "Device doesn't support 2.0 API");
        }
        QLog.v(TAG, "lock done");
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * Synchronized on this wrapper. It regains the lock with reconnect, then stops the preview and
     * releases; all steps share one try, and a null camera makes this a no-op.
     */
    public synchronized void release() {
        try {
            if (camera != null) {
                QLog.v(TAG, "release");
                camera.reconnect();
                camera.stopPreview();
                camera.release();
                camera = null;
                QLog.v(TAG, "release done");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds HD parameters fresh on each call without touching the cached params, and never reads
     * the context argument. HD counts as supported only when it is neither disabled nor
     * unspecified.
     */
    public boolean isHDSupported(final Context context) {
        final RecordingParameters recordingParameters = RecordingParameters.getRecordingParameters(Quality.HD);
        return !recordingParameters.isQualityDisabled() && !recordingParameters.isQualityUnspecified();
    }
}
