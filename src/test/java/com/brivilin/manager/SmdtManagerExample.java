package com.brivilin.manager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Does the app framework's part under Robolectric: creates the module, hands it an instance, and
 * for each line of the file named by -Dcalls ("name [options as JSON]") calls the @UniJSMethod
 * method of that name, printing the name and what the callback received.
 */
@RunWith(RobolectricTestRunner.class)
public class SmdtManagerExample {

    @Test
    public void run() throws Exception {
        SmdtManager module = new SmdtManager();
        module.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
        // Without -Dcalls the property is null and Paths.get throws, so the run fails before any
        // call.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // The limit of 2 keeps the JSON options whole even when they contain spaces.
            String[] call = line.trim().split("\\s+", 2);
            // A blank line trims to one empty name and is skipped.
            if (call[0].isEmpty()) {
                continue;
            }
            JSONObject options = call.length > 1 ? JSON.parseObject(call[1]) : null;
            UniJSCallback callback = data -> System.out.println(call[0] + " " + JSON.toJSONString(data));
            for (Method method : SmdtManager.class.getMethods()) {
                // Every annotated public method of that name runs, and an unknown name runs
                // nothing.
                if (method.getName().equals(call[0]) && method.isAnnotationPresent(UniJSMethod.class)) {
                    if (method.getParameterCount() == 2) {
                        method.invoke(module, options, callback);
                    } else {
                        method.invoke(module, callback);
                    }
                }
            }
        }
    }
}
