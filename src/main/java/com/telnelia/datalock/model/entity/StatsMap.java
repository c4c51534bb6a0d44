/*
 * Keeps one Stat per interface name in a HashMap and runs bulk operations over them: clearing
 * counted bytes, rebuilding from a fresh system snapshot, summing counted bytes, and creating
 * entries on lookup. getMap returns the live map, so changes made through it affect this object
 * directly.
 */
package com.telnelia.datalock.model.entity;

import com.telnelia.datalock.inventory.systemstatistic.InterfaceStatistic;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatsMap implements Serializable {

    private final Map<String, Stat> statsMap = new HashMap<>();

    public Map<String, Stat> getMap() {
        return statsMap;
    }

    /**
     * Resets bytes counted of every interface, keeping last system values.
     */
    public void resetBytesCounted() {
        for (String ifaceName : statsMap.keySet()) {
            statsMap.get(ifaceName).setBytesCounted(0);
        }
    }

    /**
     * Replaces all stats with fresh entries taken from the given statistics.
     */
    public void resetTo(List<InterfaceStatistic> interfaceStatistics) {
        statsMap.clear();
        for(InterfaceStatistic statistic : interfaceStatistics){
            statsMap.put(statistic.getInterfaceName(),
                    new Stat(statistic.getInterfaceName(), 0, statistic.getBytesTotal()));
        }
    }

    /**
     * "Empty" here means every interface has a last system value of 0, not that the map has no
     * entries. A map with no entries also returns true, and counted bytes are ignored.
     */
    public boolean isEmpty() {
        for (String ifaceName : statsMap.keySet()) {
            if (statsMap.get(ifaceName).getBytesLastSystemValue() != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Never returns null: an unknown interface gets a new zero Stat inserted, so a plain lookup
     * also grows the map.
     */
    public Stat getStat(String ifaceName) {
        if (!statsMap.containsKey(ifaceName)) {
            statsMap.put(ifaceName, new Stat(ifaceName, 0, 0));
        }
        return statsMap.get(ifaceName);
    }

    /**
     * For example, wlan0 with 300 counted and rmnet0 with 200 counted give 500.
     */
    public long getTotalBytesCounted() {
        long result = 0;
        for(Map.Entry<String, Stat> entry: statsMap.entrySet()){
            result += entry.getValue().getBytesCounted();
        }
        return result;
    }

    public void put(Stat stat){
        statsMap.put(stat.getInterfaceName(), stat);
    }
}
