package queso.core;

/**
 * Sums intervals in microseconds: zero() clears the sum, each start()/end() pair adds one
 * interval to it.
 */
public class stopwatch2 {
    long total;
    long begin;

    public void zero() {
        total = 0;
    }

    public void start() {
        begin = System.nanoTime();
    }

    public void end() {
        total += System.nanoTime() - begin;
    }

    /**
       @return The summed intervals since zero(), in microseconds.
    */
    public long elapsedMicros() {
        return total / 1000;
    }
}
