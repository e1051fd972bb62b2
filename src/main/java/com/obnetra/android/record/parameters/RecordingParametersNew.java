/*
 * Builds immutable video recording settings for one quality level from JVM system properties,
 * falling back to fixed per-quality defaults. getRecordingParameters forms the key prefix
 * "recording.<quality>." and reads a space-separated video descriptor of resolution, framerate and
 * bitrate, then a display orientation, then copies every other property under the same prefix into
 * a read-only custom map. The private constructor only stores what the factory computed, so
 * instances come only from that factory, and getVideoSize builds a QSize from width and height on
 * first use and caches it.
 */
package com.obnetra.android.record.parameters;

import com.obnetra.android.utilities.CollectionUtils;
import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.QSize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RecordingParametersNew {
    private static final String TAG = "RecordingParametersNew";
    private static final String PREFIX = "recording.";
    private static final String VIDEO = "video";
    private static final String DISPLAY_ORIENTATION_KEY = "display-orientation";
    private static final String ALIAS_BR_LOW  = "low"   ;
    private static final String ALIAS_BR_MED  = "medium";
    private static final String ALIAS_BR_HIGH = "high"  ;

    /**
     * Bitrate presets shared by the per-quality defaults and by the descriptor aliases low, medium
     * and high; 400 * 1024 gives 409600.
     */
    private static final int BITRATE_LOW  = 400 * 1024;
    private static final int BITRATE_MED  = 800 * 1024;
    private static final int BITRATE_HIGH = 1600* 1024;

    /**
     * Returns the property key segment for a quality with its trailing dot, so HIGH gives "high."
     * and the full prefix becomes "recording.high.".
     */
    public static String QualityPrefix(RecordingQuality quality){
        switch(quality){
            case LOW:    return  "low" + ".";
            case MEDIUM: return "medium" + ".";
            case HIGH:   return "high" + ".";
            case FFC:    return "ffc" + ".";
            case C3G:    return "c3g" + ".";
            default:     return "";
        }//switch
    }

    /**
     * The same segments as QualityPrefix, without dots, in the enum's declaration order.
     */
    public static String[] recording_quality_alias = {"low" , "medium" , "high" , "ffc" , "c3g"};

    public enum RecordingQuality {LOW, MEDIUM, HIGH, FFC, C3G};

    /**
     * Filled lazily by getVideoSize rather than in the constructor.
     */
    private QSize videoSize  = null;

    private String device;
    private final RecordingQuality type;
    private final int width;
    private final int height;
    private final int bitrate;
    private final int framerate;
    private final int displayOrientation;
    private final Map<String, String> custom;

    private RecordingParametersNew(RecordingQuality type, int width, int height, int bitrate, int framerate, int displayOrientation, Map<String, String> custom) {
        this.type  = type;
        this.width  = width;
        this.height = height;
        this.bitrate = bitrate;
        this.framerate = framerate;
        this.displayOrientation = displayOrientation;
        // The wrapper blocks writes through getCustom; the factory passes a map it created locally
        // and does not touch afterwards.
        this.custom = Collections.unmodifiableMap(custom);
    }

    /**
     * For example, property "recording.high.video" set to "640x480 30 medium" yields width 640,
     * height 480, framerate 30 and bitrate 819200, while with no such property HIGH yields 800x480
     * at 24 fps and 1638400.
     */
    public static RecordingParametersNew getRecordingParameters(RecordingQuality quality) {
        String         prefix           = PREFIX + QualityPrefix(quality);
        HashMap<String, String> customParams = CollectionUtils.newMap();
        int            width, height;
        int            bitrate;
        int            framerate;
        String         videoDescriptor  = System.getProperty( prefix + VIDEO );

        // No descriptor means the fixed table applies; FFC shares the default branch and so gets
        // the LOW values.
        if( videoDescriptor == null ){
            switch( quality ){
                case LOW:
                    width       = 320;
                    height      = 240;
                    bitrate     = BITRATE_LOW;
                    framerate   = 15;
                    break;
                case MEDIUM:
                    width       = 320;
                    height      = 240;
                    bitrate     = BITRATE_MED;
                    framerate   = 15;
                    break;
                case HIGH:
                    width       = 800;
                    height      = 480;
                    bitrate     = BITRATE_HIGH;
                    framerate   = 24;
                    break;
                case C3G:
                    width       = 1280;
                    height      = 720;
                    bitrate     = 2250 * 1024;
                    framerate   = 15;
                    break;
                case FFC:
                default:
                    width       = 320;
                    height      = 240;
                    bitrate     = BITRATE_LOW;
                    framerate   = 15;
                    break;
            }
        }
        else{
            QLog.d(TAG, prefix + VIDEO + "=>{"  + videoDescriptor + "}");

            // Splitting on a single space turns doubled spaces into empty tokens: "640x480  30"
            // gives ["640x480", "", "30"], so framerate falls back to 15 and bitrate parses as 30.
            String[]  videoDescriptor_ = videoDescriptor.split(" ");


            // A descriptor made only of spaces splits to an empty array, which this check sends to
            // the 320x240 fallback.
            if( videoDescriptor_.length > 0 ){
                try{
                    String  resolution = videoDescriptor_[0];

                    // A missing "x" or a bad width reaches the outer catch and resets both sides
                    // to 320x240, but a bad height only resets height, so "640x" gives 640x240.
                    int     pos = resolution.indexOf("x");

                    if (pos < 0) throw new Exception();

                    width       = Integer.parseInt( resolution.substring(0, pos) );
                    try{
                        height  = Integer.parseInt( resolution.substring(pos+1));
                    }
                    catch( Exception e ){
                        height  = 240;
                    }
                }
                catch( Exception e ){
                    width      = 320;
                    height     = 240;
                }
            }
            else {
                height     = 240;
                width      = 320;
            }

            if( videoDescriptor_.length > 1 ){
                // A non-numeric framerate token falls back to 15.
                try{framerate = Integer.parseInt(videoDescriptor_[1]);} catch( Exception e ){ framerate = 15;}
            }
            else
                framerate = 15;

            // The third token is an alias or a plain integer; anything unparseable gives
            // BITRATE_LOW, and tokens after the third are ignored.
            if( videoDescriptor_.length > 2 ){
                try{
                    String  bitrateAliasOrValue = videoDescriptor_[2];

                    if  ( bitrateAliasOrValue.equals(ALIAS_BR_HIGH) ) bitrate    = BITRATE_HIGH;
                    else if ( bitrateAliasOrValue.equals(ALIAS_BR_MED)  ) bitrate  = BITRATE_MED ;
                    else if ( bitrateAliasOrValue.equals(ALIAS_BR_LOW)  ) bitrate  = BITRATE_LOW ;
                    else                                             bitrate = Integer.parseInt(bitrateAliasOrValue);
                }
                catch( Exception e ){
                    bitrate = BITRATE_LOW;
                }
            }
            else
                bitrate = BITRATE_LOW;
        }//else

        // Integer.getInteger decodes the property and returns 0 when it is absent or malformed.
        int displayOrientation = Integer.getInteger(prefix + DISPLAY_ORIENTATION_KEY, 0);

        QLog.d(TAG, prefix + VIDEO + "=>{"  + displayOrientation + "}");

        // scan custom items
        for( Object key : System.getProperties().keySet() ){
            // Properties can hold non-String keys put directly into the table; these are skipped
            // before the cast.
            if (!(key instanceof String)) continue;

            String skey = (String) key;

            if( skey.startsWith(prefix) ){
                String sskey = skey.substring(prefix.length());

                // Keys already consumed above are excluded, so "recording.high.audio" lands in
                // custom as "audio" but the video key does not.
                if( sskey.equals(VIDEO) ) continue;
                if( sskey.equals(DISPLAY_ORIENTATION_KEY) ) continue;

                customParams.put(sskey, System.getProperty(skey));

                QLog.d(TAG, prefix + VIDEO + "=>" + sskey + "=>{"  + System.getProperty(skey) + "}");
            }
        }//for


        return new RecordingParametersNew(quality, width, height, bitrate, framerate, displayOrientation, customParams);
    }

    public RecordingQuality getType () { return type;}
    public int      getWidth()  { return width; }
    public int      getHeight() { return height; }
    public int      getBitrate(){ return bitrate;}
    public int      getFramerate(){ return framerate;}
    public int      getDisplayOrientation(){ return displayOrientation;}
    public Map<String, String>   getCustom()    { return custom;}

    /**
     * Width and height are final, so the cached size stays equal to a freshly built one.
     */
    public QSize getVideoSize() {
        if( null == videoSize ){
            videoSize = new QSize(width, height);
        }
        return videoSize;
    }

    @Override
    public String toString() {
        return  "RecordingParameters{" +
                "device='" + device + '\'' +
                ", type=" + type +
                ", width=" + width +
                ", height=" + height +
                ", bitrate=" + bitrate +
                ", framerate=" + framerate +
                ", custom=" + custom +
                '}';
    }
}
