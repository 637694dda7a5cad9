/*
 * Exposes device-level controls of an Android SmdtManagerNew instance to uni-app JavaScript as
 * asynchronous module methods that each answer through a single callback. Every device method
 * first calls ensureInitialized, which lazily obtains the SmdtManagerNew handle from the module's
 * context and retries on each call until it succeeds. Each method then reads its arguments from
 * the options JSON, makes one SmdtManagerNew call and returns the value in a JSONObject under a
 * fixed key. Guard failures and exceptions go through invokeError instead, so JavaScript tells an
 * error from a success by whether the object carries an "error" key.
 */
package com.brivilin.manager;

import android.app.smdt.SmdtManagerNew;
import android.content.Context;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.List;

public class SmdtManager extends UniModule {
    
    /**
     * Handle shared by every device method; it stays null until initializeSmdtManager gets a
     * non-null instance, and a later failed attempt may leave an older value in place.
     */
    private SmdtManagerNew smdtManager;
    /**
     * Only initializeSmdtManager changes this flag, so readers test it together with smdtManager
     * != null rather than trusting either one alone.
     */
    private boolean isInitialized = false;
    
    /**
     * 初始化SmdtManager
     */
    private void initializeSmdtManager() {
        // If getContext or getInstance throws, the catch clears the flag but leaves smdtManager as
        // it was, so the combined check elsewhere still reports not initialized.
        try {
            Context context = mUniSDKInstance.getContext();
            // With a null context nothing is assigned, so both fields keep their earlier values;
            // after an earlier success, a later initialize call will still report success.
            if (context != null) {
                // 首先尝试直接初始化
                this.smdtManager = SmdtManagerNew.getInstance(context);
                // When getInstance returns null for the module's context, the method retries once
                // with the application context, and the flag then mirrors whether that second
                // attempt produced an instance.
                if (this.smdtManager != null) {
                    this.isInitialized = true;
                } else {
                    // 如果直接初始化失败，尝试使用ApplicationContext
                    this.smdtManager = SmdtManagerNew.getInstance(context.getApplicationContext());
                    this.isInitialized = (this.smdtManager != null);
                }
            }
        } catch (Exception e) {
            this.isInitialized = false;
            e.printStackTrace();
        }
    }
    
    /**
     * 确保SmdtManager已初始化
     * @return 是否已初始化
     */
    private boolean ensureInitialized() {
        // Lazy retry: while not ready, every device call runs the full initialization again; once
        // both conditions hold, no further getInstance calls are made.
        if (!isInitialized || smdtManager == null) {
            initializeSmdtManager();
        }
        // The condition is checked again because initializeSmdtManager can return without success,
        // in which case the caller sends the "not initialized" error.
        return isInitialized && smdtManager != null;
    }
    
    /**
     * 检查SmdtManager是否已初始化
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void isInitialized(UniJSCallback callback) {
        // Only reports the current state and never triggers initialization, so it returns false
        // until the first device call or initialize has succeeded.
        JSONObject result = new JSONObject();
        result.put("initialized", isInitialized && smdtManager != null);
        result.put("message", (isInitialized && smdtManager != null) ? 
            "SMDT Manager initialized successfully" : "SMDT Manager not initialized");
        callback.invoke(result);
    }
    
    /**
     * 重新初始化SmdtManager
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void initialize(UniJSCallback callback) {
        try {
            // Runs initialization unconditionally, even when already ready, and replaces the
            // handle with whatever getInstance now returns.
            initializeSmdtManager();
            JSONObject result = new JSONObject();
            result.put("success", isInitialized && smdtManager != null);
            result.put("message", (isInitialized && smdtManager != null) ? 
                "Reinitialization successful" : "Reinitialization failed");
            callback.invoke(result);
        } catch (Exception e) {
            // initializeSmdtManager catches its own exceptions, so this path only handles failures
            // while building or sending the result.
            invokeError(callback, "Failed to reinitialize: " + e.getMessage());
        }
    }
    
    /**
     * 获取系统字体大小
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void getSystemFontSize(UniJSCallback callback) {
        try {
            // Same guard as every device method: when initialization still fails, the error
            // callback is sent and no SmdtManagerNew call is made.
            if (!ensureInitialized()) {
                invokeError(callback, "SMDT Manager not initialized");
                return;
            }
            
            float fontSize = smdtManager.sys_getSystemFontSize();
            JSONObject result = new JSONObject();
            result.put("fontSize", fontSize);
            callback.invoke(result);
        } catch (Exception e) {
            // getMessage can be null, in which case string concatenation yields a message ending
            // in "null", for example from a NullPointerException.
            invokeError(callback, "Failed to get system font size: " + e.getMessage());
        }
    }
    
    /**
     * 设置系统字体大小
     * @param options 包含字体大小参数
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void setSystemFontSize(JSONObject options, UniJSCallback callback) {
        try {
            if (!ensureInitialized()) {
                invokeError(callback, "SMDT Manager not initialized");
                return;
            }
            
            // fastjson's getIntValue yields 0 for a missing key, so an absent fontSize sends 0 to
            // the device; a null options object throws and reaches the catch below.
            int fontSize = options.getIntValue("fontSize");
            int result = smdtManager.sys_setSystemFontSize(fontSize);
            JSONObject response = new JSONObject();
            // The raw int status from the device call is passed to JavaScript unchanged; its
            // meaning is left to the caller.
            response.put("result", result);
            callback.invoke(response);
        } catch (Exception e) {
            invokeError(callback, "Failed to set system font size: " + e.getMessage());
        }
    }
    
    /**
     * 获取时间格式
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void getTimeFormat(UniJSCallback callback) {
        try {
            if (!ensureInitialized()) {
                invokeError(callback, "SMDT Manager not initialized");
                return;
            }
            
            // The returned string is placed under "timeFormat" as-is, including null if that is
            // what the device call returns.
            String timeFormat = smdtManager.sys_getTimeFormat();
            JSONObject result = new JSONObject();
            result.put("timeFormat", timeFormat);
            callback.invoke(result);
        } catch (Exception e) {
            invokeError(callback, "Failed to get time format: " + e.getMessage());
        }
    }
    
    /**
     * 设置时间格式
     * @param options 包含时间格式参数
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void setTimeFormat(JSONObject options, UniJSCallback callback) {
        try {
            if (!ensureInitialized()) {
                invokeError(callback, "SMDT Manager not initialized");
                return;
            }
            
            // getString returns null for a missing key, and that null is passed straight to
            // sys_setTimeFormat.
            String timeFormat = options.getString("timeFormat");
            int result = smdtManager.sys_setTimeFormat(timeFormat);
            JSONObject response = new JSONObject();
            response.put("result", result);
            callback.invoke(response);
        } catch (Exception e) {
            invokeError(callback, "Failed to set time format: " + e.getMessage());
        }
    }
    
    /**
     * 设置音量
     * @param options 包含音量参数
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void setVolume(JSONObject options, UniJSCallback callback) {
        try {
            if (!ensureInitialized()) {
                invokeError(callback, "SMDT Manager not initialized");
                return;
            }
            
            // A missing "volume" becomes 0 through getIntValue and is forwarded without any range
            // check.
            int volume = options.getIntValue("volume");
            int result = smdtManager.sys_setVolume(volume);
            JSONObject response = new JSONObject();
            response.put("result", result);
            callback.invoke(response);
        } catch (Exception e) {
            invokeError(callback, "Failed to set volume: " + e.getMessage());
        }
    }
    
    /**
     * 设置ADB调试
     * @param options 包含ADB调试参数
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void setAdbDebug(JSONObject options, UniJSCallback callback) {
        try {
            if (!ensureInitialized()) {
                invokeError(callback, "SMDT Manager not initialized");
                return;
            }
            
            // mode falls back to 0 when absent; enable uses getBooleanValue, so a missing key
            // means false and the call turns ADB debugging off.
            int mode = options.containsKey("mode") ? options.getIntValue("mode") : 0;
            boolean enable = options.getBooleanValue("enable");
            int result = smdtManager.sys_setAdbDebug(mode, enable);
            JSONObject response = new JSONObject();
            response.put("result", result);
            callback.invoke(response);
        } catch (Exception e) {
            invokeError(callback, "Failed to set ADB debug: " + e.getMessage());
        }
    }
    
    /**
     * 获取WiFi信号强度
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void getWifiRssi(UniJSCallback callback) {
        try {
            if (!ensureInitialized()) {
                invokeError(callback, "SMDT Manager not initialized");
                return;
            }
            
            // The argument is the fixed constant 0, so JavaScript callers cannot choose a
            // different value.
            int rssi = smdtManager.net_getWifiRssi(0);
            JSONObject result = new JSONObject();
            result.put("rssi", rssi);
            callback.invoke(result);
        } catch (Exception e) {
            invokeError(callback, "Failed to get WiFi RSSI: " + e.getMessage());
        }
    }
    
    /**
     * 获取MAC地址
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void getMacAddress(UniJSCallback callback) {
        try {
            if (!ensureInitialized()) {
                invokeError(callback, "SMDT Manager not initialized");
                return;
            }
            
            // 使用默认网络接口名称
            String macAddress = smdtManager.net_getMacAddress("wlan0");
            JSONObject result = new JSONObject();
            // The interface name is fixed above, so only the wlan0 address can be read through
            // this method.
            result.put("macAddress", macAddress);
            callback.invoke(result);
        } catch (Exception e) {
            invokeError(callback, "Failed to get MAC address: " + e.getMessage());
        }
    }
    
    /**
     * 获取IMEI号码
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void getImeiNumber(UniJSCallback callback) {
        try {
            if (!ensureInitialized()) {
                invokeError(callback, "SMDT Manager not initialized");
                return;
            }
            
            // The IMEI string is returned under "imei" without formatting or validation.
            String imei = smdtManager.net_getImeiNumber();
            JSONObject result = new JSONObject();
            result.put("imei", imei);
            callback.invoke(result);
        } catch (Exception e) {
            invokeError(callback, "Failed to get IMEI number: " + e.getMessage());
        }
    }

    /**
     * 设置WiFi热点
     * @param options 包含WiFi热点参数
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void setWifiAp(JSONObject options, UniJSCallback callback) {
        try {
            if (!ensureInitialized()) {
                invokeError(callback, "SMDT Manager not initialized");
                return;
            }
            
            // A missing "enable" key reads as false, so omitting it asks the device to turn the
            // hotspot off.
            boolean enable = options.getBooleanValue("enable");
            int result = smdtManager.net_setWifiAp(enable);
            JSONObject response = new JSONObject();
            response.put("result", result);
            callback.invoke(response);
        } catch (Exception e) {
            invokeError(callback, "Failed to set WiFi AP: " + e.getMessage());
        }
    }
    
    /**
     * 设置LCD背光
     * @param options 包含背光参数
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void setLcdBackLight(JSONObject options, UniJSCallback callback) {
        try {
            if (!ensureInitialized()) {
                invokeError(callback, "SMDT Manager not initialized");
                return;
            }
            
            int brightness = options.getIntValue("brightness");
            // Missing bounds default to 0 and 255; for example {"brightness":128} becomes
            // disp_setLcdBackLight(128, 0, 255, true).
            int minBrightness = options.containsKey("minBrightness") ? options.getIntValue("minBrightness") : 0;
            int maxBrightness = options.containsKey("maxBrightness") ? options.getIntValue("maxBrightness") : 255;
            // The containsKey check matters here: getBooleanValue alone would give false for a
            // missing key, but this method defaults enable to true.
            boolean enable = options.containsKey("enable") ? options.getBooleanValue("enable") : true;
            
            int result = smdtManager.disp_setLcdBackLight(brightness, minBrightness, maxBrightness, enable);
            JSONObject response = new JSONObject();
            response.put("result", result);
            callback.invoke(response);
        } catch (Exception e) {
            invokeError(callback, "Failed to set LCD backlight: " + e.getMessage());
        }
    }
    
    /**
     * 设置显示密度
     * @param options 包含显示密度参数
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void setDisplayDensity(JSONObject options, UniJSCallback callback) {
        try {
            if (!ensureInitialized()) {
                invokeError(callback, "SMDT Manager not initialized");
                return;
            }
            
            // A missing "density" becomes 0 and is forwarded unchanged to disp_setDisplayDensity.
            int density = options.getIntValue("density");
            int result = smdtManager.disp_setDisplayDensity(density);
            JSONObject response = new JSONObject();
            response.put("result", result);
            callback.invoke(response);
        } catch (Exception e) {
            invokeError(callback, "Failed to set display density: " + e.getMessage());
        }
    }
    
    /**
     * 设置LED状态
     * @param options 包含LED状态参数
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void setLedLighted(JSONObject options, UniJSCallback callback) {
        try {
            if (!ensureInitialized()) {
                invokeError(callback, "SMDT Manager not initialized");
                return;
            }
            
            // ledId may be null if absent; the device call receives it as given, together with
            // enable defaulting to false.
            String ledId = options.getString("ledId");
            boolean enable = options.getBooleanValue("enable");
            int result = smdtManager.dev_setLedLighted(ledId, enable);
            JSONObject response = new JSONObject();
            response.put("result", result);
            callback.invoke(response);
        } catch (Exception e) {
            invokeError(callback, "Failed to set LED lighted: " + e.getMessage());
        }
    }
    
    /**
     * 获取LED状态
     * @param options 包含LED ID参数
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void getLedState(JSONObject options, UniJSCallback callback) {
        try {
            if (!ensureInitialized()) {
                invokeError(callback, "SMDT Manager not initialized");
                return;
            }
            
            String ledId = options.getString("ledId");
            // The LED state is the raw int from dev_getLedState, returned under "state".
            int state = smdtManager.dev_getLedState(ledId);
            JSONObject result = new JSONObject();
            result.put("state", state);
            callback.invoke(result);
        } catch (Exception e) {
            invokeError(callback, "Failed to get LED state: " + e.getMessage());
        }
    }

    /**
     * 获取SD卡路径
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void getSDcardPath(UniJSCallback callback) {
        try {
            if (!ensureInitialized()) {
                invokeError(callback, "SMDT Manager not initialized");
                return;
            }
            
            // The path string from the device call is returned under "path" with no existence
            // check.
            String path = smdtManager.dev_getSDcardPath();
            JSONObject result = new JSONObject();
            result.put("path", path);
            callback.invoke(result);
        } catch (Exception e) {
            invokeError(callback, "Failed to get SD card path: " + e.getMessage());
        }
    }
    
    /**
     * 获取U盘路径
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void getUdiskPath(UniJSCallback callback) {
        try {
            if (!ensureInitialized()) {
                invokeError(callback, "SMDT Manager not initialized");
                return;
            }
            
            // The list is put into the JSONObject as-is, so fastjson serializes it as an array
            // under "paths" when the callback is sent.
            List<String> paths = smdtManager.dev_getUdiskPath();
            JSONObject result = new JSONObject();
            result.put("paths", paths);
            callback.invoke(result);
        } catch (Exception e) {
            invokeError(callback, "Failed to get U disk path: " + e.getMessage());
        }
    }

    /**
     * 设置USB电源
     * @param options 包含USB电源参数
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void setUsbPower(JSONObject options, UniJSCallback callback) {
        try {
            if (!ensureInitialized()) {
                invokeError(callback, "SMDT Manager not initialized");
                return;
            }
            
            // port and mode both default to 0 when missing, and enable defaults to false, so an
            // empty options object asks to switch off port 0 in mode 0.
            int port = options.getIntValue("port");
            int mode = options.getIntValue("mode");
            boolean enable = options.getBooleanValue("enable");
            int result = smdtManager.dev_setUsbPower(port, mode, enable);
            JSONObject response = new JSONObject();
            response.put("result", result);
            callback.invoke(response);
        } catch (Exception e) {
            invokeError(callback, "Failed to set USB power: " + e.getMessage());
        }
    }
    
    /**
     * 返回错误信息
     * @param callback 回调函数
     * @param errorMessage 错误信息
     */
    private void invokeError(UniJSCallback callback, String errorMessage) {
        // Error responses carry only an "error" string; they use the same callback as success, so
        // each JavaScript call receives exactly one object whichever path is taken.
        JSONObject error = new JSONObject();
        error.put("error", errorMessage);
        callback.invoke(error);
    }
}
