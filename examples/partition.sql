-- Example for the partitioning module: a road network of three partitions, cut into partition
-- blobs by the Java stored procedures. Run against the stand-in server (see README). Everything
-- before the line "-- calls" is the sample network, which the module's tests load too.
DROP TABLE IF EXISTS node_part;
DROP TABLE IF EXISTS edge_part;
DROP TABLE IF EXISTS super_node_ids;
DROP TABLE IF EXISTS super_edge_ids;
DROP TABLE IF EXISTS new_partition;
CREATE TABLE node_part (vertex_id NUMBER, x NUMBER, y NUMBER,
  outedges NUMBER ARRAY, inedges NUMBER ARRAY, p_id NUMBER);
CREATE TABLE edge_part (edge_id NUMBER, source_id NUMBER, target_id NUMBER,
  source_p_id NUMBER, target_p_id NUMBER, length NUMBER, speed_limit NUMBER, func_class NUMBER);
CREATE TABLE super_node_ids (node_id NUMBER);
CREATE TABLE super_edge_ids (edge_id NUMBER);
-- Partition p holds nodes p1, p2, p3 (11..13, 21..23, 31..33); internal edges p1 (p1 -> p2) and
-- p2 (p2 -> p3); boundary edges 103 (13 -> 21), 203 (23 -> 31), 303 (33 -> 11) join them in a ring.
INSERT INTO node_part VALUES
  (11, -71.10, 42.30, ARRAY[11], ARRAY[303], 1),
  (12, -71.09, 42.31, ARRAY[12], ARRAY[11], 1),
  (13, -71.08, 42.32, ARRAY[103], ARRAY[12], 1),
  (21, -71.05, 42.35, ARRAY[21], ARRAY[103], 2),
  (22, -71.04, 42.36, ARRAY[22], ARRAY[21], 2),
  (23, -71.03, 42.37, ARRAY[203], ARRAY[22], 2),
  (31, -71.00, 42.40, ARRAY[31], ARRAY[203], 3),
  (32, -70.99, 42.41, NULL, NULL, 3),
  (33, -70.98, 42.42, ARRAY[303], ARRAY[31], 3);
INSERT INTO edge_part VALUES
  (11, 11, 12, 1, 1, 120.5, 50, 3),
  (12, 12, 13, 1, 1, 130.0, 50, 3),
  (21, 21, 22, 2, 2, 140.0, 40, 4),
  (22, 22, 23, 2, 2, 150.0, 40, 4),
  (31, 31, 33, 3, 3, 160.0, 60, 2),
  (103, 13, 21, 1, 2, 900.0, 90, 1),
  (203, 23, 31, 2, 3, 910.0, 90, 1),
  (303, 33, 11, 3, 1, 920.0, 90, 1);
INSERT INTO super_node_ids VALUES (11), (13), (21), (23), (31), (33);
INSERT INTO super_edge_ids VALUES (103), (203), (303);
COMMIT;
-- calls
CREATE ALIAS IF NOT EXISTS PARTITION_ROUTER
  FOR "oracle.spatial.router.partitioning.ElocationPartition.partition_router";
CALL PARTITION_ROUTER('target/partition.log');
SELECT partition_id, num_nodes, num_non_boundary_edges, num_outgoing_boundary_edges,
  num_incoming_boundary_edges, DBMS_LOB.GETLENGTH(subnetwork) blob_bytes
  FROM new_partition ORDER BY partition_id;
SELECT FILE_READ('target/partition.log', 'UTF-8') log FROM DUAL;
