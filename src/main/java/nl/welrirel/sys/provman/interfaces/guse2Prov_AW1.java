/*
 * Reads abstract workflows from the gusedb database and saves each one as a provenance Document
 * through ProvmanPersistence instead of writing SQL inserts. main builds an optional id range
 * condition and wraps createAbstractGraphs between pp.init and pp.shutdown. For each workflow not
 * yet in the provenance Document table, createAbstractGraphs sets the document attributes and
 * calls createAbstractGraph. That method adds activities from jobs, entities with Used and
 * WasGeneratedBy relations from inputs and outputs, and AlternateOf relations from outputs to
 * inputs; toDB then saves the document. The methods share static settings, a single gusedb
 * connection and a query table whose markers are resolved in place.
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
import java.util.List;
import java.util.Properties;

import nl.welrirel.sys.provman.methods.Activity;
import nl.welrirel.sys.provman.methods.ActivityAttributes;
import nl.welrirel.sys.provman.methods.AlternateOf;
import nl.welrirel.sys.provman.methods.Document;
import nl.welrirel.sys.provman.methods.DocumentAttributes;
import nl.welrirel.sys.provman.methods.Entity;
import nl.welrirel.sys.provman.methods.EntityAttributes;
import nl.welrirel.sys.provman.methods.Relation;
import nl.welrirel.sys.provman.methods.Used;
import nl.welrirel.sys.provman.methods.WasGeneratedBy;

abstract class guse2Prov_AW1 {
	static ProvmanPersistence pp = new ProvmanPersistence();
	static String connectionURL = null;
	static String connectionURL2 = null;
	static Connection con = null;
	static Connection con2 = null;
	static String gusedb = null;
	static String provmandb = null;
	static String userName = "";
	static String userPassword = "";
	/**
	 * Entry 0 lists candidate workflows and carries the #gusedb., #provmandb. and #condition#
	 * markers; entries 1 to 4 run once per workflow with #docId#. Schema markers are replaced in
	 * the array on first use, so later workflows reuse the resolved text. #docId# stays and is
	 * bound on each call by prepareWithDocId.
	 */
	static String[][] queries={
		{ "select * from #gusedb.aworkflow where #condition#id not in (select documentId from #provmandb.Document)",  					"1: retrieving abstract workflows"},
		{ "select * from #gusedb.ajob where id_aworkflow=#docId#", 														"1: retrieving workflow jobs"},
		{ "select * from #gusedb.ainput where id_ajob in (select id from #gusedb.ajob where id_aworkflow=#docId#)",	 	"3: retrieving workflow inputs"},
		{ "select * from #gusedb.aoutput where id_ajob in (select id from #gusedb.ajob where id_aworkflow=#docId#)",                 	"4: retrieving workflow outputs"},
		{ "select o.id, i.id from #gusedb.ainput i, #gusedb.aoutput o where i.id_ajob in (select id from #gusedb.ajob where id_aworkflow=#docId#) and  o.id_ajob in (select id from #gusedb.ajob where id_aworkflow=#docId#) and  i.preoutput=o.seq and i.prejob = (select name from #gusedb.ajob where id=o.id_ajob)", "11: Used relations"}
	};

	public static void main(String[] args) throws SQLException {
		String condition = "";
		
		if (args.length > 2) {
			System.out.println("wrong argument!...\nUsage: guse2Prov_AW from to \n\tfrom: number \n\tto: number\nOR\n guse2Prov_AW All");
			return;
		}
		if (args.length == 2) { // using a specific range
			try {
				condition = "id>=" + Long.parseLong(args[0].trim()) + " and id<=" + Long.parseLong(args[1].trim()) + " and ";
			} catch (NumberFormatException e) {
				System.out.println("wrong argument!...\nUsage: guse2Prov_AW from to \n\tfrom: number \n\tto: number\nOR\n guse2Prov_AW All");
				return;
			}
		}
		// The helper must be initialised before toDB runs for each workflow, and is shut down once
		// all workflows are saved.
		pp.init();
		createAbstractGraphs(condition);
		pp.shutdown();
	}
	/**
	 * generates a pdf graph in "images3" for every stored document
	 *
	 */
	@SuppressWarnings("unused")
	static void generateGraphs() {
		// Does not call init or shutdown itself, so it relies on pp being open already.
		List<Document> docs = pp.getAll();
		for (Document document : docs)  {
			pp.toGraph(document, "images3","pdf","EA",null);
		}
	}

	static void createAbstractGraphs(String condition) {
		// loading the connection settings
		Properties prop = new Properties();
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		InputStream stream = loader.getResourceAsStream("guse2Prov.properties");
		if (stream == null)
			System.out.println("proprieties file for guse2Prov is missing (guse2Prov.properties)");
		try {
			prop.load(stream);
			// Only the gusedb URL is connected to. The provenance URL is read only to derive
			// provmandb, which qualifies the Document table in entry 0.
			connectionURL = prop.getProperty("gusedb-uri");
			userName = prop.getProperty("userName");
			userPassword = prop.getProperty("userPassword");
			gusedb = connectionURL.substring(connectionURL.lastIndexOf("/") + 1,connectionURL.length());
			connectionURL2 = prop.getProperty("Provdb-uri");
			provmandb = connectionURL2.substring(connectionURL2.lastIndexOf("/") + 1,connectionURL2.length());
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		try {
			Class.forName("com.mysql.jdbc.Driver");
			con = DriverManager.getConnection(connectionURL, userName, userPassword);

			Statement stmt = con.createStatement();

			// Resolves entry 0 before it runs; #condition# becomes empty or a prefix such as
			// "id>=5 and id<=9 and ".
			queries[0][0] = queries[0][0].replaceAll("#gusedb.", gusedb + ".");
			queries[0][0] = queries[0][0].replaceAll("#provmandb.", provmandb + ".");
			queries[0][0] = queries[0][0].replaceAll("#condition#", condition);
			System.out.println(queries[0][0]);
			ResultSet rs = stmt.executeQuery(queries[0][0]);

			int j = 0;
			// At most 500 workflows per run; j also numbers the progress lines.
			int max = 500;
			while (rs.next() && j < max) {
				System.out.println("~~~~~~~~~~~~~~~" + j++ + "- workflow id: " + rs.getString("id") + "(" + rs.getString("name") + ") ~~~~~~~~~~~~~~~~");
				Document document = new Document();
				// The document id is the gusedb workflow id, the value entry 0 compares against
				// documentId to skip workflows saved earlier.
				document.setId(rs.getString("id"));
				DocumentAttributes docAttr = new DocumentAttributes();
				docAttr.setKey("workflow-type");
				docAttr.setValue("absract-workflow");
				document.getAttributes().add(docAttr);
				docAttr = new DocumentAttributes();
				docAttr.setKey("User");
				docAttr.setValue(rs.getString("id_user"));
				document.getAttributes().add(docAttr);
				docAttr = new DocumentAttributes();
				docAttr.setKey("Portal");
				docAttr.setValue(rs.getString("id_portal"));
				document.getAttributes().add(docAttr);
				docAttr = new DocumentAttributes();
				docAttr.setKey("name");
				docAttr.setValue(rs.getString("name"));
				document.getAttributes().add(docAttr);
				// The graph is built in memory from the gusedb tables first and then saved in one
				// toDB call per workflow; a graph that could not be read whole is not saved.
				document = createAbstractGraph(document);
				if (document != null)
					pp.toDB(document);
			}
			// disconnect
			con.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Fills doc in passes that must keep this order. Activities come first, because input and
	 * output rows find their activity by id_ajob through getActivity. Entities come before the
	 * AlternateOf pass, which resolves both ends through getEntity. Returns doc, or null if any
	 * query throws.
	 */
	static Document createAbstractGraph(Document doc) {
		try {
			queries[1][0]=queries[1][0].replaceAll("#gusedb.", gusedb + ".");
			ResultSet rs2 = prepareWithDocId(con, queries[1][0], doc.getId()).executeQuery();
			while (rs2.next()) {
				Activity activity = new Activity();
				activity.setId(rs2.getString("id"));
				activity.setValue(rs2.getString("name"));
				ActivityAttributes Attr = new ActivityAttributes(); 
				Attr.setKey("Description");
				Attr.setValue(rs2.getString("txt"));
				activity.getAttributes().add(Attr);
				Attr = new ActivityAttributes(); 
				Attr.setKey("guse-id");
				Attr.setValue(rs2.getString("id"));
				activity.getAttributes().add(Attr);
				doc.getActivities().add(activity);
			}

			queries[2][0]=queries[2][0].replaceAll("#gusedb.", gusedb + ".");
			ResultSet rs3 = prepareWithDocId(con, queries[2][0], doc.getId()).executeQuery();
			while (rs3.next()) {
				Entity entity = new Entity();
				entity.setId(rs3.getString("id"));
				entity.setValue(rs3.getString("name"));
				EntityAttributes EntityAttr = new EntityAttributes();
				EntityAttr.setKey("seq");
				EntityAttr.setValue(rs3.getString("seq"));
				entity.getAttributes().add(EntityAttr);
				EntityAttr = new EntityAttributes();
				EntityAttr.setKey("name");
				EntityAttr.setValue(rs3.getString("name"));
				entity.getAttributes().add(EntityAttr);
				// prejob and preoutput become attributes only when non-empty.
				if (rs3.getString("prejob").length() > 0) {
				EntityAttr = new EntityAttributes();
				EntityAttr.setKey("prejob");
				EntityAttr.setValue(rs3.getString("prejob"));
				entity.getAttributes().add(EntityAttr);
				}
				if (rs3.getString("preoutput").length() > 0) {
				EntityAttr = new EntityAttributes();
				EntityAttr.setKey("preoutput");
				EntityAttr.setValue(rs3.getString("preoutput"));
				entity.getAttributes().add(EntityAttr);
				}
				EntityAttr = new EntityAttributes();
				EntityAttr.setKey("Description");
				EntityAttr.setValue(rs3.getString("txt"));
				entity.getAttributes().add(EntityAttr);
				doc.getEntities().add(entity);
				Used used = new Used();
				used.setId("Input");
				// Yields null when id_ajob matches none of this workflow's activities.
				used.setActivity( getActivity(rs3.getString("id_ajob"), doc));
				used.setEntity(entity);
				doc.getRelations().add(used);
			}

			queries[3][0]=queries[3][0].replaceAll("#gusedb.", gusedb + ".");
			rs3.close();
			rs3 = prepareWithDocId(con, queries[3][0], doc.getId()).executeQuery();
			while (rs3.next()) {
				// Outputs join the same entity list as inputs, so an output sharing an id with an
				// input becomes a second Entity with that id.
				Entity entity = new Entity();
				entity.setId(rs3.getString("id"));
				entity.setValue(rs3.getString("name"));
				EntityAttributes EntityAttr = new EntityAttributes();
				EntityAttr.setKey("seq");
				EntityAttr.setValue(rs3.getString("seq"));
				entity.getAttributes().add(EntityAttr);
				EntityAttr = new EntityAttributes();
				EntityAttr.setKey("Description");
				EntityAttr.setValue(rs3.getString("txt"));
				entity.getAttributes().add(EntityAttr);
				EntityAttr = new EntityAttributes();
				EntityAttr.setKey("name");
				EntityAttr.setValue(rs3.getString("name"));
				entity.getAttributes().add(EntityAttr);
				doc.getEntities().add(entity);
				WasGeneratedBy wgb = new WasGeneratedBy();
				wgb.setId("Output");
				wgb.setActivity( getActivity(rs3.getString("id_ajob"), doc));
				wgb.setEntity(entity);
				doc.getRelations().add(wgb);
			}

			queries[4][0]=queries[4][0].replaceAll("#gusedb.", gusedb + ".");
			rs3.close();
			// Pairs output o with input i when i names o's job as prejob and o's seq as preoutput,
			// within this workflow.
			rs3 = prepareWithDocId(con, queries[4][0], doc.getId()).executeQuery();
			while (rs3.next()) {
				// getEntity returns the first match, and inputs were added before outputs, so when
				// an input and an output share an id, the input is taken for either end.
				Entity e1 = getEntity(rs3.getString("o.id"), doc);
				Entity e2 = getEntity(rs3.getString("i.id"), doc);
				// A pair is skipped when either id has no entity in this document.
				if (e1!=null && e2 !=null) {
					AlternateOf alt = new AlternateOf();
					alt.setId("Alt");
					alt.setAlternate1(e1);
					alt.setAlternate2(e2);
					doc.getRelations().add(alt);
				}
			}
			rs2.close();	
			rs3.close();
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
		return doc;
	}
	/**
	 * Binds every #docId# to the same id; entry 4 holds two placeholders, so it gets two
	 * parameters.
	 */
	private static PreparedStatement prepareWithDocId(Connection c, String query, String docId) throws SQLException {
		int params = query.split("#docId#", -1).length - 1;
		PreparedStatement ps = c.prepareStatement(query.replace("#docId#", "?"));
		for (int k = 1; k <= params; k++)
			ps.setString(k, docId);
		return ps;
	}
	/**
	 * Linear scan comparing ids ignoring case; returns null when none matches.
	 */
	private static Activity getActivity(String id, Document doc) {
		for (Activity act : doc.getActivities()) 
			if (act.getId().equalsIgnoreCase(id))
				return act;
		return null;
	}
	private static Entity getEntity(String id, Document doc) {
		for (Entity e : doc.getEntities()) 
			if (e.getId().equalsIgnoreCase(id))
				return e;
		return null;
	}
	private static void printDocument(Document doc) {
		System.out.println("Document: " + doc.getDbId() + " (" + doc.getId() + ")" );
		for (DocumentAttributes docAttr : doc.getAttributes())
			System.out.println("\t" + docAttr.getKey() + ": " + docAttr.getValue());
		System.out.println("\tActivities: " + doc.getActivities().size() + " jobs" );
		for (Activity act : doc.getActivities())
			System.out.println("\t\t" + act.getDbId() + ": " + act.getId());
		System.out.println("\tEntities: " + doc.getEntities().size() + " files" );
		for (Entity ent : doc.getEntities())
			System.out.println("\t\t" + ent.getDbId() + ": " + ent.getId());
		System.out.println("\tRelations: " + doc.getRelations().size() + " links" );
		for (Relation relation : doc.getRelations())
			System.out.println("\t\t" + relation.getId() + ": " + relation.getClass().toString());
	}
}
