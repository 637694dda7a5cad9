// Stand-in for the board's system API. Each call is handed on to the Android services of the
// context given to getInstance; what Android has no public call for (hotspot, display density,
// LEDs, USB power) is held here, as the board would hold it. A setter answers 0 when done and -1
// when Android refused it.
package android.app.smdt;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmdtManagerNew {
    private static SmdtManagerNew instance;

    private final Context context;
    private final Map<String, Boolean> leds = new HashMap<>();
    private final Map<Integer, Boolean> usbPower = new HashMap<>();
    private boolean wifiAp;
    private int displayDensity;

    private SmdtManagerNew(Context context) {
        this.context = context;
    }

    /** One board serves the whole process, that is, the application that asks for it. */
    public static synchronized SmdtManagerNew getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new SmdtManagerNew(application);
        }
        return instance;
    }

    private ContentResolver resolver() {
        return context.getContentResolver();
    }

    private static int done(boolean accepted) {
        return accepted ? 0 : -1;
    }

    public float sys_getSystemFontSize() {
        return Settings.System.getFloat(resolver(), Settings.System.FONT_SCALE,
                context.getResources().getConfiguration().fontScale);
    }

    public int sys_setSystemFontSize(int fontSize) {
        return done(Settings.System.putFloat(resolver(), Settings.System.FONT_SCALE, fontSize));
    }

    public String sys_getTimeFormat() {
        return Settings.System.getString(resolver(), Settings.System.TIME_12_24);
    }

    public int sys_setTimeFormat(String timeFormat) {
        return done(Settings.System.putString(resolver(), Settings.System.TIME_12_24, timeFormat));
    }

    public int sys_setVolume(int volume) {
        try {
            context.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            return 0;
        } catch (SecurityException e) {
            return -1;
        }
    }

    public int sys_setAdbDebug(int mode, boolean enable) {
        return done(Settings.Global.putInt(resolver(), Settings.Global.ADB_ENABLED, enable ? 1 : 0));
    }

    public int net_getWifiRssi(int index) {
        return context.getSystemService(WifiManager.class).getConnectionInfo().getRssi();
    }

    public String net_getMacAddress(String interfaceName) {
        // wlan0 is the board's Wi-Fi interface, the one whose address WifiManager reports.
        if (!"wlan0".equals(interfaceName)) {
            return null;
        }
        return context.getSystemService(WifiManager.class).getConnectionInfo().getMacAddress();
    }

    public String net_getImeiNumber() {
        return context.getSystemService(TelephonyManager.class).getImei();
    }

    public int net_setWifiAp(boolean enable) {
        wifiAp = enable;
        return 0;
    }

    public int disp_setLcdBackLight(int brightness, int minBrightness, int maxBrightness, boolean enable) {
        int level = enable ? Math.max(minBrightness, Math.min(maxBrightness, brightness)) : 0;
        return done(Settings.System.putInt(resolver(), Settings.System.SCREEN_BRIGHTNESS, level));
    }

    public int disp_setDisplayDensity(int density) {
        displayDensity = density;
        return 0;
    }

    public int dev_setLedLighted(String ledId, boolean enable) {
        leds.put(ledId, enable);
        return 0;
    }

    public int dev_getLedState(String ledId) {
        return leds.getOrDefault(ledId, false) ? 1 : 0;
    }

    public String dev_getSDcardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public List<String> dev_getUdiskPath() {
        List<String> paths = new ArrayList<>();
        for (StorageVolume volume : context.getSystemService(StorageManager.class).getStorageVolumes()) {
            File directory = volume.getDirectory();
            if (volume.isRemovable() && directory != null) {
                paths.add(directory.getAbsolutePath());
            }
        }
        return paths;
    }

    public int dev_setUsbPower(int port, int mode, boolean enable) {
        usbPower.put(port, enable);
        return 0;
    }
}
