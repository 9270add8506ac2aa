/*
 * Holds one edge record with its id, the ids of its two end nodes, an int value for each end, a
 * float length, a speed limit and a function class, all set in the constructor and only read
 * afterwards.
 */
package oracle.spatial.router.partitioning;

class ElocationEdge {

    private long p_edgeID;
    private long p_startNodeID;
    private long p_endNodeID;
    private int p_startNodePID;
    private int p_endNodePID;
    /**
     * Stored as a float, so large lengths keep only about seven significant digits.
     */
    private float p_length;
    private short p_speedLimit;
    private short p_funcClass;

    /**
     * Stores each argument without checks, so negative or zero values are kept as given.
     */
    public ElocationEdge(long edgeID, long startNodeID, long endNodeID, int startNodePID,
                      int endNodePID, float length, short speedLimit, short funcClass)
    {
        p_edgeID = edgeID;
        p_startNodeID = startNodeID;
        p_endNodeID = endNodeID;
        p_startNodePID = startNodePID;
        p_endNodePID = endNodePID;
        p_length = length;
        p_speedLimit = speedLimit;
        p_funcClass = funcClass;
    }

    public long getEdgeID() {
        return p_edgeID;
    }

    public long getStartNodeID() {
        return p_startNodeID;
    }

    public long getEndNodeID() {
        return p_endNodeID;
    }

    public int getStartNodePID() {
        return p_startNodePID;
    }

    public int getEndNodePID() {
        return p_endNodePID;
    }

    public float getLength() {
        return p_length;
    }

    public short getSpeedLimit() {
        return p_speedLimit;
    }

    public short getFuncClass() {
        return p_funcClass;
    }
}
