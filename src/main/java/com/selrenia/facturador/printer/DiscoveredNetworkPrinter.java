/*
 * Immutable value for one printer found on the network, holding its host, port, name and measured
 * latency in milliseconds, with equality, hashing and toString built from those four fields.
 */
package com.selrenia.facturador.printer;

import java.util.Objects;

/** Impresora de red detectada: host, puerto, nombre y latencia. */
public final class DiscoveredNetworkPrinter {
    private final String host;
    private final int port;
    private final String name;
    private final long latencyMs;

    public DiscoveredNetworkPrinter(String host, int port, String name, long latencyMs) {
        this.host = host;
        this.port = port;
        this.name = name;
        this.latencyMs = latencyMs;
    }

    public final String getHost() {
        return host;
    }

    public final long getLatencyMs() {
        return latencyMs;
    }

    public final String getName() {
        return name;
    }

    public final int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DiscoveredNetworkPrinter)) {
            return false;
        }
        DiscoveredNetworkPrinter printer = (DiscoveredNetworkPrinter) other;
        if (!Objects.equals(host, printer.host)) {
            return false;
        }
        if (port != printer.port) {
            return false;
        }
        if (!Objects.equals(name, printer.name)) {
            return false;
        }
        // Latency is part of equality, so the same host and port seen with different latencies
        // compare as different printers.
        return latencyMs == printer.latencyMs;
    }

    @Override
    public int hashCode() {
        // Folds in the same four fields that equals compares, multiplying by 31 at each step.
        return ((host.hashCode() * 31 + Integer.hashCode(port)) * 31 + name.hashCode()) * 31
                + Long.hashCode(latencyMs);
    }

    @Override
    public String toString() {
        return "DiscoveredNetworkPrinter(host=" + host + ", port=" + port + ", name=" + name
                + ", latencyMs=" + latencyMs + ")";
    }
}
