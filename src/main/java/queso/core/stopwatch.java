package queso.core;

/**
 * Times one interval at a time in milliseconds: each start() begins a fresh interval.
 */
public class stopwatch {
    long begin;
    long finish;

    public stopwatch() {
    }

    /**
       The time zone does not change the length of an interval, so it is not kept.
    */
    public stopwatch(final String timezone) {
    }

    public void start() {
        begin = System.nanoTime();
        finish = begin;
    }

    public void end() {
        finish = System.nanoTime();
    }

    /**
       @return The length of the last interval in milliseconds.
    */
    public long elapsedMillis() {
        return (finish - begin) / 1000000;
    }
}
