package oracle.spatial.router.partitioning;

/**
 * Measures elapsed wall-clock time in seconds for the progress messages of the partitioning log.
 */
class GraphTimer {

    private long p_startTime;
    private long p_deltaTime;

    public GraphTimer() {
        reset();
    }

    /**
     * Seconds since creation or the last reset().
     */
    public double duration() {
        return (System.currentTimeMillis() - p_startTime) / 1000.0;
    }

    /**
     * Seconds since the last deltaDuration(), or since creation or reset() for the first call.
     */
    public double deltaDuration() {
        long now = System.currentTimeMillis();
        double delta = (now - p_deltaTime) / 1000.0;
        p_deltaTime = now;
        return delta;
    }

    /**
     * Starts both measures again from now.
     */
    public void reset() {
        p_startTime = System.currentTimeMillis();
        p_deltaTime = p_startTime;
    }
}
