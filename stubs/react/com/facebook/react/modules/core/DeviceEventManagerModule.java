/* Stand-in for React Native's bridge (the host, not served by the registries here): only the members this project calls. */
package com.facebook.react.modules.core;

public final class DeviceEventManagerModule {
    private DeviceEventManagerModule() {
    }

    /** JavaScript's event emitter: the host implements it and receives each event. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
