/*
 * Builds, for each partition of a road network held in database tables, one row whose BLOB holds
 * that partition's nodes and edges in a fixed binary layout, plus a partition 0 holding the super
 * nodes and super edges. partition_router drives a run: it opens the log, counts partitions, calls
 * RecoverDBPartitionBlob in blocks on fresh connections, then writes partition 0 through
 * writePartition. Reader methods query node and edge tables into Vectors of ElocationNode and
 * ElocationEdge, the writers stream them out with DataOutputStream, and parsePartitionBlob and
 * dumpPartition read the layout back. The static superNodes set and logFile are shared state, and
 * superNodes must be loaded before getPartitionNodes runs. Any exception passed to logErrorMessage
 * becomes an Error that stops the run.
 */
package oracle.spatial.router.partitioning;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import oracle.sql.BLOB;

public class ElocationPartition { 
	
    // number of partitions to process before committing
    private static int noToCommit = 20;
    
    /**
     * Appended directly after the table name in createPartitionTable, so it begins with the column
     * list; the LOB clause stores subnetwork in 32768-byte chunks, not cached and not logged. The
     * insert fills only partition_id and subnetwork; the four count columns are set by a later
     * update.
     */
    private static String partitionSchema = 
		  " \n( partition_id number, \n" +
		  "  subnetwork BLOB , \n" +
		  "  num_nodes NUMBER, \n" +
		  "  num_non_boundary_edges NUMBER, \n" +
		  "  num_outgoing_boundary_edges NUMBER,\n" +
		  "   num_incoming_boundary_edges NUMBER ) \n" +
		  "  lob(subnetwork) store as \n" +
		  "( storage ( initial 512K next 128K maxextents unlimited) \n" +
		  "  chunk 32768 \n" +
		  "  nocache nologging ) \n";

    // ids of the super nodes
    private static Set superNodes = null;

    // log file
    private static FileWriter logFile = null;
    // progress is logged every dumpCount rows
    private static int dumpCount = 10000;
    //
    //	Write the subnetwork of the partition to the log
    //  This is a debug method
    //
	public static void dumpPartition(Connection partitionConn, int partitionId) {
	    // Reads only the node section of one row of the fixed table NEW_PARTITION, whatever table
	    // name the writers used. Exceptions are printed, not passed to logErrorMessage, so this
	    // debug path does not stop a run.
	    try {
			
		Statement stmt = partitionConn.createStatement();
		
		int maxbloblength = 0;
		// The buffer is sized to the longest subnetwork in the whole table so any one row fits; on
		// an empty table MAX is NULL, getInt gives 0, and the select below finds no row either.
		ResultSet rset = stmt.executeQuery("SELECT MAX(dbms_lob.getlength(subnetwork)) FROM NEW_PARTITION");
		if (rset.next()) {
		    maxbloblength = rset.getInt(1);
		}
		// The id is concatenated into the SQL; when no row has this id nothing is logged.
		rset = stmt.executeQuery("SELECT subnetwork from NEW_PARTITION WHERE partition_id = " + partitionId);
		if ( rset.next() ) {
		    BLOB pblob = (BLOB)rset.getBlob(1);
		    int partitionblobsize = (int)pblob.length();
		    byte[] pbuf = new byte[maxbloblength];
		    // Copies the whole blob, starting at position 1 because JDBC blob positions start at
		    // 1, into the front of pbuf; the stream below is bounded by the real length, not the
		    // buffer size.
		    pblob.getBytes(1,partitionblobsize,pbuf);
		    DataInputStream pis = new DataInputStream(new ByteArrayInputStream(pbuf,0,partitionblobsize)); 
		    
		    logInfoMessage("********** blob length: "+partitionblobsize);
		    // Fields must be read in the writers' order: partition id, node count, then per node
		    // its id, x, y, highway flag, partition id, out-edge count and ids, in-edge count and
		    // ids.
		    int partitionid = pis.readInt();
		    int numNodes = pis.readInt();
		    logInfoMessage("     Partition/numNodes: "+partitionid+"/"+numNodes);
		    int count = 1;
		    while (count <= numNodes) {
			long nodeid = pis.readLong();	// node id
			float x = pis.readFloat();	// x coordinate
			float y = pis.readFloat();	// y coordinate
			boolean highwaynode = pis.readBoolean();
			int pid = pis.readInt();
			int n1 = pis.readInt();
			int e1;
			// Edge ids are read only to move the stream past them; they are not logged.
			for (e1 = 0; e1 < n1; e1++) {
			    long outedgeid = pis.readLong();
			}
			int n2 = pis.readInt();
			for (e1 = 0; e1 < n2; e1++) {
			    long inedgeid = pis.readLong();
			}
			
			logInfoMessage("          node/x/y/highway: "+nodeid+"/"+x+"/"+y+"/"+highwaynode);
			logInfoMessage("          partition/numout/numin: "+pid+"/"+n1+"/"+n2);
			logInfoMessage("**************************************************");
			count++;
		    }
		} // end if (rset.next()) {
		rset.close();
		stmt.close();
	    }
	    catch (Exception e) {
		e.printStackTrace();
	    }
	}
    
    
    //#######################################################################################
    //  Method:
    //	DBPartitionBlob
    //
    //  Description:
    //      Read the elocation nodes and edges from the database tables
    //      and create a partition table in the partitionConn connection.
    //
    //  Parameters:
    //	partitionConn - connection to a partition database 
    //	nodeTable - name of the node table
    //	edgeTable - name of the edge table
    //	superNodeTable - name of the super node list table
    //	superEdgeTable - name of the super edge list table
    //	partitionTable - name of the partition table
    //#######################################################################################
    public static void DBPartitionBlob(Connection partitionConn, 
				       String nodeTable,    // name of the node table
				       String edgeTable,    // name of the edge table
				       String superNodeTable,    // name of the top level node table
				       String superEdgeTable, // name of the top level edge table
				       String partitionTable) {
		    
	// Rebuilds the whole table in one call: it is dropped and recreated, then every partition from
	// 1 to the highest p_id is written inline with the same layout as writePartition.
	GraphTimer t = new GraphTimer();
	logInfoMessage("Starting database partition blob generation");

    	try {
	    String   sqlstr;  
	    String   selscript;
	    String   updscript;
	    int 	maxPartitionId;
	    int   partitionId = 0;

	    Vector partitionNodes;  
	    Vector partitionNonBoundaryEdges;
	    Vector partitionBoundaryOutEdges;
	    Vector partitionBoundaryInEdges;
	    // Create a Statement
	    
	    Statement stmt = partitionConn.createStatement();


	    // Check Whether Elocation Tables are existed
	    if (!tableExists(partitionConn, nodeTable))
		throw new Exception("Partitioned Node Table Not Found");
	    if (!tableExists(partitionConn, edgeTable))
		throw new Exception("Partitioned Edge Table Not Found");
	    if (!tableExists(partitionConn, superNodeTable))
		throw new Exception("Super Node Table Not Found");
	    if (!tableExists(partitionConn, superEdgeTable))
		throw new Exception("Super Edge Table Not Found");
	    // Loaded only when no earlier call filled the shared set, so getPartitionNodes can mark
	    // highway nodes; a set left by an earlier call is reused even if it came from another
	    // super node table.
	    if (superNodes == null)
		superNodes = getSuperNodes(partitionConn, superNodeTable);

            // Check if the partition_blob table exists
	    // If yes, delete it
	    if (tableExists(partitionConn, partitionTable)) {
	    		// Dropping here means the table below always starts empty, so no partition id can
	    		// collide with an earlier row.
	    		stmt.executeUpdate("DROP TABLE "+ partitionTable);
			partitionConn.commit();
	    }
            // Create RNet PARTITION TABLE with BLOBS
	    createPartitionTable(partitionConn, partitionTable);
			    
	    // The row is created with an empty LOB first; its bytes are streamed in afterwards through
	    // the locator that selscript returns.
	    sqlstr = "INSERT INTO "+ partitionTable+" (PARTITION_ID, SUBNETWORK) "+
		"VALUES (?,EMPTY_BLOB())";
	
	    // FOR UPDATE locks the new row, which Oracle requires before a BLOB's contents can be
	    // written through its locator; the lock lasts until the next commit.
	    selscript = "SELECT SUBNETWORK FROM "+"  "+partitionTable+
		" WHERE PARTITION_ID = ? "+"FOR UPDATE";
			
	    updscript = "UPDATE "+partitionTable+" SET "+
		" NUM_NODES = ? ,"+
		" NUM_NON_BOUNDARY_EDGES = ?, "+
		" NUM_OUTGOING_BOUNDARY_EDGES = ?, "+
		" NUM_INCOMING_BOUNDARY_EDGES = ? "+
		" WHERE PARTITION_ID = ?";
			   
	    // With auto-commit off, each partition's insert, lock, stream write and count update share
	    // one transaction, and commits happen only in batches of noToCommit.
	    partitionConn.setAutoCommit(false);
	    // read the maximum partition id
	    ResultSet rset = stmt.executeQuery("SELECT /*+ PARALLEL("+nodeTable+") */ "+
		"max(p_id) FROM "+nodeTable);
	    
	    // Counts partitions written since the last commit.
	    int noPendingUpdate = 0;
	    if (rset.next()) {
		// MAX over an empty node table gives one row holding NULL, which getInt turns into 0, so
		// the loop below runs no times; the else branch runs only if no row comes back at all.
		maxPartitionId = rset.getInt(1);
	    }
	    else {
		rset.close();
		return;
	    }
	    rset.close();
	    logInfoMessage(""+maxPartitionId+" partitions found in "+
		(t.deltaDuration())+"seconds");
	    // Ids are taken as dense from 1 upward: an id with no node rows fails the empty-nodes
	    // check and ends the run.
	    for (partitionId = 1; partitionId <= maxPartitionId; partitionId++) {
		//
		// read the partition information from the database tables
		//
		partitionNodes = getPartitionNodes(partitionConn,nodeTable, partitionId);
		// Every partition must have nodes, internal edges, and both outgoing and incoming boundary
		// edges; a missing kind throws, and the catch below turns that into an Error.
		if (partitionNodes == null || partitionNodes.size() == 0) {
		    throw new Exception("Partition: "+partitionId+" has empty Nodes");
		}
		partitionNonBoundaryEdges = 
		    getPartitionInternalEdges(partitionConn,edgeTable,partitionId);
		if (partitionNonBoundaryEdges == null || partitionNonBoundaryEdges.size() == 0) 
		    throw new Exception("Partition: "+partitionId+" has empty Internal Edges");
		partitionBoundaryOutEdges = getPartitionBoundaryOutEdges(partitionConn,edgeTable,partitionId);
		if (partitionBoundaryOutEdges == null || partitionBoundaryOutEdges.size() == 0) 
			throw new Exception("Partition: "+partitionId+" has empty Boundary Edges");
		partitionBoundaryInEdges = 
				    getPartitionBoundaryInEdges(partitionConn,edgeTable,partitionId);
		if (partitionBoundaryInEdges == null || partitionBoundaryInEdges.size() == 0) 
			throw new Exception("Partition: "+partitionId+" has empty Boundary Edges");
		logInfoMessage("Partition "+partitionId+" read:"+
					   partitionNodes.size()+
					   " nodes: "+
					   partitionNonBoundaryEdges.size()+
					   " non-boundary Edges: "+
					   partitionBoundaryOutEdges.size()+
					   " boundary outEdges:"+
					   partitionBoundaryInEdges.size()+
					   " boundary inEdges");
			// A statement is prepared for each partition and closed right after its single use.
			PreparedStatement pstmt1 = 
			partitionConn.prepareStatement(sqlstr);
				
		pstmt1.setInt(1, partitionId);
		pstmt1.executeUpdate();
		pstmt1.close();
			
		// select the same row and lock it
		PreparedStatement pstmt2 = 
			partitionConn.prepareStatement(selscript);
		pstmt2.setInt(1, partitionId);
		ResultSet rset1 = pstmt2.executeQuery();
		// next() finds the row inserted just above, since both run in the same open transaction.
		rset1.next();
		BLOB subnetwork = (BLOB)rset1.getBlob(1);
		pstmt2.close();
				
		PreparedStatement pstmt3 = 
			partitionConn.prepareStatement(updscript);	
		// get byte stream
		OutputStream os = subnetwork.getBinaryOutputStream();
		DataOutputStream pos = 
			new DataOutputStream(os);
			
		// Header is the partition id and node count, each a 4-byte int. Each node then takes 29
		// bytes plus 8 per edge id; a node with 2 outgoing and 1 incoming edge takes 29 + 24 = 53
		// bytes.
		pos.writeInt(partitionId);
		pos.writeInt(partitionNodes.size());
		logInfoMessage("    start generating node information for partition "+partitionId);
	    	    for (int i=0; i < partitionNodes.size(); i++) {
			ElocationNode currentNode = (ElocationNode) partitionNodes.elementAt(i);
			pos.writeLong(currentNode.getNodeID());
			pos.writeFloat(currentNode.getX());
			pos.writeFloat(currentNode.getY());
			pos.writeBoolean(currentNode.isHighwayNode());
			pos.writeInt(currentNode.getPartitionID());
			long[] tmpedges = currentNode.getOutEdges();
			// A node with no edge array is written with count 0 and no ids, which the reader turns
			// back into a null array.
			if (tmpedges == null) {
		    		pos.writeInt(0);
			}
			else {
		    		pos.writeInt(tmpedges.length);
			    	for (int j =0 ; j < tmpedges.length; j++) {
					pos.writeLong(tmpedges[j]);
				}
			}
			tmpedges = currentNode.getInEdges();
			if (tmpedges == null) {
		    		pos.writeInt(0);
			}
			else {
		    		pos.writeInt(tmpedges.length);
	    	    		for (int j = 0; j < tmpedges.length; j++) {
					pos.writeLong(tmpedges[j]);
				} // end for (int j...) {
	    		} // end else
		    } // end for
		logInfoMessage("    completed generation of node information for partition "+
			partitionId+" in "+(t.deltaDuration())+" seconds");
		
		// All three edge counts come before any edge record so a reader knows how many records of
		// each kind follow.
		if (partitionNonBoundaryEdges == null) {
		    	pos.writeInt(0);
		    }
		else {
		    pos.writeInt(partitionNonBoundaryEdges.size());
		}
		
		if (partitionBoundaryOutEdges == null)
		    pos.writeInt(0);
		else
		    pos.writeInt(partitionBoundaryOutEdges.size());
		if (partitionBoundaryInEdges == null)
		    pos.writeInt(0);
		else
		    pos.writeInt(partitionBoundaryInEdges.size());
				
		// Start generating edge information
		
		if (partitionNonBoundaryEdges == null) {
		}
		else {
		    // Internal edge record: edge id, start and end node ids as longs, length as float,
		    // speed limit and function class as shorts, 32 bytes in all; no partition ids, since
		    // both ends lie in this partition.
		    for (int i=0; i < partitionNonBoundaryEdges.size(); i++) {
	    	    		ElocationEdge currentEdge = (ElocationEdge)partitionNonBoundaryEdges.elementAt(i);
			    	pos.writeLong(currentEdge.getEdgeID());
			    	pos.writeLong(currentEdge.getStartNodeID());
			    	pos.writeLong(currentEdge.getEndNodeID());
			    	pos.writeFloat(currentEdge.getLength());
			    	pos.writeShort(currentEdge.getSpeedLimit());
			    	pos.writeShort(currentEdge.getFuncClass());
				}
			}
			if (partitionBoundaryOutEdges == null) {
		    	}
		    	else {   	    
				// Outgoing boundary records add the end node's partition id as an int after the
				// three ids, 36 bytes, so a reader knows which partition the edge leads into.
				for (int i=0; i < partitionBoundaryOutEdges.size(); i++) {
		    			ElocationEdge currentEdge = (ElocationEdge)partitionBoundaryOutEdges.elementAt(i);
			    		pos.writeLong(currentEdge.getEdgeID());
			    		pos.writeLong(currentEdge.getStartNodeID());
			    		pos.writeLong(currentEdge.getEndNodeID());
			    	    	pos.writeInt(currentEdge.getEndNodePID());
					pos.writeFloat(currentEdge.getLength());
			    		pos.writeShort(currentEdge.getSpeedLimit());
			    		pos.writeShort(currentEdge.getFuncClass());
				} // end for (int i=0; i < partitionBoundaryOutEdges.size(); i++) {
			} // end else {    
			if (partitionBoundaryInEdges == null) {
			}
			else {
		    		// Incoming boundary records carry the start node's partition id in that same
		    		// slot, telling where the edge comes from.
		    		for (int i = 0; i <  partitionBoundaryInEdges.size(); i++) {
	    		    		ElocationEdge currentEdge = (ElocationEdge)partitionBoundaryInEdges.elementAt(i);
		    		    	pos.writeLong(currentEdge.getEdgeID());
		    		    	pos.writeLong(currentEdge.getStartNodeID());
		    		    	pos.writeLong(currentEdge.getEndNodeID());
		    		    	pos.writeInt(currentEdge.getStartNodePID());
		    		    	pos.writeFloat(currentEdge.getLength());
		    		    	pos.writeShort(currentEdge.getSpeedLimit());
		    		    	pos.writeShort(currentEdge.getFuncClass());
		    	    		}
	    		}
			rset1.close();
			// Parameter order follows updscript: the four counts, then the partition id that picks
			// the row.
			pstmt3.setInt(1,partitionNodes.size());
			pstmt3.setInt(2,partitionNonBoundaryEdges.size());
			pstmt3.setInt(3,partitionBoundaryOutEdges.size());
			pstmt3.setInt(4,partitionBoundaryInEdges.size());
			pstmt3.setInt(5,partitionId);	
			pstmt3.executeUpdate();
			pstmt3.close();
				
			// Closing the LOB stream completes the write into the locked row; the row becomes
			// permanent with its batch commit.
			os.close();
			pos.close();
			logInfoMessage("Partition Blob : "+partitionId+
				   " Done... takes "+
				   (t.deltaDuration())+
				   " sec...");
			noPendingUpdate++;
			// With noToCommit 20 and 45 partitions, commits follow partitions 20 and 40, and the
			// commit after the loop covers 41 to 45.
			if (noPendingUpdate >= noToCommit) {
		    		noPendingUpdate = 0;
		    		partitionConn.commit();
			}
	    	    } // end for (int partitionId = 1; partitionId <= maxPartitionId; partitionId++) {
			logInfoMessage("Partition Blob  Done... takes "+
			(t.duration())+
			" sec...");
			// Final commit for the last partial batch, then auto-commit is restored on the
			// caller's connection.
			partitionConn.commit();
			partitionConn.setAutoCommit(true);
			stmt.close();
    	} catch (Exception e) {
		// logErrorMessage throws an Error, so a failure ends this call with that Error after
		// logging; this method does not commit the partitions of the unfinished batch.
		logErrorMessage(e);
		e.printStackTrace();
	}
   } // end



	/**
	 * Writes the next batch of at most batchSize partitions, continuing after
	 * the highest partition already stored in the partition table.
	 */
	public static void RecoverDBPartitionBlob(Connection partitionConn,
			String nodeTable, // name of the node table
			String edgeTable, // name of the edge table
			String superNodeTable, // name of the top level node table
			String superEdgeTable, // name of the top level edge table
			String partitionTable, int batchSize) {

		GraphTimer timer = new GraphTimer();

		// Loaded once per class and reused by getPartitionNodes on every later call, even if a
		// different superNodeTable is passed, until partition_router starts its next run.
		if (superNodes == null) {
			superNodes = getSuperNodes(partitionConn, superNodeTable);
			logInfoMessage(superNodes.size() + "Super Nodes read in "
					+ timer.duration() + " seconds");
			timer.reset();
		}

		String sqlstr;
		String selscript;
		String updscript;
		int partitionId = 0;
		int firstPartitionId = 1;
		int lastPartitionId;

		int noPendingUpdate = 0;

		Vector partitionNodes;
		Vector partitionNonBoundaryEdges;
		Vector partitionBoundaryOutEdges;
		Vector partitionBoundaryInEdges;

		try {
			// Create a Statement
			Statement stmt = partitionConn.createStatement();

			// Check whether elocation tables are existed
			if (!tableExists(partitionConn, nodeTable))
				throw new Exception("Partitioned Node Table Not Found");
			if (!tableExists(partitionConn, edgeTable))
				throw new Exception("Partitioned Edge Table Not Found");
			if (!tableExists(partitionConn, superNodeTable))
				throw new Exception("Super Node Table Not Found");
			if (!tableExists(partitionConn, superEdgeTable))
				throw new Exception("Super Edge Table Not Found");

			// Check if the partition_blob table exists. If no, create new table
			if (!tableExists(partitionConn, partitionTable)) {
				createPartitionTable(partitionConn, partitionTable);
				partitionConn.commit();
			}

			sqlstr = "INSERT INTO " + partitionTable + " (PARTITION_ID, "
					+ "SUBNETWORK) " + "VALUES (?,EMPTY_BLOB())";

			selscript = "SELECT SUBNETWORK FROM " + "  " + partitionTable
					+ " WHERE PARTITION_ID = ? " + "FOR UPDATE";

			updscript = "UPDATE " + partitionTable + " SET " + " SUBNETWORK = ? ,"
					+ " NUM_NODES = ? ," + " NUM_NON_BOUNDARY_EDGES = ?, "
					+ " NUM_OUTGOING_BOUNDARY_EDGES = ?, "
					+ " NUM_INCOMING_BOUNDARY_EDGES = ?  "
					+ " WHERE PARTITION_ID = ?";

			// Auto-commit is off for the same reason as in DBPartitionBlob: each partition's rows
			// and LOB write share one transaction, committed in batches.
			partitionConn.setAutoCommit(false);

			// Unlike DBPartitionBlob, the existing table is kept: its highest stored id marks
			// where the previous batch stopped.
			ResultSet rset = stmt.executeQuery("SELECT max(partition_id) FROM "
					+ partitionTable);

			// continue after the highest partition already written
			if (rset.next()) {
				// On an empty table MAX returns NULL, getInt gives 0, and the run starts at 1;
				// after a first batch of 60 it starts at 61.
				firstPartitionId = rset.getInt(1) + 1;
				logInfoMessage("Continuing from partition id: " + firstPartitionId);
			} else {
				firstPartitionId = 1;
				logInfoMessage("Starting from partition id: " + firstPartitionId);
			}

			rset.close();
			// read the maximum partition id
			rset = stmt.executeQuery("SELECT /*+ PARALLEL(" + nodeTable + ") */ "
					+ "max(p_id) FROM " + nodeTable);

			if (rset.next()) {
				lastPartitionId = rset.getInt(1);
			} else {
				rset.close();
				return;
			}
			rset.close();
			// Nothing is left when every partition up to the highest p_id is already stored; this
			// is how a block of partition_router past the last partition ends at once.
			if (firstPartitionId > lastPartitionId) {
				stmt.close();
				return;
			}
			// limit this run to one batch of partitions
			if (lastPartitionId > firstPartitionId + batchSize - 1) {
				lastPartitionId = firstPartitionId + batchSize - 1;
			}
			for (partitionId = firstPartitionId; partitionId <= lastPartitionId; partitionId++) {
				partitionNodes = getPartitionNodes(partitionConn, nodeTable,
						partitionId);
				// Same rules as DBPartitionBlob: each partition needs nodes, internal edges and
				// both kinds of boundary edge, or the run ends.
				if (partitionNodes == null || partitionNodes.size() == 0) {
					throw new Exception("Partition: " + partitionId
							+ " has empty Nodes");
				}
				partitionNonBoundaryEdges = getPartitionInternalEdges(
						partitionConn, edgeTable, partitionId);
				if (partitionNonBoundaryEdges == null
						|| partitionNonBoundaryEdges.size() == 0)
					throw new Exception("Partition: " + partitionId
							+ " has empty Internal Edges");
				partitionBoundaryOutEdges = getPartitionBoundaryOutEdges(
						partitionConn, edgeTable, partitionId);
				if (partitionBoundaryOutEdges == null
						|| partitionBoundaryOutEdges.size() == 0)
					throw new Exception("Partition: " + partitionId
							+ " has empty Boundary Edges");
				partitionBoundaryInEdges = getPartitionBoundaryInEdges(
						partitionConn, edgeTable, partitionId);
				if (partitionBoundaryInEdges == null
						|| partitionBoundaryInEdges.size() == 0)
					throw new Exception("Partition: " + partitionId
							+ " has empty Boundary Edges");

				// writePartition deletes any earlier row with this id before inserting, and leaves
				// committing to this loop.
				writePartition(partitionConn, partitionTable, partitionNodes,
						partitionNonBoundaryEdges, partitionBoundaryOutEdges,
						partitionBoundaryInEdges, partitionId);
				logInfoMessage("Blob creation for partition: "+partitionId+
						" completed in "+
						timer.deltaDuration() + " seconds");
				
				// Commits every noToCommit partitions on this connection; the remainder is
				// committed after the loop.
				noPendingUpdate++;
				if (noPendingUpdate >= noToCommit) {
					noPendingUpdate = 0;
					partitionConn.commit();
				}
			} // end for
			partitionConn.commit();
			partitionConn.setAutoCommit(true);

			stmt.close();
		} catch (Exception e) {
			logErrorMessage(e);
			e.printStackTrace();
		}
	} // end

	/**
	 * Writes partition to database table 
	 * @param partitionConn - connection to partition database
	 * @param partitionTable - partition table name
	 * @param partitionNodes - the nodes belonging to the partition
	 * @param partitionNonBoundaryEdges - edges whose both ends lie in the partition
	 * @param partitionBoundaryOutEdges - set of outgoing edges
	 * @param partitionBoundaryInEdges - set of incoming edges
	 * @param partitionId - partition identifier
	 */
	private static void writePartition(Connection partitionConn,
			String partitionTable, Vector partitionNodes,
			Vector partitionNonBoundaryEdges, Vector partitionBoundaryOutEdges,
			Vector partitionBoundaryInEdges, int partitionId) {
		// Writes one partition as a row: any earlier row with the same id is deleted, an empty
		// BLOB row is inserted and locked, the binary layout is streamed into it and the four
		// count columns are set. Committing is left to the caller.
		try {		
			// Creating the table here, and committing that, lets the method also be called on its
			// own, as for partition 0.
			if (!tableExists(partitionConn, partitionTable)) {
				createPartitionTable(partitionConn, partitionTable);
				partitionConn.commit();
			}
			String sqlstr = "INSERT INTO " + partitionTable + " (PARTITION_ID, "
					+ "SUBNETWORK) " + "VALUES (?,EMPTY_BLOB())";

			String selscript = "SELECT SUBNETWORK FROM " + "  " + partitionTable
					+ " WHERE PARTITION_ID = ? " + "FOR UPDATE";

			String updscript = "UPDATE " + partitionTable + " SET "
					+ " NUM_NODES = ? ,"
					+ " NUM_NON_BOUNDARY_EDGES = ?, "
					+ " NUM_OUTGOING_BOUNDARY_EDGES = ?, "
					+ " NUM_INCOMING_BOUNDARY_EDGES = ?  "
					+ " WHERE PARTITION_ID = ?";

			// Auto-commit off keeps the delete, insert, lock and LOB write of this partition in
			// one transaction, ended by the caller's commit.
			partitionConn.setAutoCommit(false);

			// Only nodes and internal edges must be non-empty; boundary lists may be empty, as for
			// partition 0. They must not be null, though, since their sizes are logged and stored.
			if (partitionNodes == null || partitionNodes.size() == 0) {
				throw new Exception("Partition: " + partitionId + " has empty Nodes");
			}
			if (partitionNonBoundaryEdges == null
					|| partitionNonBoundaryEdges.size() == 0) {
				throw new Exception("Partition: " + partitionId + " has empty Internal Edges");
			}
			logInfoMessage("Partition "+partitionId+" read: "+
					partitionNodes.size() +" nodes: "
					+ partitionNonBoundaryEdges.size() +" non-boundary edges: "
					+ partitionBoundaryOutEdges.size() +" boundary out edges: "
					+ partitionBoundaryInEdges.size() +" boundary in edges");


			// A partition written again, as partition 0 is on a later run, replaces its earlier row.
			PreparedStatement pstmt0 = partitionConn.prepareStatement("DELETE FROM "
					+ partitionTable + " WHERE PARTITION_ID = ?");
			pstmt0.setInt(1, partitionId);
			pstmt0.executeUpdate();
			pstmt0.close();

			PreparedStatement pstmt1 = partitionConn.prepareStatement(sqlstr);

			pstmt1.setInt(1, partitionId);
			pstmt1.executeUpdate();
			pstmt1.close();

			// select the same row and lock it
			PreparedStatement pstmt2 = partitionConn.prepareStatement(selscript);
			pstmt2.setInt(1, partitionId);
			ResultSet rset1 = pstmt2.executeQuery();
			rset1.next();
			BLOB subnetwork = (BLOB) rset1.getBlob(1);
			pstmt2.close();

			PreparedStatement pstmt3 = partitionConn.prepareStatement(updscript);
			// get byte stream
			OutputStream os = subnetwork.getBinaryOutputStream();
			DataOutputStream pos = new DataOutputStream(os);

			// This layout matches DBPartitionBlob and must stay in step with parsePartitionBlob
			// and dumpPartition, which read the fields in this exact order.
			pos.writeInt(partitionId);
			pos.writeInt(partitionNodes.size());
			logInfoMessage("    generating node information for partition "+partitionId);
			for (int i = 0; i < partitionNodes.size(); i++) {
				ElocationNode currentNode = (ElocationNode) partitionNodes
						.elementAt(i);
				pos.writeLong(currentNode.getNodeID());
				pos.writeFloat(currentNode.getX());
				pos.writeFloat(currentNode.getY());
				pos.writeBoolean(currentNode.isHighwayNode());
				pos.writeInt(currentNode.getPartitionID());
				long[] tmpedges = currentNode.getOutEdges();
				if (tmpedges == null) {
					pos.writeInt(0);
				} else {
					pos.writeInt(tmpedges.length);
					for (int j = 0; j < tmpedges.length; j++) {
						pos.writeLong(tmpedges[j]);
					}
				}
				tmpedges = currentNode.getInEdges();
				if (tmpedges == null) {
					pos.writeInt(0);
				} else {
					pos.writeInt(tmpedges.length);
					for (int j = 0; j < tmpedges.length; j++) {
						pos.writeLong(tmpedges[j]);
					}
				}
			}

			if (partitionNonBoundaryEdges == null) {
				pos.writeInt(0);
			} else {
				pos.writeInt(partitionNonBoundaryEdges.size());
			}

			// For partition 0 both boundary counts are 0, so the blob ends after the internal edge
			// records.
			if (partitionBoundaryOutEdges == null)
				pos.writeInt(0);
			else
				pos.writeInt(partitionBoundaryOutEdges.size());
			if (partitionBoundaryInEdges == null)
				pos.writeInt(0);
			else
				pos.writeInt(partitionBoundaryInEdges.size());

			// Start generating edge information

			if (partitionNonBoundaryEdges == null) {
			} else {
				logInfoMessage("    generating non-boundary edge information for partition "+partitionId);
				// For partition 0 this section holds the super edges, each in the 32-byte internal
				// record without partition ids.
				for (int i = 0; i < partitionNonBoundaryEdges.size(); i++) {
					ElocationEdge currentEdge = (ElocationEdge) partitionNonBoundaryEdges
							.elementAt(i);
					pos.writeLong(currentEdge.getEdgeID());
					pos.writeLong(currentEdge.getStartNodeID());
					pos.writeLong(currentEdge.getEndNodeID());
					pos.writeFloat(currentEdge.getLength());
					pos.writeShort(currentEdge.getSpeedLimit());
					pos.writeShort(currentEdge.getFuncClass());
				}
			}

			if (partitionBoundaryOutEdges == null) {
			} else {
				logInfoMessage("    generating out edge information for partition "+partitionId);
				for (int i = 0; i < partitionBoundaryOutEdges.size(); i++) {
					ElocationEdge currentEdge = (ElocationEdge) partitionBoundaryOutEdges
							.elementAt(i);
					pos.writeLong(currentEdge.getEdgeID());
					pos.writeLong(currentEdge.getStartNodeID());
					pos.writeLong(currentEdge.getEndNodeID());
					pos.writeInt(currentEdge.getEndNodePID());
					pos.writeFloat(currentEdge.getLength());
					pos.writeShort(currentEdge.getSpeedLimit());
					pos.writeShort(currentEdge.getFuncClass());
				}
			}

			if (partitionBoundaryInEdges == null) {
			} else {
				logInfoMessage("    generating in edge information for partition "+partitionId);
				for (int i = 0; i < partitionBoundaryInEdges.size(); i++) {
					ElocationEdge currentEdge = (ElocationEdge) partitionBoundaryInEdges
							.elementAt(i);
					pos.writeLong(currentEdge.getEdgeID());
					pos.writeLong(currentEdge.getStartNodeID());
					pos.writeLong(currentEdge.getEndNodeID());
					pos.writeInt(currentEdge.getStartNodePID());
					pos.writeFloat(currentEdge.getLength());
					pos.writeShort(currentEdge.getSpeedLimit());
					pos.writeShort(currentEdge.getFuncClass());
				}
			}
			rset1.close();
			// The counts stored in the row's columns equal those in the blob header; an empty
			// boundary list stores 0.
			pstmt3.setInt(1, partitionNodes.size());
			pstmt3.setInt(2, partitionNonBoundaryEdges.size());
			pstmt3.setInt(3, partitionBoundaryOutEdges.size());
			pstmt3.setInt(4, partitionBoundaryInEdges.size());
			pstmt3.setInt(5, partitionId);

			pstmt3.executeUpdate();
			pstmt3.close();

			// Closing the LOB stream finishes the write; the transaction stays open until the
			// caller commits.
			os.close();
			pos.close();
		} catch (Exception e) {
			logErrorMessage(e);
			e.printStackTrace();
		}
	}

    //
    //	Table exists method
    //
    private static boolean tableExists(Connection partitionConn, String tableName) {
    
	// Looks the name up in Oracle's TAB view of the current schema. The name is upper-cased
	// because unquoted identifiers are stored that way. A failed query reaches logErrorMessage,
	// which throws, so false comes back only when the query ran and found no match.
	boolean result = false;
	try {
	    PreparedStatement stmt = partitionConn.prepareStatement(
		"SELECT COUNT(*) FROM TAB WHERE TNAME = ?");
	    stmt.setString(1, tableName.toUpperCase());
	    ResultSet rset = stmt.executeQuery();
	    // a non-zero count means the table exists
	    if (rset.next() && rset.getInt(1) != 0) { 
		result = true;
	    }
	    rset.close();
	    stmt.close();
	}
	catch (Exception e) {
	    logErrorMessage(e);
	    e.printStackTrace();
	}
	return (result);
    }

    //
    //	Create the partition table
    //
    private static void createPartitionTable(Connection partitionConn,
								   String tableName) 
    {
	// Leaves a fresh, empty table on success, since an existing one is dropped first; the full
	// statement is logged before it runs.
	try {
	    // drop the partition table if it already existed
	    if (tableExists(partitionConn, tableName)) {
		dropTable(partitionConn, tableName);
	    }

	    Statement stmt = partitionConn.createStatement();
	    // partitionSchema begins with the column list, so name and schema join into one CREATE
	    // TABLE statement.
	    String sqlString = "CREATE TABLE "+tableName+partitionSchema;
	    logInfoMessage("SQL String: "+sqlString);
	    stmt.executeUpdate(sqlString);
	    stmt.close();
	}
	catch (Exception e) {
	    logErrorMessage(e);
	    e.printStackTrace();
	}
    }

    /**
     * Drops the table only when tableExists finds it; a failed DROP ends the run through
     * logErrorMessage.
     */
    private static void dropTable(Connection partitionConn, String tableName) {
	try {
	    if (!tableExists(partitionConn, tableName)) return;
	        Statement stmt = partitionConn.createStatement();
		String sqlString = " DROP TABLE "+tableName;

		stmt.executeUpdate(sqlString);
		stmt.close();
	}
	catch (Exception e) {
	    logErrorMessage(e);
	    e.printStackTrace();
	}
    }
    //
    //	Read the nodes of the partition
    //
    private static Vector getPartitionNodes(Connection partitionConn,
								String nodeTable, 
								int partitionId) 
    {
	// Builds one ElocationNode per node row whose p_id equals partitionId, flagging a node as
	// highway when its id is in the shared superNodes set.
	Vector nodes = new Vector();
	int numHighwayNodes = 0;
	try {
	    Statement stmt = partitionConn.createStatement();
	    ResultSet rset = stmt.executeQuery(
		"SELECT vertex_id,x,y,outedges,inedges FROM "+
		nodeTable+" WHERE p_id = "+partitionId);
	    while (rset.next()) {
		long vertexId = rset.getLong(1);
		float x = rset.getFloat(2);
		float y = rset.getFloat(3);
		
		// read the outedges of the vertex
		Array rset_outedges = rset.getArray(4);
		long[] outedges = null;
		if (rset_outedges != null) {
		    // The collection column is cast to an array of BigDecimal and each id narrowed to
		    // long; a NULL column leaves the array null, not empty.
		    BigDecimal[] oeids = (BigDecimal[]) rset_outedges.getArray();
		    outedges = new long[oeids.length];
		    for (int i = 0; i < oeids.length; i++) {
			outedges[i] = oeids[i].longValue();
		    }
		}

		// read the inedges of the vertex
		Array rset_inedges = rset.getArray(5);
		long[] inedges = null;
		if (rset_inedges != null) {
		    BigDecimal[] ieids = (BigDecimal[]) rset_inedges.getArray();
		    inedges = new long[ieids.length];
		    for (int i = 0; i < ieids.length; i++) {
			inedges[i] = ieids[i].longValue();
		    }
		}
		
		// Create the node object
		// check whether the vertex is a super node
		boolean isHighway = false;
		// superNodes is loaded first by DBPartitionBlob or RecoverDBPartitionBlob.
		if (superNodes.contains(new Long(vertexId))) {
		    isHighway = true;
		    numHighwayNodes++;
		}
		nodes.add(new ElocationNode(vertexId,partitionId,x,y,outedges,inedges,isHighway));
	    }
	    
	    rset.close();
	    stmt.close();
	}
	catch (Exception e) {
	    logErrorMessage(e);
	    e.printStackTrace();
	}
	// Counts only nodes of this partition that are also super nodes.
	logInfoMessage("Partition: "+partitionId+" has "+numHighwayNodes+" Highway Nodes...");
	return nodes;
    }

    //
    //	Read the super nodes together with their super edges
    //
    private static Vector getSuperNodes(Connection partitionConn,
					String nodeTable,
					String superNodeTable,
					String superEdgeTable)
    {
    	// Reads the super nodes as full ElocationNode objects for partition 0, each keeping only
    	// those edge ids that are also super edges.
    	Vector nodes = new Vector();
	// Super edge ids are loaded into a set first, so each node's edge arrays can be filtered by
	// set lookups.
	Set superedges = getSuperEdges(partitionConn,superEdgeTable);
	boolean isHighwayNode = true;
	int dumpCounter = 1;
	int totalSuperNodes = 0;
	int numNodesRead = 0;
	try {
		Statement stmt = partitionConn.createStatement();
		ResultSet rset = stmt.executeQuery(
			"SELECT COUNT(*) FROM "+superNodeTable);
		if (rset.next()) {
		    totalSuperNodes = rset.getInt(1);
		}
		rset.close();
		stmt.close();

		Statement stmt1 = partitionConn.createStatement();
		// Joins the node table to the super node list on vertex id; a listed id with no node row
		// yields no node.
		rset = stmt1.executeQuery(
		"SELECT v.vertex_id,v.x,v.y,v.outedges,v.inedges, v.p_id"+
		" FROM "+nodeTable+" v, "+ superNodeTable +" s"+
		" WHERE s.node_id = v.vertex_id");
		logInfoMessage("Begin processing "+totalSuperNodes+" super nodes.");
		if (logFile != null) logFile.flush();
		while (rset.next()) {
		    long vertexId = rset.getLong(1); 
		    float x = rset.getFloat(2);
		    float y = rset.getFloat(3);

		    // read the outedges of the vertex that are also super edges
		    Array rset_oedges = rset.getArray(4);
		    long[] out_edges = null;
		    if (rset_oedges != null) {
		    	BigDecimal[] outedges = (BigDecimal[]) rset_oedges.getArray();
			    // The HashSet drops duplicate ids and does not keep stored order, so the filtered
			    // array may list edges in another order. If no edge survives, the array stays null
			    // and is later written as count 0.
			    Set soutedges = new HashSet();
		    	for (int i = 0; i < outedges.length; i++) {
				    Long rid = new Long(outedges[i].longValue());
				    if (superedges.contains(rid))
					    soutedges.add(rid);
		    	}
		    if (soutedges.size() > 0) {
				out_edges = new long[soutedges.size()];
				int k = 0;
				Iterator j = soutedges.iterator();
				while (j.hasNext())
					out_edges[k++] = ((Long)j.next()).longValue();
			    }
			}

		    // read the inedges of the vertex that are also super edges
		    Array rset_iedges = rset.getArray(5);
		    long[] in_edges = null;
		    if (rset_iedges != null) {
				BigDecimal[] inedges = (BigDecimal[]) rset_iedges.getArray();
				Set sinedges = new HashSet();
				for (int i = 0; i < inedges.length; i++) {
				    Long rid = new Long(inedges[i].longValue());
				    if (superedges.contains(rid))
					    sinedges.add(rid);
				}
				if (sinedges.size() > 0) {
				    in_edges = new long[sinedges.size()];
					int k = 0;
					Iterator j = sinedges.iterator();
					while (j.hasNext())
					    in_edges[k++] = ((Long)j.next()).longValue();
			    }
		    }
		    // The node keeps its own partition id, not 0, so readers of partition 0 can tell which
		    // partition each super node lies in.
		    int pid = rset.getInt(6);
			// Create the Super Node
		    nodes.add(new ElocationNode(vertexId,pid,x,y,out_edges,in_edges,isHighwayNode));
			numNodesRead++;
		    // The counter is compared before it is incremented, so with dumpCount 10000 a progress
		    // line follows rows 10000, 20000 and so on.
		    if ((dumpCounter++) >= dumpCount) {
				dumpCounter = 1;
				logInfoMessage("...nodes processed: "+numNodesRead+"/"+totalSuperNodes);
				if (logFile != null) logFile.flush();
		    }
		}
		rset.close();
		stmt1.close();
	}
	catch (Exception e) {
	    logErrorMessage(e);
	    e.printStackTrace();
	}
	return nodes;
    }

    //
    //	Read the supernodes from the super node list
    //
    private static Set getSuperNodes(Connection partitionConn, String superNodeTable) {
	// Only ids are needed here; getPartitionNodes checks this set of Long values to flag highway
	// nodes. Duplicate ids collapse into one entry.
	Set nodes = new HashSet();

	try {
	    Statement stmt = partitionConn.createStatement();
	    ResultSet rset = stmt.executeQuery(
		"SELECT node_id FROM "+ superNodeTable);
	    while (rset.next()) {
		long nodeid = rset.getLong(1);
		nodes.add(new Long(nodeid));
	    }
	    rset.close();
	    stmt.close();
	}
	catch (Exception e) {
	    logErrorMessage(e);
	    e.printStackTrace();
	}
	return nodes;
    }

    //
    //	Read the superedges from the super edge list
    //
    private static Set getSuperEdges(Connection partitionConn, String superEdgeTable) {
	// Set of Long edge ids used to filter the super nodes' edge arrays; duplicates collapse.
	Set edges = new HashSet();

	try {
	    Statement stmt = partitionConn.createStatement();
	    ResultSet rset = stmt.executeQuery(
		"SELECT edge_id FROM "+ superEdgeTable);
	    while (rset.next()) {
		long edgeid = rset.getLong(1);
		edges.add(new Long(edgeid));
	    }
	    rset.close();
	    stmt.close();
	}
	catch (Exception e) {
	    logErrorMessage(e);
	    e.printStackTrace();
	}
	return edges;
    }
    //
    //	Read the outgoing boundary edges of the partition
    //
    private static Vector getPartitionBoundaryOutEdges(Connection partitionConn,
								     String edgeTable,
								     int partitionId) 
    {
	// Outgoing boundary edges start in this partition and end in another: source_p_id equals the
	// id and target_p_id differs.
	Vector edges = new Vector();

	try {
	    Statement stmt = partitionConn.createStatement();
	    ResultSet rset = stmt.executeQuery(
		"SELECT edge_id, source_id, target_id,source_p_id,target_p_id,length,speed_limit,func_class FROM "+ 
		edgeTable+" WHERE  source_p_id  = "+partitionId+" AND target_p_id != "+partitionId);
	    while (rset.next()) {
		// All three edge readers use this column order, so ElocationEdge receives edge id, source,
		// target, source partition, target partition, length, speed limit and function class.
		long edge_id = rset.getLong(1);
		long source_id = rset.getLong(2);
		long target_id = rset.getLong(3);
		int source_pid = rset.getInt(4);
		int target_pid = rset.getInt(5);
		float length = rset.getFloat(6);
		short speed_limit = rset.getShort(7);
		short func_class = rset.getShort(8);
		edges.add(new ElocationEdge(edge_id,
					    source_id,target_id,
					    source_pid,target_pid,
					    length,speed_limit,func_class));
	    }
	    
	    rset.close();
	    stmt.close();
	}
	catch (Exception e) {
	    logErrorMessage(e);
	    e.printStackTrace();
	}
	return edges;
    }

    //
    //	Read the incoming boundary edges of the partition
    //
    private static Vector getPartitionBoundaryInEdges(Connection partitionConn,
								    String edgeTable,
								    int partitionId) 
    {
	// Mirror of the outgoing query: the target lies in this partition and the source elsewhere.
	Vector edges = new Vector();

	try {
	    Statement stmt = partitionConn.createStatement();
	    ResultSet rset = stmt.executeQuery(
		" SELECT edge_id, source_id, target_id,source_p_id,target_p_id,length,speed_limit,func_class FROM "+ 
		edgeTable+" WHERE target_p_id = "+partitionId+" AND source_p_id != "+partitionId);
	    while (rset.next()) {
		long edge_id = rset.getLong(1);
		long source_id = rset.getLong(2);
		long target_id = rset.getLong(3);
		int source_pid = rset.getInt(4);
		int target_pid = rset.getInt(5);
		float length = rset.getFloat(6);
		short speed_limit = rset.getShort(7);
		short func_class = rset.getShort(8);
		edges.add(new ElocationEdge(edge_id,
					    source_id,target_id,
					    source_pid,target_pid,
					    length,speed_limit,func_class));
	    }
	    rset.close();
	    stmt.close();
	}
	catch (Exception e) {
	    logErrorMessage(e);
	    e.printStackTrace();
	}
	return edges;
    }

    //
    //	Read the internal edges of the partition
    //
    private static Vector getPartitionInternalEdges(Connection partitionConn,
								  String edgeTable,
								  int partitionId) 
    {
	// Both ends lie in this partition; with the two boundary queries, each edge touching the
	// partition whose two partition ids are set falls into exactly one of the three lists.
	Vector edges = new Vector();

	try {
	    Statement stmt = partitionConn.createStatement();
	    ResultSet rset = stmt.executeQuery(
		" SELECT edge_id, source_id, target_id,source_p_id,target_p_id,length,speed_limit,func_class FROM "+ 
		edgeTable+" WHERE source_p_id = "+partitionId+" AND "+
		"   target_p_id = "+partitionId);
	    while (rset.next()) {
		long edge_id = rset.getLong(1);
		long source_id = rset.getLong(2);
		long target_id = rset.getLong(3);
		int source_pid = rset.getInt(4);
		int target_pid = rset.getInt(5);
		float length = rset.getFloat(6);
		short speed_limit = rset.getShort(7);
		short func_class = rset.getShort(8);
		edges.add(new ElocationEdge(edge_id,
					    source_id,target_id,
					    source_pid,target_pid,
					    length,speed_limit,func_class));
	    }
	    rset.close();
	    stmt.close();
	}
	catch (Exception e) {
	    logErrorMessage(e);
	    e.printStackTrace();
	}
	return edges;
    }

    //
    //	Read the superedges that are in the super edge list
    //
    private static Vector getSuperEdges(Connection partitionConn,
						  String edgeTable,
						  String superEdgeTable) 
    {
		// Reads full rows for every id in the super edge list, joined on edge_id, as the edge list
		// of partition 0; each edge keeps its own source and target partition ids.
		Vector edges = new Vector();
		int dumpCounter = 1;
		int totalSuperEdges = 0;
		int numEdgesRead = 0;
    	
		try {
		    Statement stmt = partitionConn.createStatement();
		    ResultSet rset = stmt.executeQuery(
		    	"SELECT COUNT(*) FROM "+ 
    					superEdgeTable);
		    if (rset.next()) {
				totalSuperEdges = rset.getInt(1);
		    }
		    rset.close();
		    stmt.close();
	
		    Statement stmt1 = partitionConn.createStatement();
		    rset = stmt1.executeQuery(
		    	" SELECT e.edge_id, e.source_id, e.target_id, e.source_p_id, "+
		    			"e.target_p_id, e.length, e.speed_limit,e.func_class FROM "+ 
		    			edgeTable+" e, "+superEdgeTable+" s "+
		    			" WHERE s.edge_id = e.edge_id ");
		    logInfoMessage("Begin processing "+totalSuperEdges+" super edges.");
		    if (logFile != null) logFile.flush();
		    	
		    while (rset.next()) {

				long edge_id = rset.getLong(1);
				long source_id = rset.getLong(2);
				long target_id = rset.getLong(3);
				int source_pid = rset.getInt(4);
				int target_pid = rset.getInt(5);
				float length = rset.getFloat(6);
				short speed_limit = rset.getShort(7);
				short func_class = rset.getShort(8);
				// Create the Edge and add to the list
				edges.add(new ElocationEdge(edge_id,
		    	    				source_id,target_id,
		    	    				source_pid,target_pid,
		    	    				length,speed_limit,func_class));
				numEdgesRead++;
				// Same progress rule as getSuperNodes: a line every dumpCount rows.
				if ((dumpCounter++) >= dumpCount) {
					dumpCounter = 1;
					logInfoMessage("...edges processed: "+numEdgesRead+"/"+totalSuperEdges);
					if (logFile != null) logFile.flush();
				}
			}
			rset.close();
			stmt1.close();
		}	
		catch (Exception e) {
		    logErrorMessage(e);
		    e.printStackTrace();
		}
	return edges;
    }

    //
    //	Generate an error message in the log file and throw a java error
    //
    private static void logErrorMessage(Exception e) {
	
	// Only the exception's message is logged. The thrown Error is not caught by the catch
	// (Exception) blocks here, so any logged failure ends the whole run, up through
	// partition_router, whose finally still closes the log.
	logMessage("ERROR: **** Exception thrown, trace file produced\nERROR: **** "+e.getMessage()+"\n");
	throw new Error("Oracle Router partitioning failed!");
    }
    
    //
    //	Write an informational message to the log
    //
    private static void logInfoMessage(String infoMessage) {
		// Callers pass the bare text; the prefix and newline are added here.
		logMessage("INFO: "+infoMessage+"\n");
    }
    
    //
    //	Write the message to the log
    //
    private static void logMessage(String message) {
    	
		try {
		    // While no log file is open, the message goes to standard output.
		    if (logFile == null) {
			System.out.print((new Date()).toString()+"\n"+message);
			return;
		    }
		    // Each message is preceded by a timestamp line and flushed at once, so the log is
		    // complete up to a failure.
		    logFile.write((new Date()).toString()+"\n");
		    logFile.write(message);
		    logFile.flush();
		}
		catch (Exception e) {
		    e.printStackTrace();
		}
    }

    //
    //	Parse the partition blob in the database
    //
    public static void parsePartitionBlob(Connection partitionConn,
						    String partitionTable,
						    int partitionId) 
    {	
	// Reads one stored partition back into local Vectors with the writers' layout and logs the
	// counts; nothing is returned, so a call only reports what the blob holds. Exceptions are
	// printed, not passed to logErrorMessage, so a bad blob does not end a run.
	try {
	    int p_id = -1;
	    // read the partition
	    Vector partitionNodes = new Vector();  
	    Vector partitionNonBoundaryEdges = new Vector();
	    Vector partitionBoundaryOutEdges = new Vector();
	    Vector partitionBoundaryInEdges = new Vector();
	    Statement stmt = partitionConn.createStatement();
	    ResultSet rset = stmt.executeQuery(
		"SELECT subnetwork from "+partitionTable+
		" WHERE partition_id = "+partitionId);
	    // Any matching row is parsed in turn, each from its own stream.
	    while (rset.next()) {
		BLOB pblob = (BLOB)rset.getBlob(1);
		DataInputStream pis = new DataInputStream(
		    new BufferedInputStream(pblob.getBinaryStream(),100000));
		p_id = pis.readInt();
		int numNodes = pis.readInt();
		int count = 1;
		while (count <= numNodes) {
		    // read the node
		    long nodeid = pis.readLong();			// node id
		    float x = pis.readFloat();		// x coordinate
		    float y = pis.readFloat();		// y coordinate
		    boolean highwaynode = pis.readBoolean();  //highway node
		    int node_p_id = pis.readInt();		// partition id of the node
		    int n1 = pis.readInt();
		    long[] out_edges = null;
		    // A count of 0 gives a null array, matching how the writers encode a null edge list.
		    if (n1 > 0) {
				out_edges = new long[n1];
				for (int i = 0; i < n1; i++) {
				    long edg_id = pis.readLong();
				    out_edges[i] = edg_id;
				}
			}
			int n2 = pis.readInt();
			long[] in_edges = null;
			if (n2 > 0) {
		    	in_edges = new long[n2];
		    	for (int i = 0; i < n2; i++) {
				    long edg_id = pis.readLong();
				    in_edges[i] = edg_id;
				}
			}
			partitionNodes.add(new ElocationNode(nodeid,node_p_id,x,y,out_edges,in_edges,highwaynode));
		    count++;
		}
		logInfoMessage(partitionNodes.size()+" Nodes are Done...");
	
		// The three edge counts sit after all node records and before any edge record.
		int noOfInternalEdges = pis.readInt();
		int noOfOutEdges = pis.readInt();
		int noOfInEdges = pis.readInt();
		count = 1;
		while (count <= noOfInternalEdges) {
	    	long edg_id = pis.readLong();
	    	long s_id = pis.readLong();
	    	long t_id = pis.readLong();
	    	float leng = pis.readFloat();
	    	short speed = pis.readShort();
	    	short f_class = pis.readShort();
	    	// Internal records hold no partition ids, so the edge gets the blob's partition id as
	    	// source partition and 0 as target partition.
	    	partitionNonBoundaryEdges.add(new ElocationEdge(edg_id,s_id,t_id,p_id,0,leng,speed,f_class));
	    	count++;
		}
		logInfoMessage(partitionNonBoundaryEdges.size()+" Non-Boundary Edge are Done...");
	
		// Boundary Out Edges
		count = 1;
		while (count <= noOfOutEdges) {
	    	long edg_id = pis.readLong();
	    	long s_id = pis.readLong();
	    	long t_id = pis.readLong();
			int t_p  = pis.readInt();
	    	float leng = pis.readFloat();
	    	short speed = pis.readShort();
	    	short f_class = pis.readShort();
	    	// The stored int is the end node's partition; the start is this partition.
	    	partitionBoundaryOutEdges.add(new ElocationEdge(edg_id,s_id,t_id,p_id,t_p,leng,speed,f_class));
	    	count++;
		}
		logInfoMessage(partitionBoundaryOutEdges.size()+" Boundary Edge are Done...");
	
		// Boundary In Edges
		count = 1;
		while (count <= noOfInEdges) {
	    	long edg_id = pis.readLong();
	    	long s_id = pis.readLong();
	    	long t_id = pis.readLong();
			int s_p = pis.readInt();
	    	float leng = pis.readFloat();
	    	short speed = pis.readShort();
	    	short f_class = pis.readShort();
	    	// Here the stored int is the start node's partition, and the end is this partition.
	    	partitionBoundaryInEdges.add(new ElocationEdge(edg_id,s_id,t_id,s_p,p_id,leng,speed,f_class));
	    	count++;
		}
		logInfoMessage(partitionBoundaryInEdges.size()+" Boundary Edge are Done...");
		pis.close();
		logInfoMessage("Partition : "+p_id+
			   " has "+
			   partitionNodes.size()+" nodes, "+
			   partitionNonBoundaryEdges.size()+" non  boundary edges, "+
			   partitionBoundaryOutEdges.size()+" boundary Out edges, "+
			   partitionBoundaryInEdges.size()+" boundary In edges read ...");
	  	
	    }
	    rset.close();
	}
	catch (Exception e) {
	    e.printStackTrace();
	}
    }

    //
    //	Write the super nodes and edges as partition 0 of the partition table
    //
    public void addSuperPartition(Connection partitionConn,
					  String partitionTable,
					  String nodeTable,
					  String edgeTable,
					  String superNodeTable,
					  String superEdgeTable) 
    {
    	// Partition 0 holds the super network: super nodes as nodes, super edges as internal
    	// edges, and no boundary edges.
    	int superPartitionId = 0;
	    try {
    		// Arguments are evaluated left to right, so super nodes are read before super edges;
    		// writePartition replaces any earlier row 0 and leaves the commit to the caller.
    		writePartition(partitionConn,partitionTable,getSuperNodes(partitionConn, 
    											nodeTable,superNodeTable,superEdgeTable),
    						 getSuperEdges(partitionConn,edgeTable,superEdgeTable),
    						 new Vector(),
    						 new Vector(),
    						 superPartitionId);
    }
    catch (Exception e) {
        e.printStackTrace();
    }
    }


    //
    //	Reachability check between two nodes; always returns false
    //
    public static boolean reach(Connection partitionConn, String nodeTable, String edgeTable,
							    long source, long target)
	{
		try {
		    StringBuffer sqlString = new StringBuffer();
		    sqlString = sqlString.append("select edge_id from ").append(edgeTable);
		    sqlString = sqlString.append(" where source_id = ");
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    return false;
	}
    
    //
    //	Generate all partition blobs and the super partition, logging to logFileName
    //
    public static void partition_router(String logFileName) {

		GraphTimer t = new GraphTimer();
		int maxPartitionId = 0;
		// The log is opened in append mode, so output of earlier runs stays in the same file.
		try {
		    // Open the log file
		    logFile = new FileWriter(logFileName,true);
		    // each run reads the super node table of the network it partitions
		    superNodes = null;
		    // Connect to the default Oracle Server
		    Connection partitionConn = 
				DriverManager.getConnection("jdbc:default:connection:");
		    // The default connection URL reaches the current session of the database's own Java
		    // runtime, so this method runs inside the database.
		    Statement stmt = partitionConn.createStatement();
     
		    // Check Whether Elocation Tables are existed
		    if (!tableExists(partitionConn, "NODE_PART"))
				throw new Exception("Partitioned Node Table Not Found");
		    
		    // read the maximum partition id
		    ResultSet rset = stmt.executeQuery(
				"SELECT /*+ PARALLEL(node_part) */ MAX(p_id) FROM node_part");
		    // An empty node_part gives NULL, read as 0, which ends the run below with nothing
		    // written.
		    if (rset.next()) {
				maxPartitionId = rset.getInt(1);
		    }
		    rset.close();
		    stmt.close();
		    // This first connection only counts partitions; each block below opens its own.
		    partitionConn.close();
		    logInfoMessage("Starting generation of "+maxPartitionId+" database partition blobs");
		    if (maxPartitionId == 0) { // nothing to do
				return;
		    }
		    //
		    // Generate the database partition blobs in blocks, each on a new
		    // connection; every block continues after the last partition written.
		    //
		    int blockSize = 60;
		    // Integer division plus one: with 130 partitions, 130/60 + 1 = 3 blocks cover 1-60,
		    // 61-120 and 121-130; with 120, the third block finds nothing left and returns at
		    // once.
		    int noBlock = (maxPartitionId/blockSize)+1;
		    for(int blockNo = 1; blockNo <= noBlock; blockNo++) {
		    	Connection partitionConn2 = 
					DriverManager.getConnection("jdbc:default:connection:");
		    	// Each call resumes after the highest id already in new_partition, so a block
		    	// relies on the previous one having committed, which RecoverDBPartitionBlob does
		    	// before returning.
		    	RecoverDBPartitionBlob(partitionConn2,"node_part","edge_part","super_node_ids",
			    			"super_edge_ids","new_partition",blockSize);
			    partitionConn2.close();
		    }
		    logInfoMessage("Completed generation of database partition blobs in "+
			    t.duration()+" seconds");
		    t.reset();

		    Connection partitionConn3 = 
				DriverManager.getConnection("jdbc:default:connection:");
		    // Partition 0 is built on a third connection after all numbered partitions, from super
		    // nodes and super edges with empty boundary lists.
		    Vector pnodes = getSuperNodes(partitionConn3,"node_part","super_node_ids","super_edge_ids");
		    logInfoMessage("Read Super Nodes in "+t.duration()+" seconds.");
		    t.reset();

		    Vector pedges = getSuperEdges(partitionConn3,"edge_part","super_edge_ids");
		    logInfoMessage("Read Super Edges in "+t.duration()+" seconds.");
		    t.reset();
	
		    // writePartition does not commit, so the commit below is what makes partition 0
		    // permanent.
		    writePartition(partitionConn3,"new_partition",pnodes,pedges,
					   	   new Vector(),new Vector(),0);
		    logInfoMessage("Write partitions completed in "+t.duration()+" seconds.");
		    partitionConn3.commit();
		    partitionConn3.close();
		} 
		catch (Exception e) {
		    logErrorMessage(e);
		    e.printStackTrace();
		}
		finally {
		    try {
			// Runs even after logErrorMessage has thrown its Error; with logFile reset to null,
			// later messages go to standard output.
			logFile.close();
			logFile = null;
		    }
		    catch (Exception e) {
			e.printStackTrace();
		    }
		}
    }
}
