/*
 * Drives SmdtManager's bridged methods under Robolectric the way the app framework would, and
 * checks each reply against the Android state that the board API reads or writes. Each test gets a
 * fresh application, module and SDK instance from setUp. Every call goes through the call helper,
 * which captures the object the method hands to its callback. The board API keeps one instance per
 * application context, so a new application per test also gives fresh LED, hotspot and USB state.
 */
package com.brivilin.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.Arrays;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class SmdtManagerTest {
    private Application application;
    private SmdtManager module;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        module = new SmdtManager();
        // The module reaches Android only through this instance's context; the last two tests
        // replace it to show what happens without one.
        module.mUniSDKInstance = new UniSDKInstance(application);
    }

    /** Runs one bridged call and answers the object that its callback received. */
    private static JSONObject call(Consumer<UniJSCallback> method) {
        // A one-slot array, because a lambda cannot assign a local variable. If the callback never
        // runs, null is returned and the chained getter in the test throws. If it runs more than
        // once, only the last object is kept.
        JSONObject[] received = new JSONObject[1];
        // A reply that is not a JSONObject fails here with a ClassCastException instead of failing
        // an assertion.
        method.accept(data -> received[0] = (JSONObject) data);
        return received[0];
    }

    @Test
    public void initializeMarksTheModuleInitialized() {
        // The module must start uninitialized and become initialized only through initialize.
        assertFalse(call(module::isInitialized).getBooleanValue("initialized"));
        assertTrue(call(module::initialize).getBooleanValue("success"));
        assertTrue(call(module::isInitialized).getBooleanValue("initialized"));
    }

    @Test
    public void systemFontSizeIsReadBack() {
        // 3 is stored as 3.0f in Settings.System.FONT_SCALE, and 0 is the board's code for an
        // accepted write.
        assertEquals(0, call(cb -> module.setSystemFontSize(JSON.parseObject("{\"fontSize\":3}"), cb)).getIntValue("result"));
        // A delta of 0 asks for exact equality, which holds because an integer-valued float
        // survives the round trip unchanged.
        assertEquals(3.0f, call(module::getSystemFontSize).getFloatValue("fontSize"), 0f);
    }

    @Test
    public void timeFormatIsReadBack() {
        call(cb -> module.setTimeFormat(JSON.parseObject("{\"timeFormat\":\"12\"}"), cb));
        assertEquals("12", call(module::getTimeFormat).getString("timeFormat"));
    }

    @Test
    public void setVolumeSetsTheMusicStream() {
        call(cb -> module.setVolume(JSON.parseObject("{\"volume\":7}"), cb));
        assertEquals(7, application.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void setAdbDebugEnablesAdb() {
        call(cb -> module.setAdbDebug(JSON.parseObject("{\"enable\":true}"), cb));
        // The default of 0 makes a missing setting fail the test instead of throwing.
        assertEquals(1, Settings.Global.getInt(application.getContentResolver(), Settings.Global.ADB_ENABLED, 0));
    }

    /** Gives the host a Wi-Fi connection with this RSSI and MAC address. */
    private void connectWifi(int rssi, String macAddress) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setRssi(rssi);
        shadowOf(info).setMacAddress(macAddress);
        // Both Wi-Fi tests read this connection info through WifiManager.getConnectionInfo().
        shadowOf(application.getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    @Test
    public void wifiRssiComesFromTheConnection() {
        connectWifi(-61, "02:11:22:33:44:55");
        assertEquals(-61, call(module::getWifiRssi).getIntValue("rssi"));
    }

    @Test
    public void macAddressComesFromTheConnection() {
        connectWifi(-61, "02:11:22:33:44:55");
        // The board API returns null for any interface name other than "wlan0", so this passes
        // only if the module asks for "wlan0".
        assertEquals("02:11:22:33:44:55", call(module::getMacAddress).getString("macAddress"));
    }

    @Test
    public void imeiComesFromTheTelephonyService() {
        shadowOf(application.getSystemService(TelephonyManager.class)).setImei("356938035643809");
        assertEquals("356938035643809", call(module::getImeiNumber).getString("imei"));
    }

    @Test
    public void setWifiApAnswersTheBoardResult() {
        // The board only records the hotspot, density and USB power settings and answers 0, so
        // these three tests check just the result code.
        assertEquals(0, call(cb -> module.setWifiAp(JSON.parseObject("{\"enable\":true}"), cb)).getIntValue("result"));
    }

    @Test
    public void setDisplayDensityAnswersTheBoardResult() {
        assertEquals(0, call(cb -> module.setDisplayDensity(JSON.parseObject("{\"density\":240}"), cb)).getIntValue("result"));
    }

    @Test
    public void setUsbPowerAnswersTheBoardResult() {
        assertEquals(0, call(cb -> module.setUsbPower(JSON.parseObject("{\"port\":1,\"enable\":true}"), cb)).getIntValue("result"));
    }

    @Test
    public void lcdBackLightWithOnlyABrightnessSetsIt() throws Exception {
        call(cb -> module.setLcdBackLight(JSON.parseObject("{\"brightness\":200}"), cb));
        // The board clamps the brightness into [min, max] when enabled and writes 0 when disabled.
        // A stored 200 therefore means the module defaulted to enabled, with bounds that contain
        // 200.
        assertEquals(200, Settings.System.getInt(application.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void ledStateFollowsItsOwnId() {
        call(cb -> module.setLedLighted(JSON.parseObject("{\"ledId\":\"green\",\"enable\":true}"), cb));
        assertEquals(1, call(cb -> module.getLedState(JSON.parseObject("{\"ledId\":\"green\"}"), cb)).getIntValue("state"));
        // An LED that was never set reads as off (0), so "blue" is unaffected by turning "green"
        // on.
        assertEquals(0, call(cb -> module.getLedState(JSON.parseObject("{\"ledId\":\"blue\"}"), cb)).getIntValue("state"));
    }

    @Test
    public void sdCardPathIsTheExternalStorage() {
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(),
                call(module::getSDcardPath).getString("path"));
    }

    @Test
    public void udiskPathsAreTheRemovableVolumes() {
        File udisk = new File(application.getCacheDir(), "udisk");
        shadowOf(application.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("udisk", udisk, "USB", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                        .setIsRemovable(true).build());
        // Only removable volumes that have a directory are listed, so the expected list holds just
        // the added volume. The fastjson JSONArray is a List and compares equal by its elements.
        assertEquals(Arrays.asList(udisk.getAbsolutePath()), call(module::getUdiskPath).getJSONArray("paths"));
    }

    @Test
    public void withoutAContextEveryCallAnswersNotInitialized() {
        // A null context is the not-initialized case, even though a module and an instance exist.
        module.mUniSDKInstance = new UniSDKInstance(null);
        JSONObject notInitialized = JSON.parseObject("{\"error\":\"SMDT Manager not initialized\"}");
        // Whole-object equality, so the reply must carry the error key and nothing else, whether
        // or not the method takes options.
        assertEquals(notInitialized, call(module::getSystemFontSize));
        assertEquals(notInitialized, call(cb -> module.setVolume(new JSONObject(), cb)));
        assertEquals(notInitialized, call(cb -> module.getLedState(new JSONObject(), cb)));
        // initialize and isInitialized answer false here rather than the error object.
        assertFalse(call(module::initialize).getBooleanValue("success"));
        assertFalse(call(module::isInitialized).getBooleanValue("initialized"));
    }

    @Test
    public void nullOptionsAnswerTheErrorObject() {
        JSONObject response = call(cb -> module.setVolume(null, cb));
        // A size of 1 proves that null options give only the error key, with no result field
        // alongside it.
        assertEquals(1, response.size());
        assertTrue(response.getString("error").startsWith("Failed to set volume"));
    }
}
