package com.tm.netperform;

/**
 * An auto test task contract.
 *
 */
public interface ProbeTask {

    /**
     * @return task name
     */
    String getName();

    /**
     * Checks whether the task is ready to be run.
     * @return whether ready
     * @throws Exception exception in check
     */
    boolean isReady() throws Exception;

    /**
     * Run method
     * @throws Exception exception in start
     */
    void start() throws Exception;

    /**
     * Result handler
     * @param db               database instance
     * @throws Exception exception in handle
     */
    void handle(Database db) throws Exception;
}
