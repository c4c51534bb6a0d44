/*
 * Holds per-interface byte accounting for one counter. bytesCounted is the running total,
 * bytesLastSystemValue is the last system byte total recorded, and counterId links the entry to
 * its counter. StatsMap builds these with bytesCounted at 0 and the current system total, so later
 * deltas can be added through incBytesCounted.
 */
package com.telnelia.datalock.model.entity;

import java.io.Serializable;

public class Stat implements Serializable {

    private Long id;
    private Long counterId;
    private String interfaceName;
    private long bytesCounted;
    private long bytesLastSystemValue;


    public Stat() {
    }


    /**
     * id and counterId stay null here and must be set separately.
     */
    public Stat(String interfaceName, long bytesCounted, long bytesLastSystemValue) {
        this.interfaceName = interfaceName;
        this.bytesCounted = bytesCounted;
        this.bytesLastSystemValue = bytesLastSystemValue;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCounterId() {
        return counterId;
    }

    public void setCounterId(Long counterId) {
        this.counterId = counterId;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public long getBytesCounted() {
        return bytesCounted;
    }

    public void setBytesCounted(long bytesCounted) {
        this.bytesCounted = bytesCounted;
    }

    public long getBytesLastSystemValue() {
        return bytesLastSystemValue;
    }

    public void setBytesLastSystemValue(long bytesLastSystemValue) {
        this.bytesLastSystemValue = bytesLastSystemValue;
    }

    /**
     * Adds without bounds checks: a negative delta lowers the total, and long addition wraps
     * silently on overflow. For example, 100 counted plus a delta of 50 gives 150.
     */
    public void incBytesCounted(long deltaBytes) {
        this.bytesCounted += deltaBytes;
    }


    @Override
    public String toString() {
        return "Stat{" +
                "id=" + id +
                ", counterId=" + counterId +
                ", interfaceName='" + interfaceName + '\'' +
                ", bytesCounted=" + bytesCounted +
                ", bytesLastSystemValue=" + bytesLastSystemValue +
                '}';
    }
}
