/*
 * Copies abstract workflows from the gusedb tables into the provenance tables (document, activity,
 * entity, relation and their attribute tables) with insert-select statements run on the provenance
 * connection. main turns an optional id range into a condition prefix and passes it to
 * createAbstractGraphs. That method loads the connection settings and selects the workflows not
 * yet stored as documents. For each workflow it runs every entry of its query table with #docId#
 * bound to the workflow id, commits the workflow's statements together and times them; a SQL
 * failure rolls back the uncommitted part.
 */
package nl.welrirel.sys.provman.interfaces;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import nl.welrirel.sys.provman.methods.Document;

abstract class guse2Prov_AW {
	/**
	 * Shared persistence helper; in this file only generateGraphs uses it, opening it with init
	 * and closing it with shutdown.
	 */
	static ProvmanPersistence pp = new ProvmanPersistence();

	public static void main(String[] args) {
		// Stays empty without arguments, so every workflow not yet stored is selected.
		String condition = "";
		if (args.length > 2) {
			System.out.println("wrong argument!...\nUsage: guse2Prov_AW from to \n\tfrom: number \n\tto: number\nOR\n guse2Prov_AW All");
			return;
		}
		if (args.length == 2) { // using a specific range
			try {
				// The prefix ends in " and " because it is placed directly before the "id not in"
				// clause; arguments 5 and 9 give "id>=5 and id<=9 and ". Only the parsed long
				// values are written into the SQL text.
				condition = "id>=" + Long.parseLong(args[0].trim()) + " and id<=" + Long.parseLong(args[1].trim()) + " and ";
			} catch (NumberFormatException e) {
				System.out.println("wrong argument!...\nUsage: guse2Prov_AW from to \n\tfrom: number \n\tto: number\nOR\n guse2Prov_AW All");
				return;
			}
		}

		createAbstractGraphs(condition);
	}

	/**
	 * Turns every #docId# placeholder into a JDBC parameter and binds all of them to the same id
	 * as a string. The -1 limit keeps a trailing empty piece, so a placeholder at the very end is
	 * still counted: two placeholders split into three pieces, giving params 2. The caller closes
	 * the returned statement.
	 */
	private static PreparedStatement prepareWithDocId(Connection c, String query, String docId) throws SQLException {
		int params = query.split("#docId#", -1).length - 1;
		PreparedStatement ps = c.prepareStatement(query.replace("#docId#", "?"));
		for (int k = 1; k <= params; k++)
			ps.setString(k, docId);
		return ps;
	}
	/**
	 * generates a png graph in "images3" for every stored document
	 *
	 */
	static void generateGraphs() {
		pp.init();
		List<Document> docs = pp.getAll();
		for (Document document : docs)  {
			pp.toGraph(document, "images3","png","",null);
		}
		pp.shutdown();
	}

	static void createAbstractGraphs(String condition) {
		String connectionURL = null;
		String connectionURL2 = null;
		Connection con = null;
		Connection con2 = null;
		String provmandb = null;
		String gusedb = null;
		String userName = "";
		String userPassword = "";

		// loading the connection settings
		Properties prop = new Properties();
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		InputStream stream = loader.getResourceAsStream("guse2Prov.properties");

		if (stream == null)
			System.out.println("proprieties file for guse2Prov is missing (guse2Prov.properties)");
		try {
			prop.load(stream);
			connectionURL = prop.getProperty("Provdb-uri");
			connectionURL2 = prop.getProperty("gusedb-uri");
			userName = prop.getProperty("userName");
			userPassword = prop.getProperty("userPassword");

			// The database name is everything after the last slash of the URL, so a URL ending in
			// /provdb gives provdb.
			provmandb = connectionURL.substring(connectionURL.lastIndexOf("/") + 1,connectionURL.length());
			gusedb = connectionURL2.substring(connectionURL2.lastIndexOf("/") + 1, connectionURL2.length());
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		// various SQL statements that will be executed
		// REMEMBER TO ESCAPE QUOTES
		String[][] queries = { 
				{ "insert into document (DocumentKey,DocumentId,ApplicationName, DocumentUser) (select id,name,\"abstract workflow\", id_user from #gusedb.aworkflow where id=#docId#)" , "1: creating document" },
				{ "insert into DocumentAttributes (AttributesKey, AttributesValue, DocumentKey) (select \"Portal ID\", id_portal, id from #gusedb.aworkflow where id=#docId#)" , "2: document attributes 1"},
				{ "insert into DocumentAttributes (AttributesKey, AttributesValue, DocumentKey) (select \"User ID\", id_user, id from #gusedb.aworkflow where id=#docId#)" , "3: document attributes 1"},
				{ "insert into activity (ActivityKey, ActivityId,DocumentKey) (select id, name,id_aworkflow from #gusedb.ajob where id_aworkflow=#docId#)" , "4: creating activities"},
				{ "insert into ActivityAttributes (AttributesKey, AttributesValue, ActivityKey) (SELECT \"Description\", substr(txt, 1, 255), id FROM #gusedb.ajob where id_aworkflow=#docId#)" , "5: creating activity attributes"},
				{ "insert into Entity (EntityKey, EntityId,DocumentKey) (select id, name, #docId# from #gusedb.ainput where id_ajob in (select id from #gusedb.ajob where id_aworkflow=#docId#))" , "6: creating entities"},
				{ "insert into EntityAttributes (AttributesKey, AttributesValue, EntityKey) (SELECT \"seq\", seq, id FROM #gusedb.ainput where id_ajob in (select id from #gusedb.ajob where id_aworkflow=#docId#))" , "7: creating entity attributes"},
				{ "insert into EntityAttributes (AttributesKey, AttributesValue, EntityKey) (SELECT \"prejob\", prejob, id FROM #gusedb.ainput where id_ajob in (select id from #gusedb.ajob where id_aworkflow=#docId#))" , "8: creating entity attributes"},
				{ "insert into EntityAttributes (AttributesKey, AttributesValue, EntityKey) (SELECT \"preoutput\", preoutput, id FROM #gusedb.ainput where id_ajob in (select id from #gusedb.ajob where id_aworkflow=#docId#))" , "9: creating entity attributes"},
				{ "insert into EntityAttributes (AttributesKey, AttributesValue, EntityKey) (SELECT \"description\", txt, id FROM #gusedb.ainput where id_ajob in (select id from #gusedb.ajob where id_aworkflow=#docId#))" , "10: creating entity attributes"},
				{ "insert into relation (RelationType, RelationId,Influencer,Influencee,DocumentKey) (select 'nl.welrirel.sys.provman.methods.Used', 'Input', id, id_ajob, #docId# from #gusedb.ainput where id_ajob in (select id from #gusedb.ajob where id_aworkflow=#docId#))" , "11: Used relations"},
				{ "insert into Entity (EntityKey, EntityId,DocumentKey) (select id, name, #docId# from #gusedb.aoutput where id not in (select EntityKey from Entity) and id_ajob in (select id from #gusedb.ajob where id_aworkflow=#docId#))" , "12: creating activities"},
				{ "insert into EntityAttributes (AttributesKey, AttributesValue, EntityKey) (SELECT \"seq\", seq, id FROM #gusedb.aoutput where id_ajob in (select id from #gusedb.ajob where id_aworkflow=#docId#))" , "26: creating activity attributes"},
				{ "insert into EntityAttributes (AttributesKey, AttributesValue, EntityKey) (SELECT \"description\", txt, id FROM #gusedb.aoutput where id_ajob in (select id from #gusedb.ajob where id_aworkflow=#docId#))" , "26: creating activity attributes"},
				{ "insert into relation (RelationType, RelationId,Influencer,Influencee,DocumentKey) (select 'nl.welrirel.sys.provman.methods.WasGeneratedBy', 'Output', id_ajob, id, #docId# from #gusedb.aoutput where id_ajob in (select id from #gusedb.ajob where id_aworkflow=#docId#))" , "11: Used relations"}, 
				{ "insert into relation (RelationType, RelationId,Influencer,Influencee,DocumentKey) (select 'nl.welrirel.sys.provman.methods.AlternateOf', 'alt', o.id, i.id, #docId# from #gusedb.ainput i, #gusedb.aoutput o where i.id_ajob in (select id from #gusedb.ajob where id_aworkflow=#docId#) and  o.id_ajob in (select id from #gusedb.ajob where id_aworkflow=#docId#) and  i.preoutput=o.seq and o.id_ajob=(select ActivityKey from Activity where ActivityId=i.prejob and DocumentKey=#docId# limit 1))" , "11: Used relations"}, 
				{ "delete from EntityAttributes where length(AttributesValue)<1"  , "26: cleaning empty attributes"} 
		};

		try {
			Class.forName("com.mysql.jdbc.Driver");

			con = DriverManager.getConnection(connectionURL, userName, userPassword);
			con2 = DriverManager.getConnection(connectionURL2, userName, userPassword);

			String sql = null;
			Statement stmt = con.createStatement();
			Statement stmt2 = con2.createStatement();
			// Makes provmandb the default schema, so the unqualified target tables in the query
			// table resolve there. Source tables are reached through the gusedb schema prefix on
			// this same connection.
			stmt.executeQuery("use " + provmandb);
			// The inserts of each workflow are one transaction.
			con.setAutoCommit(false);
			// Skips workflows whose id is already a DocumentKey, so a rerun does not copy a
			// workflow twice. This select runs on the gusedb connection.
			sql = "select * from " + gusedb + ".aworkflow where " + condition + "id not in (select documentKey from " + provmandb + ".Document)";
			System.out.println(sql);
			ResultSet rs2 = stmt2.executeQuery(sql);	

			Date dd = null;
			int j = 0;
			// At most 200 workflows are copied per run, and exTime has the same length, so j never
			// indexes past it.
			int max = 200;
			Long[] exTime = new Long[max];
			while (rs2.next() && j<max) {
				System.out.println(j + "- workflow id: " + rs2.getString("id") + "(" + rs2.getString("name") + ")");
				dd = new Date();
				// Statements run in table order: document and its attributes, activities, input
				// entities and Used relations, output entities not already in Entity,
				// WasGeneratedBy, then AlternateOf. AlternateOf looks up the Activity rows
				// inserted earlier in this transaction, so it must stay after activity creation.
				// The last entry removes empty values from the whole EntityAttributes table.
				for(int i=0;i<queries.length;i++) {
					// Rewrites the entry in place; after the first workflow no marker is left, so
					// only #docId# is bound anew.
					queries[i][0]=queries[i][0].replaceAll("#gusedb.", gusedb + ".");
					PreparedStatement ps = prepareWithDocId(con, queries[i][0], rs2.getString("id"));
					ps.executeUpdate();
					ps.close();
				}
				// Commits this workflow's inserts at once, then records its elapsed milliseconds.
				con.commit();
				exTime[j++] = new Date().getTime() - dd.getTime();
			}
			// disconnect

			con.close();
			for(int i=0;i<j;i++) {
				System.out.println("WF_" + i + ": " + exTime[i] + " ms");
			}

		} catch (SQLException e) {
			e.printStackTrace();
			// what the failed workflow inserted is taken back
			try {
				// Rolls back only once the connection exists and autocommit has been switched off.
				if (con != null && !con.getAutoCommit())
					con.rollback();
			} catch (SQLException e2) {
				e2.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
