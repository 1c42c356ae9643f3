package com.ixvatro.common.http;

/**
 * A Runnable with a priority, so a queue ({@link HttpRequestManager}) can run the more important
 * ones first. A higher value runs earlier.
 */
public abstract class PriorityRunnable implements Runnable, Comparable<PriorityRunnable> {
    private int priority = 0;

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public int compareTo(PriorityRunnable other) {
        return other.priority - priority;
    }
}
