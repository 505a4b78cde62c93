/*
 * Reads one executed workflow instance from a MySQL workflow database over JDBC and turns it into
 * a provenance Document, which is persisted through ProvmanPersistence. gUSE2PROV loads connection
 * settings from a classpath properties file, finds the workflow id for the given instance id and
 * gathers the document attributes. createExecutedWF then adds activities (jobs), output and input
 * entities (ports) and finally the relations between them. The SQL text lives in the shared
 * queries table with placeholders. The open connection and the storage, portal, user and name
 * values captured along the way are static fields that later steps read, so the steps must run in
 * this order within one call.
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

/**
  * This class parses all the information of a gUSE concrete instantiated workflow (id_workflow) 
  * via SQL queries to the gUSE database schema.
  * The queries result is also parsed according to the workflow structure described in the simplified java data model (nl.welrirel.sys.provman.methods) 
 **/
abstract class toDB {
	/**
	 * Shared persistence layer: main initialises and shuts it down, and it stores and renders the
	 * finished documents.
	 */
	static ProvmanPersistence pp = new ProvmanPersistence();

	/**
	 * Connection settings, filled by gUSE2PROV from guse2Prov.properties; con stays open across
	 * all helper methods until gUSE2PROV closes it.
	 */
	static String connectionURL = null;
	static Connection con = null;
	static String gusedb = null;
	static String userName = "";
	static String userPassword = "";
	/**
	 * Instance id read by getOutputFileName when it builds file paths; main assigns it, while the
	 * gUSE2PROV parameter of the same name does not.
	 */
	static String wrtid;
	
	// workflow parameters to get file outputs paths....
	static String portalID;
	/**
	 * Captured from query 1 (storage) and query 2 (portal, user, concrete name) and later combined
	 * by getOutputFileName into a download path.
	 */
	static String storageURL;
	static String userID;
	static String concreteName;
	
	/**
	 * Each row holds {SQL text, description}. "#gusedb." is replaced by the schema name; "#docId#"
	 * and "#wrtid#" are replaced by ids or bound as parameters. The methods write each substituted
	 * text back into this array, so the schema name from the first call stays in place for the
	 * rest of the process.
	 */
	static String[][] queries = {
		{"SELECT distinct id_workflow FROM #gusedb.workflow_prop where wrtid='#wrtid#';","STEP 0: get the concrete workflow ID for a concrete workflow instance (wrtid)"},
		{"SELECT * FROM #gusedb.workflow_prop where wrtid='#docId#';","STEP 1: get properties of a workflow instance"},
		{"select workflow.id workflow_id, aworkflow.id aworkflow, workflow.name name, aworkflow.name aname, id_portal, id_user, aworkflow.txt, wtyp from aworkflow,workflow where workflow.id_aworkflow=aworkflow.id and workflow.id=#docId#;","STEP 2: get properties of a concrete workflow (docId) and its belonging graph"},
		{"SELECT id input, id_ajob ajob FROM #gusedb.ainput where id in (select id_ainput from #gusedb.input_prop where id_workflow=#docId#)","STEP 3: get IDs of input ports (and belonging jobs) in the graph belonging to a concrete workflow (docId)"},
		{"SELECT id output,id_ajob ajob FROM #gusedb.aoutput where id in (select id_aoutput from #gusedb.output_prop where id_workflow=#docId#)","STEP 4: get IDs of output ports (and belonging jobs) in the graph belonging to a concrete workflow (docId)"},
		{"select o.id, i.id from #gusedb.ainput i, #gusedb.aoutput o where i.id_ajob in (select id_ajob from #gusedb.job_prop where id_workflow=#docId#) and " +
				" o.id_ajob in (select id_ajob from #gusedb.job_prop where id_workflow=#docId#) and " +
				" i.preoutput=o.seq and i.prejob = (select name from #gusedb.ajob where id=o.id_ajob);",""},
		{"SELECT job_prop.name as prop_name, value as prop_value, id_ajob, ajob.name FROM #gusedb.job_prop, #gusedb.ajob where job_prop.id_ajob=ajob.id and id_workflow=#docId# order by id_ajob","STEP 6: get properties of jobs in a concrete workflow (docID)"},
		{"SELECT id_workflow, id_ainput,(SELECT VALUE FROM #gusedb.input_prop " +
				" WHERE id_workflow=#docId# and name = \"intname\" and id_ainput=T1.id_ainput) AS Name,(SELECT VALUE FROM " +
				"#gusedb.input_prop WHERE id_workflow=#docId# and (name = 'value' or name = 'remote' or name = 'local') and id_ainput=T1.id_ainput limit 1) AS Value FROM #gusedb.input_prop  AS T1 " +
				"where id_workflow=#docId# group by id_ainput","3: retrieving workflow inputs"},
		{"SELECT id_workflow, id_aoutput, (SELECT value FROM #gusedb.output_prop" +
				" WHERE id_workflow=#docId# and (name = 'value' or name = 'remote') and id_aoutput=T1.id_aoutput limit 1) AS Value," +
				"(SELECT distinct VALUE FROM #gusedb.output_prop  WHERE" +
				" id_workflow=#docId# and name = 'intname' and id_aoutput=T1.id_aoutput) AS Name FROM #gusedb.output_prop  AS T1" +
				" where id_workflow=#docId# group by id_aoutput","4: retrieving workflow outputs"},
		{"SELECT * FROM #gusedb.input_prop where id_workflow=#docId#","26: creating input attributes"},
		{"SELECT * FROM #gusedb.output_prop where id_workflow=#docId#","26: creating output attributes"},
	};
	
	
	/**
	 * Runs one conversion and then renders every stored document; init must come before any
	 * persistence call and shutdown after the last one.
	 */
	public static void main(String[] args) throws SQLException {
		pp.init();
		wrtid="628789941789670zentest";
		// The second assignment overrides the first, so only this instance id is converted.
		wrtid="1668550146507420zentest";
		gUSE2PROV(wrtid);
		generateGraphs();
		
		pp.shutdown();
	}
	
	
	/***
	 * default method to print to file the graphs to visualize the provenance documents in the current database
	 */
	static void generateGraphs(){
		// Renders every document held by the persistence layer, not only the one just converted,
		// into the "images" directory as PDF, passing "AER" and null as they stand.
		List<Document> docs = pp.getAll();
		for (Document doc:docs){
			pp.toGraph(doc, "images", "pdf", "AER",null);			
		}
		
	}
	
	/***
	 * This SQL request is parsed to create a ProvMan experiment document and to persist in DB
	 * @param wrtid
	 */
	public static void gUSE2PROV(String wrtid){
		// Needs a readable guse2Prov.properties with gusedb-uri, userName and userPassword. The
		// connection is opened here and shared with all helper methods through the static con
		// field.
		System.out.print("\n\t"+wrtid);
		
		// load properties
		Properties prop = new Properties();	
		ClassLoader loader = Thread.currentThread().getContextClassLoader();	
		InputStream stream = loader.getResourceAsStream("guse2Prov.properties");
		if(stream==null){
			System.out.println("proprieties file for guse2Prov is missing (guse2Prov.properties)");
		}
		try {
			prop.load(stream);
			connectionURL = prop.getProperty("gusedb-uri");
			userName = prop.getProperty("userName");
			userPassword = prop.getProperty("userPassword");
			// The schema name is whatever follows the last "/" of the JDBC URL, without its
			// parameters, so a URL ending in ".../guse?useSSL=false" gives "guse".
			gusedb = connectionURL.replaceFirst("[?].*", "").replaceFirst(".*/", "");
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		
		/**
		 * connect to gUSE mysql database
		 */
		try {
			// Loads the MySQL JDBC driver class before DriverManager is asked for a connection.
			Class.forName("com.mysql.jdbc.Driver");
			con = DriverManager.getConnection(connectionURL,userName,userPassword);
			// A second statement is needed because rs from stmt stays open while query 2 runs;
			// re-executing the statement that owns a JDBC result set would close it.
			Statement stmt2 = con.createStatement();
			Document document; 
			queries[0][0]=queries[0][0].replaceAll("#gusedb.", gusedb+".");
			//query for 0: get the workflow_id (if any)
			System.out.println("\nquery_0: "+queries[0][0].replace("#wrtid#", wrtid));
			// The quoted placeholder, quotes included, becomes a bind parameter, so the instance
			// id is passed as a value and not spliced into the SQL.
			PreparedStatement stmt = con.prepareStatement(queries[0][0].replace("'#wrtid#'", "?"));
			stmt.setString(1, wrtid);
			ResultSet rs = stmt.executeQuery();
			ResultSet rs2 = null;
			
			/***
			 * START SQL QUERY INTEROGATION returning an abstracted workflow (ProvMan standard)
			 */
			if(rs.next()){
				System.out.print("\t"+wrtid+"- workflow id: " + rs.getString("id_workflow")+"("+wrtid+") .");
				document = new Document();
				document.setId(wrtid);
				DocumentAttributes docAttr = new DocumentAttributes();
				docAttr.setKey("concrete-workflow-id");
				docAttr.setValue(rs.getString("id_workflow"));
				document.getAttributes().add(docAttr);
				//1: retreiving ALL (document, return) properties of a concrete workflow
				queries[1][0] = queries[1][0].replaceAll("#gusedb.", gusedb+".");
				System.out.println("\nquery_1: "+queries[1][0].replace("#docId#", document.getId()));
				// Query 1 filters workflow_prop by wrtid, so the bound value is the instance id
				// stored as the document id, not the numeric workflow id.
				PreparedStatement propStmt = con.prepareStatement(queries[1][0].replace("'#docId#'", "?"));
				propStmt.setString(1, document.getId());
				rs2 = propStmt.executeQuery();
				while(rs2.next()){
					docAttr = new DocumentAttributes();
					String name = rs2.getString("name");
					String value = rs2.getString("value");
						// The "storage" property is kept for later path building and is also
						// stored as an ordinary attribute; a "text" property (any case) is stored
						// under the key executed-workflow-note.
						if(name.equals("storage")) storageURL=value;
						if(name.equalsIgnoreCase("text")){ docAttr.setKey("executed-workflow-note"); }
						else docAttr.setKey(name);
						docAttr.setValue(value);
					document.getAttributes().add(docAttr);
				}
				rs2.close();
								
				//2: retreiving ALL (document, abstract-workflow) to retrieve also workflow  information
				queries[2][0] = queries[2][0].replaceAll("#gusedb.", gusedb+".");
				System.out.println("\nquery_2: "+queries[2][0].replaceAll("#docId#", rs.getString("id_workflow")));
				// Query 2 carries no schema placeholder, so its tables resolve in the connection's
				// default schema; the workflow id comes from the still-open row of query 0.
				rs2 = stmt2.executeQuery(queries[2][0].replaceAll("#docId#", rs.getString("id_workflow")));
				if(rs2.next()){
					docAttr = new DocumentAttributes();
					docAttr.setKey("abstract-workflow-id");
					docAttr.setValue(rs2.getString("aworkflow"));
					document.getAttributes().add(docAttr);
					
					docAttr = new DocumentAttributes();
					docAttr.setKey("abstract-workflow-name");
					docAttr.setValue(rs2.getString("aname"));
					document.getAttributes().add(docAttr);
					
					docAttr = new DocumentAttributes();
					docAttr.setKey("abstract-workflow-note");
					docAttr.setValue(rs2.getString("txt"));
					document.getAttributes().add(docAttr);
					
					// Name, portal and user are kept in static fields because getOutputFileName
					// needs them when it builds output file paths.
					concreteName = rs2.getString("name");
					docAttr = new DocumentAttributes();
					docAttr.setKey("concrete-workflow-name");
					docAttr.setValue(concreteName);
					document.getAttributes().add(docAttr);
					
					docAttr = new DocumentAttributes();
					docAttr.setKey("workflow-type");
					docAttr.setValue(rs2.getString("wtyp"));
					document.getAttributes().add(docAttr);
					
					portalID = rs2.getString("id_portal");
					docAttr = new DocumentAttributes();
					docAttr.setKey("portal-id");
					docAttr.setValue(portalID);
					document.getAttributes().add(docAttr);
					
					userID = rs2.getString("id_user");
					docAttr = new DocumentAttributes();
					docAttr.setKey("user-id");
					docAttr.setValue(userID);
					document.getAttributes().add(docAttr);
					
				}
				rs2.close();
				
				// Returns null if any SQL step fails, and a null document is neither stored nor
				// printed.
				document =  createExecutedWF(document, rs.getString("id_workflow"));
				 
				// a workflow that could not be read whole is not persisted
				if (document != null) {
					System.out.println("Done");
					
					pp.toDB(document);
					printDocument(document);
				}
			} // end of workflow SQL query analisys
			
			// Both close calls are skipped when an exception is thrown earlier in the try block.
			rs.close();
			con.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Create the rest of the prov document for a given concrete workflow instance (process provenance)
	 */
	private static Document createExecutedWF(Document doc, String wid) {
		try {
			// get job attributes
			doc=createActivities(doc, wid);
			
			// get output data file names and values if any
			doc=createOutputEntities(doc, wid);
			
			// get input data file names and values if any
			doc=createInputEntities(doc, wid);
			
			// get the used, generated-by and alternate-of links between jobs and files
			doc=createRelationships(doc, wid);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	
		return doc;
	}
	
	/**
	 * Creates Activity and ActivityAttribute elements and fill-out attributes using organized query 6
	 * @param doc
	 * @param wid
	 */
	private static Document createActivities(Document doc, String wid) throws SQLException {
		// Builds one Activity per job. Each starts with "abstract-activity" and "name" attributes,
		// then gets one attribute per property row.
		Statement stmt = con.createStatement();
		// get job attributes
		queries[6][0] = queries[6][0].replaceAll("#gusedb.", gusedb+".");
		System.out.println("\nquery_6: "+queries[6][0].replaceAll("#docId#", wid));
		ResultSet rs2 = stmt.executeQuery(queries[6][0].replaceAll("#docId#", wid));
		
		String ajob = "";
		Activity activity=null;
		ActivityAttributes Attr = null;
		while(rs2.next()){
			// rows are ordered by id_ajob, so a new id starts a new activity
			if(!ajob.equalsIgnoreCase(rs2.getString("id_ajob"))){
				ajob = rs2.getString("id_ajob");
				activity = new Activity(); 
				activity.setId(ajob);
				activity.setValue(rs2.getString("name"));
				doc.getActivities().add(activity);
				Attr = new ActivityAttributes();
				Attr.setKey("abstract-activity");
				Attr.setValue(ajob);
				activity.getAttributes().add(Attr);
				Attr = new ActivityAttributes();
				Attr.setKey("name");
				Attr.setValue(rs2.getString("name"));
				activity.getAttributes().add(Attr);
			}
			Attr = new ActivityAttributes();
			Attr.setKey(rs2.getString("prop_name"));
			Attr.setValue(rs2.getString("prop_value"));
			activity.getAttributes().add(Attr);
			System.out.print(".");
		}
		rs2.close();
		
		return doc; 
	}
	
	/**
	 * Creates Input Entity elements and fill-out all attributes using organized queries 7 and 9
	 * @param doc
	 * @param wid
	 * @throws SQLException 
	 */
	private static Document createInputEntities(Document doc, String wid) throws SQLException {
		Statement stmt = con.createStatement();
		// A second statement keeps rs3 open while query 9 runs once per input port inside the
		// loop.
		Statement stmt2 = con.createStatement();
		// get input data file and name (if any)
		queries[7][0] = queries[7][0].replaceAll("#gusedb.", gusedb+".");
		System.out.println("\nquery_7: "+queries[7][0].replaceAll("#docId#", wid));
		// Query 7 returns one row per input port, with its intname as Name and the first value,
		// remote or local property as Value.
		ResultSet rs3 = stmt.executeQuery(queries[7][0].replaceAll("#docId#", wid));
		
		while(rs3.next()){
			Entity entity = new Entity();
			entity.setId(rs3.getString("id_ainput"));
			entity.setValue(rs3.getString("name"));
			EntityAttributes EntityAttr = new EntityAttributes();
			EntityAttr.setKey("abstract-entity");
			EntityAttr.setValue(rs3.getString("id_ainput"));
			entity.getAttributes().add(EntityAttr);
			// The value attribute is added only when the port has such a property; query 9 below
			// can add the same key again.
			if(rs3.getString("value")!=null){
			EntityAttr = new EntityAttributes();
			EntityAttr.setKey("value");
			EntityAttr.setValue(rs3.getString("value"));
			entity.getAttributes().add(EntityAttr);
			}
			doc.getEntities().add(entity);
			System.out.print(".");
			
			queries[9][0] = queries[9][0].replaceAll("#gusedb.", gusedb+".");
			System.out.println("\nquery_9: "+queries[9][0].replaceAll("#docId#", wid+" and id_ainput="+entity.getId()));
			// Query 9 has a single #docId#, so the port filter is appended there. For workflow 12
			// and port 34 the clause becomes "id_workflow=12 and id_ainput=34".
			ResultSet rs2 = stmt2.executeQuery(queries[9][0].replaceAll("#docId#", wid+" and id_ainput="+entity.getId()));
			while(rs2.next()){
				// Every non-null property row becomes an attribute keyed by its property name, so
				// keys such as intname may appear more than once.
				if(rs2.getString("value")!=null){
					EntityAttr = new EntityAttributes();
					EntityAttr.setKey(rs2.getString("name"));
					EntityAttr.setValue(rs2.getString("value"));
				entity.getAttributes().add(EntityAttr);
				}
			}
			rs2.close();
		}
		return doc; 
	}
	
	/**
	 * Creates Output Entity elements and fill-out all attributes using organized queries 8 and 10
	 * @param doc
	 * @param wid
	 * @throws SQLException 
	 */
	private static Document createOutputEntities(Document doc, String wid) throws SQLException {
		// Mirrors createInputEntities for output ports, but adds no value attribute from query 8.
		// The intname and remote attributes from query 10 feed getOutputFileName.
		Statement stmt = con.createStatement();
		Statement stmt2 = con.createStatement();
		// get output data file and name (if any)
		queries[8][0] = queries[8][0].replaceAll("#gusedb.", gusedb+".");
		System.out.println("\nquery_8: "+queries[8][0].replaceAll("#docId#", wid));
		ResultSet rs3 = stmt.executeQuery(queries[8][0].replaceAll("#docId#", wid));
		
		while(rs3.next()){
			Entity entity = new Entity();
			entity.setId(rs3.getString("id_aoutput"));
			entity.setValue(rs3.getString("name"));
			EntityAttributes EntityAttr = new EntityAttributes();
			EntityAttr.setKey("abstract-entity");
			EntityAttr.setValue(rs3.getString("id_aoutput"));
			entity.getAttributes().add(EntityAttr);
			doc.getEntities().add(entity);
			
			queries[10][0] = queries[10][0].replaceAll("#gusedb.", gusedb+".");
			System.out.println("\nquery_10: "+queries[10][0].replaceAll("#docId#", wid+" and id_aoutput="+entity.getId()));
			// The same appending trick as for inputs: "#docId#" becomes "<wid> and
			// id_aoutput=<port id>".
			ResultSet rs2 = stmt2.executeQuery(queries[10][0].replaceAll("#docId#", wid+" and id_aoutput="+entity.getId()));
			while(rs2.next()){
				if(rs2.getString("value")!=null){
					EntityAttr = new EntityAttributes();
					EntityAttr.setKey(rs2.getString("name"));
					EntityAttr.setValue(rs2.getString("value"));
					entity.getAttributes().add(EntityAttr);
				}
			}
			rs2.close();
		}
		rs3.close();
		return doc; 
	}
	
	/**
	 * Creates relations among Activity and Entity elements using organized queries 3, 4 and 5
	 * @param doc
	 * @param wid
	 * @throws SQLException 
	 */
	private static Document createRelationships(Document doc, String wid) throws SQLException {
		// Adds three kinds of relation. Used links an input port to its job, WasGeneratedBy links
		// an output port to its job, and AlternateOf links an output to the input it feeds. A row
		// whose ends are not found in the document is skipped.
		Statement stmt = con.createStatement();
		
		//3: retrieving inputs links
		queries[3][0] = queries[3][0].replaceAll("#gusedb.", gusedb+".");
		System.out.println("\nquery_3: "+queries[3][0].replaceAll("#docId#", wid));
		ResultSet rs3 = stmt.executeQuery(queries[3][0].replaceAll("#docId#", wid));
		
		while(rs3.next()){
			Used used = new Used(); 
			used.setId("Input");
			used.setActivity(getActivityById(rs3.getString("ajob"), doc));
			used.setEntity(getEntityById(rs3.getString("input"), doc));
			if((used.getActivity()!=null)&&(used.getEntity()!=null)){
				doc.getRelations().add(used);
			}
		}
		rs3.close();
		
		//4: retrieving outputs links
		queries[4][0] = queries[4][0].replaceAll("#gusedb.", gusedb+".");
		System.out.println("\nquery_4: "+queries[4][0].replaceAll("#docId#", wid));
		// Re-executing stmt is done only after rs3 is closed, since a statement serves one open
		// result set at a time.
		rs3 = stmt.executeQuery(queries[4][0].replaceAll("#docId#", wid));
		
		while(rs3.next()){
			Activity generatingActivity = getActivityById(rs3.getString("ajob"), doc);
			Entity generatedEntity = getEntityById(rs3.getString("output"), doc);
			WasGeneratedBy wgb = new WasGeneratedBy();
			wgb.setId("Output");
			wgb.setActivity(generatingActivity);
			wgb.setEntity(generatedEntity);
			if((wgb.getActivity()!=null)&&(wgb.getEntity()!=null) ){
				doc.getRelations().add(wgb);
			}
			else
				continue; // a port whose activity or entity was not loaded gets no filepath attribute either
			// Each generated entity also gets a filepath attribute, built from its job and its own
			// attributes.
			String outPath = getOutputFileName(generatingActivity, generatedEntity);
			EntityAttributes EntityAttr = new EntityAttributes();
			EntityAttr.setKey("filepath");
			EntityAttr.setValue(outPath);
			generatedEntity.getAttributes().add(EntityAttr);
		}
		rs3.close();
		
		//5: retrieving output-to-input alternate links
		queries[5][0] = queries[5][0].replaceAll("#gusedb.", gusedb+".");
		System.out.println("\nquery_5: "+queries[5][0].replaceAll("#docId#", wid));
		// Query 5 pairs an output with an input when the input's prejob names the output's job and
		// its preoutput equals the output's seq, both within this workflow's jobs.
		rs3 = stmt.executeQuery(queries[5][0].replaceAll("#docId#", wid));
		
		while(rs3.next()){
			AlternateOf alt = new AlternateOf();
			alt.setId("Alt");
			alt.setAlternate1(getEntityById(rs3.getString("o.id"), doc));
			alt.setAlternate2(getEntityById(rs3.getString("i.id"), doc));
			if((alt.getAlternate1()!=null)&&(alt.getAlternate2()!=null) ){
				doc.getRelations().add(alt);
			}
		}
		rs3.close();
		
		return doc; 
	}
	
	
	/**
	 * Linear search by case-insensitive id; returns the first match or null, and callers treat
	 * null as "skip this row".
	 */
	private static Activity getActivityById(String id, Document doc){
		for(Activity act: doc.getActivities()){
			if(act.getId().equalsIgnoreCase(id)){
				return act;
			}
		}
		return null;
	}
	/**
	 * Same lookup over entities, which hold both input and output ports in insertion order.
	 */
	private static Entity getEntityById(String id, Document doc){
		for(Entity e: doc.getEntities()){
			if(e.getId().equalsIgnoreCase(id)){
				return e;
			}
		}
		return null;
	}
	
	/**
	 * Prints the document tree (attributes, activities, entities, relations) to standard output
	 * after it has been stored.
	 */
	private static void printDocument(Document doc){
		System.out.println("Document: " +doc.getDbId()+ " ("+doc.getId()+")");
		for(DocumentAttributes docAttr: doc.getAttributes()){
			System.out.println("\t"+docAttr.getKey()+": "+ docAttr.getValue());
		}
		System.out.println("   Activities: " + doc.getActivities().size()+ " jobs");
		for(Activity act: doc.getActivities()){
			System.out.println("\t"+act.getDbId()+": "+ act.getId()+" - "+act.getValue());
			for(ActivityAttributes actAttr: act.getAttributes()){
				System.out.println("\t   "+actAttr.getKey()+": "+ actAttr.getValue());
			}
		}
		System.out.println("   Entities: " + doc.getEntities().size()+ " files");
		for(Entity ent: doc.getEntities()){
			System.out.println("\t"+ent.getDbId()+": "+ ent.getId());
			for(EntityAttributes entAttr: ent.getAttributes()){
				System.out.println("\t   "+entAttr.getKey()+": "+ entAttr.getValue());
			}
		}
		System.out.println("   Relations: " + doc.getRelations().size()+ " links");
		for(Relation relation: doc.getRelations()){
			System.out.println("\t\t"+relation.getId()+": "+ relation.getClass().toString());
		}
	}
	
	/**
	 * Returns the entity's "remote" attribute as soon as one is met in attribute order. Otherwise
	 * it builds a storage download path from the last "intname" seen and the job's first "name"
	 * attribute.
	 */
	private static String getOutputFileName(Activity act, Entity ent){
		String jobName = "";
		String fileName="";
		for(ActivityAttributes actAttr: act.getAttributes()){
			if(actAttr.getKey().equals("name")){
				jobName = actAttr.getValue();
				break;
			}
		}
		for(EntityAttributes entAttr: ent.getAttributes()){
			if(entAttr.getKey().equals("intname"))
				fileName = entAttr.getValue();
			else if (entAttr.getKey().equals("remote")) return entAttr.getValue(); // return this remote link...
		}
		// Slashes in the portal id become underscores. Example: portal "a/b", user u1, workflow
		// wf, job j, file out.txt give
		// "<storage>/getFile?path=a_b/u1/wf/j/outputs/<wrtid>/0/out.txt".
		return storageURL+"/getFile?path="+portalID.replaceAll("/", "_")+
				"/"+userID+"/"+concreteName+"/"+ 
				jobName+"/outputs/"+wrtid+"/0/"+fileName;

	}
}
