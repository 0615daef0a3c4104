/*
 * Immutable value describing the local network link: whether it is connected, the device IP
 * address, the subnet prefix and the interface name. Equality, hashing and toString are built from
 * all four fields.
 */
package com.selrenia.facturador.printer;

import java.util.Objects;

/** Datos de la red local: conexión, IP, prefijo de subred e interfaz. */
public final class LocalNetworkInfo {
    private final boolean connected;
    private final String ipAddress;
    private final String subnetPrefix;
    private final String interfaceName;

    public LocalNetworkInfo(boolean connected, String ipAddress, String subnetPrefix, String interfaceName) {
        this.connected = connected;
        this.ipAddress = ipAddress;
        this.subnetPrefix = subnetPrefix;
        this.interfaceName = interfaceName;
    }

    public final boolean getConnected() {
        return connected;
    }

    public final String getInterfaceName() {
        return interfaceName;
    }

    public final String getIpAddress() {
        return ipAddress;
    }

    public final String getSubnetPrefix() {
        return subnetPrefix;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LocalNetworkInfo)) {
            return false;
        }
        LocalNetworkInfo info = (LocalNetworkInfo) other;
        // Two values are equal only when all four fields match, with the strings compared through
        // Objects.equals.
        if (connected != info.connected) {
            return false;
        }
        if (!Objects.equals(ipAddress, info.ipAddress)) {
            return false;
        }
        if (!Objects.equals(subnetPrefix, info.subnetPrefix)) {
            return false;
        }
        if (!Objects.equals(interfaceName, info.interfaceName)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, folding each one in with a factor of
        // 31.
        return ((Boolean.hashCode(connected) * 31 + ipAddress.hashCode()) * 31 + subnetPrefix.hashCode()) * 31
                + interfaceName.hashCode();
    }

    @Override
    public String toString() {
        return "LocalNetworkInfo(connected=" + connected + ", ipAddress=" + ipAddress + ", subnetPrefix="
                + subnetPrefix + ", interfaceName=" + interfaceName + ")";
    }
}
