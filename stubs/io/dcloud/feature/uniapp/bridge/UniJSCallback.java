// Stand-in for the app framework that loads this plug-in: the JS caller's callback.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
