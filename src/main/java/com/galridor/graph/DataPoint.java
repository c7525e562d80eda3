package com.galridor.graph;

/**
 * One level reading of the graph: when it was taken and its amplitude.
 */
public final class DataPoint {

    public final long time;
    public final int value;

    public DataPoint(long time, int value) {
        this.time = time;
        this.value = value;
    }
}
