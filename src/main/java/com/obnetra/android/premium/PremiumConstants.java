/*
 * Entry-point identifier strings, grouped by the screen or error they belong to, plus the key name
 * ENTRY_POINT. Each value is a dotted path whose first segment names the area, such as "gallery"
 * or "vm".
 */
package com.obnetra.android.premium;

public class PremiumConstants {
    /* Signup */
    public static final String EP_SIGN_UP = "signup";
    /* Settings */
    public static final String EP_SETTINGS_HD = "settings.hd";
    public static final String EP_SETTINGS_ACCOUNT = "settings.account";
    /* Camera, Compose */
    public static final String EP_RECORD_3D = "record.3d";
    /**
     * The "vm." prefix here is shared with the VideoMail and error groups, even though this
     * constant sits under Camera, Compose.
     */
    public static final String EP_COMPOSE = "vm.compose";
    /* Gallery */
    public static final String EP_GALLERY_BANNER = "gallery.banner";
    public static final String EP_GALLERY_UPLOAD_FROM_CAMERA = "gallery.upload_from_camera";
    public static final String EP_GALLERY_OVER_LIMIT = "gallery.over_limit";
    /* Errors */
    public static final String EP_RECORD_OVER_LIMIT = "record.over_limit";
    /**
     * The six vm.from_vc values share one prefix and differ only in their last segment.
     */
    public static final String EP_VM_FROM_VC_OFFLINE_USER = "vm.from_vc.offline_user";
    public static final String EP_VM_FROM_VC_TO_EXT_USER = "vm.from_vc.to_ext_user";
    public static final String EP_VM_FROM_VC_FAILED = "vm.from_vc.failed";
    public static final String EP_VM_FROM_VC_TIMEOUT = "vm.from_vc.timeout";
    public static final String EP_VM_FROM_VC_REJECTED = "vm.from_vc.rejected";
    public static final String EP_VM_FROM_VC_EXPLICIT = "vm.from_vc.explicit";
    /* VideoMail */
    public static final String EP_VM_REPLY = "vm.reply";

    /**
     * This is the name of a key, not an entry point itself.
     */
    public static final String ENTRY_POINT = "entry_point";
}
