// Stand-in for the app framework that loads this plug-in: the base of a module, which the
// framework hands the instance that the module runs in.
package io.dcloud.feature.uniapp.common;

public class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
