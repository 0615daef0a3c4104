/* Stand-in for React Native's bridge (the host, not served by the registries here): only the members this project calls. */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/** An array of maps handed to JavaScript. */
public class WritableArray {
    private final List<WritableMap> maps = new ArrayList<>();

    public void pushMap(WritableMap map) {
        maps.add(map);
    }

    public int size() {
        return maps.size();
    }

    public WritableMap getMap(int index) {
        return maps.get(index);
    }

    @Override
    public String toString() {
        return maps.toString();
    }
}
