package oracle.spatial.router.partitioning;

/**
 * Holds one node's values. Every field is set only in the constructor and there is no setter, so
 * an instance never changes after it is built.
 */
class ElocationNode {

    private long p_nodeID;
    private int p_partitionID;
    private float p_x;
    private float p_y;
    private long[] p_outEdges;
    private long[] p_inEdges;
    private boolean p_highwayNode;

    /**
     * The edge arrays are kept as given; null means the node has no such edges.
     */
    public ElocationNode(long nodeID, int partitionID, float x, float y, long[] outEdges,
                         long[] inEdges, boolean highwayNode)
    {
        p_nodeID = nodeID;
        p_partitionID = partitionID;
        p_x = x;
        p_y = y;
        p_outEdges = outEdges;
        p_inEdges = inEdges;
        p_highwayNode = highwayNode;
    }

    public long getNodeID() {
        return p_nodeID;
    }

    public int getPartitionID() {
        return p_partitionID;
    }

    public float getX() {
        return p_x;
    }

    public float getY() {
        return p_y;
    }

    public long[] getOutEdges() {
        return p_outEdges;
    }

    public long[] getInEdges() {
        return p_inEdges;
    }

    public boolean isHighwayNode() {
        return p_highwayNode;
    }
}
