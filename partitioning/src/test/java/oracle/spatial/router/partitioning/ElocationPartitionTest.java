/*
 * Runs the partition blob writers of ElocationPartition on a sample network held in an H2 server
 * in this JVM, and decodes the written blobs to check nodes, edges and counts. Before each test
 * loadNetwork opens a new connection, reruns the setup part of examples/partition.sql and
 * registers partition_router as the SQL alias PARTITION_ROUTER. read parses one blob with
 * DataInputStream, rows lists each partition's count columns, and stdout captures printed reports.
 * The order also sequences data changes: test 6 deletes an edge and test 7 a super node.
 */
package oracle.spatial.router.partitioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.h2.tools.RunScript;
import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Runs the partitioning jobs on the sample network of examples/partition.sql, in a stand-in
 * database server started in this JVM. The super node set is static and loaded once, so
 * DBPartitionBlob, which must load it itself, runs first.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ElocationPartitionTest {

    static Server server;
    static Path dir;
    /**
     * A new connection for each test, opened in loadNetwork.
     */
    Connection conn;

    @BeforeAll
    static void startServer() throws Exception {
        dir = Files.createTempDirectory("partitioning");
        server = Server.createTcpServer("-tcpPort", "0", "-baseDir", dir.toString(), "-ifNotExists").start();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @BeforeEach
    void loadNetwork() throws Exception {
        conn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:" + server.getPort() + ":net", "ROUTER", "x");
        String example = Files.readString(Path.of("../examples/partition.sql"));
        // Only the text before the first '-- calls' line runs; without that marker substring
        // throws and every test fails in setup.
        RunScript.execute(conn, new StringReader(example.substring(0, example.indexOf("\n-- calls\n"))));
        // IF NOT EXISTS because this runs before every test against the same database net.
        conn.createStatement().execute("CREATE ALIAS IF NOT EXISTS PARTITION_ROUTER FOR "
            + "\"oracle.spatial.router.partitioning.ElocationPartition.partition_router\"");
    }

    /** One decoded partition blob, in the layout the writers use. */
    static class Blob {
        int partitionId;
        List nodes = new ArrayList();       // "id/x/y/highway/pid/out/in"
        List edges = new ArrayList();       // "internal id s t" or "out id s t farPid" or "in ..."
    }

    /**
     * Reads partition id and node count, then per node id, x, y, highway flag, partition id and
     * two counted id lists; then the three edge counts and the edges, boundary ones carrying an
     * extra int partition id. Fails if bytes remain, so a layout change shows up.
     */
    Blob read(String table, int partitionId) throws Exception {
        ResultSet rs = conn.createStatement().executeQuery(
            "SELECT subnetwork FROM " + table + " WHERE partition_id = " + partitionId);
        assertTrue(rs.next(), "no row for partition " + partitionId);
        DataInputStream in = new DataInputStream(rs.getBlob(1).getBinaryStream());
        Blob blob = new Blob();
        blob.partitionId = in.readInt();
        for (int n = in.readInt(); n > 0; n--) {
            String node = in.readLong() + "/" + in.readFloat() + "/" + in.readFloat() + "/"
                + in.readBoolean() + "/" + in.readInt();
            // k 0 reads the out edge ids and k 1 the in edge ids, in the order of the node string.
            for (int k = 0; k < 2; k++) {
                long[] ids = new long[in.readInt()];
                for (int i = 0; i < ids.length; i++) ids[i] = in.readLong();
                node += "/" + Arrays.toString(ids);
            }
            blob.nodes.add(node);
        }
        int internal = in.readInt(), out = in.readInt(), inc = in.readInt();
        for (int i = 0; i < internal + out + inc; i++) {
            // Edges come internal first, then out, then in; with counts 2, 1, 1 as for partition
            // 1, i 0 and 1 are internal, 2 is out and 3 is in.
            String kind = i < internal ? "internal" : i < internal + out ? "out" : "in";
            String edge = kind + " " + in.readLong() + " " + in.readLong() + " " + in.readLong();
            if (i >= internal) edge += " " + in.readInt();
            // Every edge ends with a float and two shorts, e.g. 120.5 50 3.
            edge += " " + in.readFloat() + " " + in.readShort() + " " + in.readShort();
            blob.edges.add(edge);
        }
        assertEquals(-1, in.read(), "bytes left after the last edge");
        return blob;
    }

    /**
     * One string per partition, 'id:nodes,internal,out,in', ordered by partition id; e.g.
     * 1:3,2,1,1.
     */
    List rows(String table) throws SQLException {
        List rows = new ArrayList();
        ResultSet rs = conn.createStatement().executeQuery("SELECT partition_id, num_nodes, num_non_boundary_edges, "
            + "num_outgoing_boundary_edges, num_incoming_boundary_edges FROM " + table + " ORDER BY partition_id");
        while (rs.next()) {
            rows.add(rs.getInt(1) + ":" + rs.getInt(2) + "," + rs.getInt(3) + "," + rs.getInt(4) + "," + rs.getInt(5));
        }
        return rows;
    }

    /**
     * Runnable allows no checked exceptions, so jobs that may throw one cannot be passed here.
     */
    String stdout(Runnable job) {
        PrintStream old = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            job.run();
        } finally {
            System.setOut(old);
        }
        return bytes.toString();
    }

    /**
     * Nodes 11 and 13 carry the highway flag; test 7 shows the flag follows super_node_ids.
     */
    static final List PARTITION_1_NODES = Arrays.asList(
        "11/-71.1/42.3/true/1/[11]/[303]", "12/-71.09/42.31/false/1/[12]/[11]", "13/-71.08/42.32/true/1/[103]/[12]");

    @Test
    @Order(1)
    void dbPartitionBlobDropsAndRebuildsTheTable() throws Exception {
        Statement stmt = conn.createStatement();
        // A table already present with a stale row for partition 99: after the job only partitions
        // 1 to 3 remain, so it was dropped and rebuilt.
        stmt.execute("CREATE TABLE rebuilt (partition_id NUMBER, subnetwork BLOB)");
        stmt.execute("INSERT INTO rebuilt VALUES (99, NULL)");
        ElocationPartition.DBPartitionBlob(conn, "node_part", "edge_part", "super_node_ids", "super_edge_ids", "rebuilt");
        assertEquals(Arrays.asList("1:3,2,1,1", "2:3,2,1,1", "3:3,1,1,1"), rows("rebuilt"));
        assertEquals(PARTITION_1_NODES, read("rebuilt", 1).nodes);
    }

    @Test
    @Order(2)
    void partitionRouterWritesEveryPartitionAndTheSuperNetwork() throws Exception {
        Path log = dir.resolve("router.log");
        conn.createStatement().execute("CALL PARTITION_ROUTER('" + log + "')");
        // Partition 0 is the super network: 6 nodes and 3 edges, with no boundary edges.
        assertEquals(Arrays.asList("0:6,3,0,0", "1:3,2,1,1", "2:3,2,1,1", "3:3,1,1,1"), rows("new_partition"));
        Blob p1 = read("new_partition", 1);
        assertEquals(1, p1.partitionId);
        assertEquals(PARTITION_1_NODES, p1.nodes);
        // Partition 1 has two internal edges, edge 103 out to partition 2 and edge 303 in from
        // partition 3.
        assertEquals(Arrays.asList("internal 11 11 12 120.5 50 3", "internal 12 12 13 130.0 50 3",
            "out 103 13 21 2 900.0 90 1", "in 303 33 11 3 920.0 90 1"), p1.edges);
        Blob p3 = read("new_partition", 3);
        // A node with no edges is still written, with two empty id lists.
        assertTrue(p3.nodes.contains("32/-70.99/42.41/false/3/[]/[]"), p3.nodes.toString());
        String text = Files.readString(log);
        assertTrue(text.contains("Starting generation of 3 database partition blobs"), text);
        assertTrue(text.contains("Write partitions completed"), text);
    }

    @Test
    @Order(3)
    void recoverWritesOneBatchAfterTheHighestStoredPartition() throws Exception {
        // Each call with batch size 2 writes at most two partitions after the highest stored:
        // first 1 and 2, then 3, and the third call finds nothing left, leaving the table
        // unchanged.
        for (String expected : new String[] {"[1:3,2,1,1, 2:3,2,1,1]", "[1:3,2,1,1, 2:3,2,1,1, 3:3,1,1,1]",
                                             "[1:3,2,1,1, 2:3,2,1,1, 3:3,1,1,1]"}) {
            ElocationPartition.RecoverDBPartitionBlob(conn, "node_part", "edge_part", "super_node_ids",
                "super_edge_ids", "recovered", 2);
            assertEquals(expected, rows("recovered").toString());
        }
    }

    @Test
    @Order(4)
    void addSuperPartitionKeepsOnlySuperEdges() throws Exception {
        // addSuperPartition is an instance method and prints its progress, captured here.
        String out = stdout(() -> new ElocationPartition().addSuperPartition(conn, "super_net", "node_part",
            "edge_part", "super_node_ids", "super_edge_ids"));
        assertEquals(Arrays.asList("0:6,3,0,0"), rows("super_net"));
        Blob p0 = read("super_net", 0);
        // In the super blob nodes keep only super edges: node 11 drops out edge 11 and keeps in
        // edge 303, and node 33 keeps out edge 303.
        assertTrue(p0.nodes.contains("11/-71.1/42.3/true/1/[]/[303]"), p0.nodes.toString());
        assertTrue(p0.nodes.contains("33/-70.98/42.42/true/3/[303]/[]"), p0.nodes.toString());
        assertEquals(6, p0.nodes.size());
        // The three boundary edges become internal edges of partition 0, written without a far
        // partition id.
        assertEquals(Arrays.asList("internal 103 13 21 900.0 90 1", "internal 203 23 31 910.0 90 1",
            "internal 303 33 11 920.0 90 1"), p0.edges);
        assertTrue(out.contains("Begin processing 3 super edges."), out);
    }

    @Test
    @Order(5)
    void parseAndDumpReportTheStoredPartition() throws Exception {
        // Batch size 10 covers all three partitions, so new_partition holds every partition before
        // the reports read it.
        ElocationPartition.RecoverDBPartitionBlob(conn, "node_part", "edge_part", "super_node_ids",
            "super_edge_ids", "new_partition", 10);
        String parsed = stdout(() -> ElocationPartition.parsePartitionBlob(conn, "new_partition", 1));
        assertTrue(parsed.contains("Partition : 1 has 3 nodes, 2 non  boundary edges, 1 boundary Out edges, "
            + "1 boundary In edges read"), parsed);
        String dumped = stdout(() -> ElocationPartition.dumpPartition(conn, 2));
        assertTrue(dumped.contains("Partition/numNodes: 2/3"), dumped);
        assertTrue(dumped.contains("node/x/y/highway: 22/-71.04/42.36/false"), dumped);
        assertTrue(dumped.contains("partition/numout/numin: 2/1/1"), dumped);
    }

    @Test
    @Order(6)
    void partitionWithoutInternalEdgesStopsTheRun() throws Exception {
        // Partition 3 had one internal edge; deleting edge 31 leaves it with none.
        conn.createStatement().execute("DELETE FROM edge_part WHERE edge_id = 31");
        Path log = dir.resolve("failed.log");
        // The failure reaches SQL as an SQLException from the CALL; the log names the partition,
        // and no write completed.
        SQLException e = assertThrows(SQLException.class,
            () -> conn.createStatement().execute("CALL PARTITION_ROUTER('" + log + "')"));
        assertTrue(e.getMessage().contains("Oracle Router partitioning failed!"), e.getMessage());
        String text = Files.readString(log);
        assertTrue(text.contains("ERROR: **** Partition: 3 has empty Internal Edges"), text);
        assertFalse(text.contains("Write partitions completed"), text);
    }

    @Test
    @Order(7)
    void partitionRouterReadsTheSuperNodesOfEachRun() throws Exception {
        // Removing node 13 from the super node set must show in the next run: its highway flag
        // turns false.
        conn.createStatement().execute("DELETE FROM super_node_ids WHERE node_id = 13");
        conn.createStatement().execute("CALL PARTITION_ROUTER('" + dir.resolve("rerun.log") + "')");
        assertTrue(read("new_partition", 1).nodes.contains("13/-71.08/42.32/false/1/[103]/[12]"));
    }
}
