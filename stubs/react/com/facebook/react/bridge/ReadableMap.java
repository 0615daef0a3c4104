/* Stand-in for React Native's bridge (the host, not served by the registries here): only the members this project calls. */
package com.facebook.react.bridge;

/** A map handed over from JavaScript; numbers arrive as doubles. */
public interface ReadableMap {
    boolean hasKey(String name);

    boolean isNull(String name);

    String getString(String name);

    boolean getBoolean(String name);

    double getDouble(String name);

    int getInt(String name);
}
