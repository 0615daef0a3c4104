/*
 * Registers the Bluetooth printer with React Native: each call to createNativeModules returns a
 * list holding one new BluetoothPrinterModule for the given context, and no view managers are
 * registered.
 */
package com.selrenia.facturador.printer;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Registra BluetoothPrinterModule.
 */
public final class BluetoothPrinterPackage implements ReactPackage {
    @Override
    public List createViewManagers(ReactApplicationContext reactContext) {
        return CollectionsKt.emptyList();
    }
    @Override
    public List createNativeModules(ReactApplicationContext reactContext) {
        return CollectionsKt.listOf(new BluetoothPrinterModule(reactContext));
    }
}
