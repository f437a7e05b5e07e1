/*
 * Holds process-wide facts about the device: SSID, MAC, numeric ID, a state and a watering mode,
 * plus the app version. The values live in static fields behind the single instance from
 * getInstance. Every accessor is synchronized on that instance, so threads read and write them one
 * at a time. Start through getInstance, the only place that sets the starting SSID, MAC and ID.
 */
package wifi2.v2.bastion8acb;

public class Device {

    // Версия мобильного приложения
    public static final String mAppVer = "1.05";

    private static String mDeviceSSID;
    private static String mDeviceMAC;
    private static long mDeviceID;

    /**
     * State and watering mode start at 0 until a setter is called.
     */
    private static int mState;
    private static int mWateringMode;

    private static Device DeviceInstance = null;

    /**
     * Creates the instance on first use only, and sets the initial values only then, so later
     * calls never reset what the setters stored.
     */
    public static Device getInstance() {
        if (DeviceInstance == null) {
            DeviceInstance = new Device();
            mDeviceSSID = "";
            mDeviceMAC = "";
            // -1 is what getDeviceID returns until setDeviceID is called.
            mDeviceID = -1;
        }
        return DeviceInstance;
    }

    /** Возвращает SSID устройства */
    public synchronized String getDeviceSSID() {
        return mDeviceSSID;
    }

    /** Устанавливает SSID устройства */
    public synchronized void setDeviceSSID(String ssid) {
        mDeviceSSID = ssid;
    }

    /** Возвращает MAC адрес устройства */
    public synchronized String getDeviceMAC() {
        return mDeviceMAC;
    }

    /** Устанавливает MAC адрес устройства */
    public synchronized void setDeviceMAC(String mac) {
        mDeviceMAC = mac;
    }

    public synchronized int getState() {
        return mState;
    }
    
    public synchronized void setState(int state) {
        mState = state;
    }

    /** Возвращает режим полива, который сейчас установлен у устройства */
    public synchronized int getWateringMode() {
        return mWateringMode;
    }

    public synchronized void setWateringMode(int mode) {
        mWateringMode = mode;
    }

    public synchronized String getApplicationVersion() {
    	return mAppVer;
    }
    
    public synchronized void setDeviceID(long id) {
    	mDeviceID = id;
    }
    
    public synchronized long getDeviceID() {
    	return mDeviceID;
    }

}
