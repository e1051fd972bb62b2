/*
 * An instance facade over QikUtil's static utilities. Each method forwards its arguments unchanged
 * to the QikUtil method of the same name and returns that result as it is, so behavior, defaults
 * and exceptions all come from QikUtil. It has no fields, so all instances behave the same.
 * Because neither the class nor its methods are final, a subclass can override any single call.
 */
package com.obnetra.android.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import java.io.File;

public class QikUtilWrapper {

    /**
     * Forwards to QikUtil.init and adds no guard against repeated calls.
     */
    public void init() {
        QikUtil.init();
    }

    public String getVersionString() {
        return QikUtil.getVersionString();
    }

    /**
     * Acts on the given activity through QikUtil; hideIndeterminiteProgressBar below is the
     * matching call.
     */
    public void showIndeterminiteProgressBar(Activity act) {
        QikUtil.showIndeterminiteProgressBar(act);
    }

    /**
     * Goes through QikUtil, not QikPrefferences.getRunCount, which reads the RUN_COUNT key
     * directly.
     */
    public int getRunCount() {
        return QikUtil.getRunCount();
    }

    public void hideIndeterminiteProgressBar(Activity act) {
        QikUtil.hideIndeterminiteProgressBar(act);

    }

    /**
     * The bitmap comes straight from QikUtil, and nothing here caches or recycles it.
     */
    public Bitmap createVideoThumbnail(String filePath) {
        return QikUtil.createVideoThumbnail(filePath);
    }

    public void playVideoFile(Activity act, String filePath) {
        QikUtil.playVideoFile(act, filePath);
    }

    public void playVideoStream(Activity act, String streamUrl) {
        QikUtil.playVideoStream(act, streamUrl);
    }

    public String getVideoDir() {
        return QikUtil.getVideoDir();
    }

    public Bitmap drawRect(Bitmap bm) {
        return QikUtil.drawRect(bm);
    }

    public void showNoInternalMemoryMessage() {
        QikUtil.showNoInternalMemoryMessage();
    }

    public boolean isConnected() {
        return QikUtil.isConnected();
    }

    public float getPixels(int density, Context context) {
        return QikUtil.getPixels(density, context);
    }

    public boolean isOnWiMAX(Context context) {
        return QikUtil.isOnWiMAX(context);
    }

    /**
     * The two overloads map one to one onto QikUtil's, with and without a Context.
     */
    public boolean isM2MApplication(Context context) {
        return QikUtil.isM2MApplication(context);
    }

    public boolean isM2MApplication() {
        return QikUtil.isM2MApplication();
    }

    /**
     * This is the same value QikAudioManager compares against 7 before its Bluetooth and
     * audio-focus calls.
     */
    public int getSDKVersion() {
        return QikUtil.getSDKVersion();
    }

    public String getQikVersion() {
        return QikUtil.getQikVersion();
    }

    public boolean isSignedIn(Context context) {
        return QikUtil.isSignedIn(context);
    }

    public boolean isStorageMounted() {
        return QikUtil.isStorageMounted();
    }

    public String getVeficationUrl(Context context) {
        return QikUtil.getVeficationUrl(context);
    }

    public boolean isNumberVerified(Context context) {
        return QikUtil.isNumberVerified(context);
    }

    public String getPhoneNumber() {
        return QikUtil.getPhoneNumber();
    }

    public boolean askedForVerification(Context context) {
        return QikUtil.askedForVerification(context);
    }

    public boolean isEmpty(String str) {
        return QikUtil.isEmpty(str);
    }

    public boolean isDev() {
        return QikUtil.isDev();
    }

    public void enableDev() {
        QikUtil.enableDev();
    }

    /**
     * Separate from clearSharedPreferences below, since each forwards to its own QikUtil method.
     * Neither calls QikPrefferences.deleteAll.
     */
    public void cleanAllPreferences() {
        QikUtil.cleanAllPreferences();
    }

    /**
     * Returns QikUtil's SharedPreferences object itself, so edits made through it go directly to
     * that store.
     */
    public SharedPreferences getSharedPreferences() {
        return QikUtil.getSharedPreferences();
    }

    public String getStringPreference(String key) {
        return QikUtil.getStringPreference(key);
    }

    public boolean isMenuDisabled() {
        return QikUtil.isMenuDisabled();
    }

    public boolean isAutoAnswerOn() {
        return QikUtil.isAutoAnswerOn();
    }

    public void clearSharedPreferences() {
        QikUtil.clearSharedPreferences();
    }

    public void addUnverifiedPhoneNumber(String number) {
        QikUtil.addUnverifiedPhoneNumber(number);
    }

    /**
     * Forwarded to QikUtil; QikPrefferences.getDeviceId is a separate accessor that reads the
     * deviceId key.
     */
    public String getDeviceId() {
        return QikUtil.getDeviceId();
    }

    public void dropDeviceId() {
        QikUtil.dropDeviceId();
    }

    /**
     * This and the next two methods forward to QikUtil's contacts-hash methods; no copy is kept
     * here.
     */
    public int getContactsHash() {
        return QikUtil.getContactsHash();
    }

    public void cleanContactsHash() {
        QikUtil.cleanContactsHash();
    }

    public void setContactsHash(int hash) {
        QikUtil.setContactsHash(hash);
    }

    public void dropUserData() {
        QikUtil.dropUserData();
    }

    public void dropAccount() {
        QikUtil.dropAccount();
    }

    /**
     * Forwarded to QikUtil; QikPrefferences.getUsername reads the username key itself.
     */
    public String getUsername() {
        return QikUtil.getUsername();
    }

    public String getAccountType() {
        return QikUtil.getAccountType();
    }

    /**
     * These checks and getSDKVersion above all return QikUtil's answers unchanged.
     */
    public boolean support20() {
        return QikUtil.support20();
    }

    public boolean support22() {
        return QikUtil.support22();
    }

    public boolean support23() {
        return QikUtil.support23();
    }

    public boolean isInCellularCall() {
        return QikUtil.isInCellularCall();
    }

    public boolean isAllowed3G() {
        return QikUtil.isAllowed3G();
    }

    public boolean isNetworkGoodForVideoChat() {
        return QikUtil.isNetworkGoodForVideoChat();
    }

    public String getTwitterOptMessage() {
        return QikUtil.getTwitterOptMessage();
    }

    public boolean needToEditTwitterText() {
        return QikUtil.needToEditTwitterText();
    }

    /**
     * Takes an int id, unlike QikPrefferences' string getters, which take keys; QikUtil resolves
     * it.
     */
    public String getString(int id) {
        return QikUtil.getString(id);
    }

    public boolean isValidPhoneNumber(String phoneNumber) {
        return QikUtil.isValidPhoneNumber(phoneNumber);
    }

    public boolean isValidUserName(String name) {
        return QikUtil.isValidUserName(name);
    }

    /**
     * The device and build checks from here through isHtcExpress each return QikUtil's result
     * unchanged.
     */
    public boolean isTMobileVersion() {
        return QikUtil.isTMobileVersion();
    }

    public boolean isSamsungVersion() {
        return QikUtil.isSamsungVersion();
    }

    public boolean isMyTouch() {
        return QikUtil.isMyTouch();
    }

    public boolean isDellTab() {
        return QikUtil.isDellTab();

    }

    public boolean isOlympus() {
        return QikUtil.isOlympus();
    }

    public boolean isSamsungDevice() {
        return QikUtil.isSamsungDevice();
    }

    public boolean isSamsungGalaxy2() {
        return QikUtil.isSamsungGalaxy2();
    }

    public boolean isSamsungDempsey() {
        return QikUtil.isSamsungDempsey();
    }

    public boolean isSamsungGalaxyTab() {
        return QikUtil.isSamsungGalaxyTab();
    }

    public boolean isSamsungHawk() {
        return QikUtil.isSamsungHawk();
    }

    public boolean isSamsungSidekick() {
        return QikUtil.isSamsungSidekick();
    }

    public boolean isSamsungNexusS() {
        return QikUtil.isSamsungNexusS();
    }

    public boolean isSamsungPaladio() {
        return QikUtil.isSamsungPaladio();
    }

    public boolean isSamsungVenture() {
        return QikUtil.isSamsungVenture();
    }

    public boolean isSamsungP1Lite() {
        return QikUtil.isSamsungP1Lite();
    }

    public boolean isSamsungP1LiteKr() {
        return QikUtil.isSamsungP1LiteKr();
    }

    public boolean isSamsungVibrantPlus() {
        return QikUtil.isSamsungVibrantPlus();
    }

    public boolean isLGCosmo() {
        return QikUtil.isLGCosmo();
    }

    public boolean isLGStar() {
        return QikUtil.isLGStar();
    }

    public boolean isHtcEvo() {
        return QikUtil.isHtcEvo();
    }

    public boolean isHtcDruid() {
        return QikUtil.isHtcDruid();
    }

    public boolean isHtcExpress() {
        return QikUtil.isHtcExpress();
    }

    public boolean isFrontCameraSupported() {
        return QikUtil.isFrontCameraSupported();
    }

    public boolean is3DCameraSupported() {
        return QikUtil.is3DCameraSupported();
    }

    /**
     * backCameraOn is passed through unchanged, and the returned boolean is QikUtil's.
     */
    public boolean trySwitchCamera(boolean backCameraOn) {
        return QikUtil.trySwitchCamera(backCameraOn);
    }

    /**
     * The delete and the two file lookups below are forwarded as they are.
     * QikPrefferences.isUseNewQikIni is a separate stored flag that this class does not consult.
     */
    public void deleteQikIniFile() {
        QikUtil.deleteQikIniFile();
    }

    public File getQikIniFile() {
        return QikUtil.getQikIniFile();
    }

    public File getOldQikIniFile() {
        return QikUtil.getOldQikIniFile();
    }

    /**
     * Forwarded to QikUtil unchanged, like every other method here.
     */
    public boolean isAnonymousCallAllowed() {
        return QikUtil.isAnonymousCallAllowed();
    }
}
