/*
 * Holds received and sent byte counts for one named network interface, as built by the traffic
 * reader. It is mutable through setters and Serializable, so it can be written out or passed in
 * serialized form.
 */
package com.telnelia.datalock.inventory.systemstatistic;

import java.io.Serializable;

public final class InterfaceStatistic implements Serializable {
    private String interfaceName;
    private long bytesReceived;
    private long bytesSent;

    public InterfaceStatistic(final String interfaceName, final long bytesReceived, final long bytesSent) {
        this.interfaceName = interfaceName;
        this.bytesReceived = bytesReceived;
        this.bytesSent = bytesSent;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public long getBytesReceived() {
        return bytesReceived;
    }

    public void setBytesReceived(long bytesReceived) {
        this.bytesReceived = bytesReceived;
    }

    public long getBytesSent() {
        return bytesSent;
    }

    public void setBytesSent(long bytesSent) {
        this.bytesSent = bytesSent;
    }

    /**
     * Sum of both directions, so 1,500 received and 500 sent give 2,000; the long addition wraps
     * silently past Long.MAX_VALUE.
     */
    public long getBytesTotal() {
        return bytesReceived + bytesSent;
    }

    @Override
    public String toString() {
        return "InterfaceStatistic{" +
                "interfaceName='" + interfaceName + '\'' +
                ", bytesReceived=" + bytesReceived +
                ", bytesSent=" + bytesSent +
                '}';
    }
}
