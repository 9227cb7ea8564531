package io.skyway.Peer;

/**
 * Receives the result of DataConnection.getStats or MediaConnection.getStats.
 */
public interface StatsCollectorCallback {
    /** @param report collected statistics as a JSON string. */
    void onStatsReady(String report);
}
