/* Stand-in for React Native's bridge (the host, not served by the registries here): only the members this project calls. */
package com.facebook.react.bridge;

/** The JavaScript side's promise: the host implements it and receives what a job settles it with. */
public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    void reject(String code, String message, Throwable throwable);
}
