package com.graphhopper.jsprit.core.problem.solution.route.activity;

/**
 * A time window [start, end]. Same members as jsprit's TimeWindow, plus setTimeWindow, with
 * which ShanghaiRoutePlanner moves a job's window earlier by its waiting time.
 */
public class TimeWindow {

    public static TimeWindow newInstance(double start, double end) {
        return new TimeWindow(start, end);
    }

    private double start;

    private double end;

    public TimeWindow(double start, double end) {
        this.start = start;
        this.end = end;
        if (start < 0.0 || end < 0.0) {
            throw new IllegalArgumentException("neither time window start nor end must be < 0.0: " + this);
        }
        if (end < start) {
            throw new IllegalArgumentException("time window end cannot be smaller than its start: " + this);
        }
    }

    public double getStart() {
        return start;
    }

    public double getEnd() {
        return end;
    }

    /**
     * Changes the window in place, for every job and activity that holds it.
     */
    public void setTimeWindow(double start, double end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public String toString() {
        return "[start=" + start + "][end=" + end + "]";
    }

    @Override
    public int hashCode() {
        return 31 * (31 + Double.hashCode(end)) + Double.hashCode(start);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TimeWindow)) return false;
        TimeWindow other = (TimeWindow) o;
        return Double.compare(start, other.start) == 0 && Double.compare(end, other.end) == 0;
    }
}
