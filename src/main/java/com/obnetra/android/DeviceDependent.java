package com.obnetra.android;

/**
 * Device dependent camera types and qualities.
 */
public final class DeviceDependent {
    /**
     * define camera type
     */
    public static enum CameraType {
        FRONT, BACK, C3D,
    }
    
    /**
     * define all possible qualities
     */
    public static enum Quality {
        /**
         * Code that stores or compares ordinal() values depends on this declaration order.
         * Appending is safe; reordering is not.
         */
        EFfcQuality,
        
        /**3d quality*/
        E3dQuality,
        
        /**Low end quality*/
        ELowQuality, 
        
        /**Mid range quality*/
        EMediumQuality, 
        
        /**High end quality*/
        EHighQuality
    }
}
