// Part of the stand-in for the Paper server API (not the real one).
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {

    CancelledState cancel();

    boolean isCancelled();

    enum CancelledState {
        CANCELLED_BY_CALLER,
        CANCELLED_ALREADY,
        RUNNING,
        ALREADY_EXECUTED,
        NEXT_RUNS_CANCELLED,
        NEXT_RUNS_CANCELLED_ALREADY
    }
}
