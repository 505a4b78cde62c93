/*
 * Builds a provenance document for one executed workflow instance from a relational workflow
 * database, then hands it to ProvmanPersistence to store and draw. gUSE2PROV reads connection
 * settings from a classpath properties file, opens the shared static connection and collects
 * document-level attributes. createExecutedWF then adds activities for jobs, entities for input
 * and output ports, and finally Used, WasGeneratedBy and AlternateOf relations that may link only
 * objects already in the document. All SQL comes from the static queries table, whose placeholders
 * are filled on each call. main calls pp.init before any conversion and pp.shutdown after drawing.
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
import java.util.Iterator;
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

abstract class guse2Prov1 {
    
    /**
     * One persistence instance shared by main, generateGraphs and gUSE2PROV, so documents stored
     * by the conversion are the ones later read back for drawing.
     */
    static ProvmanPersistence pp=new ProvmanPersistence();
    static String connectionURL = null;
    /**
     * Opened in gUSE2PROV and used by every create method, so those methods can run only between
     * the connect and the close in gUSE2PROV.
     */
    static Connection con = null;
    /**
     * Database name taken from the connection URL; it replaces the #gusedb. prefix so that tables
     * are schema-qualified.
     */
    static String gusedb=null;
    static String userName = "";
    static String userPassword = "";
    /**
     * Read by getOutputFileName when building a storage path. gUSE2PROV's parameter of the same
     * name shadows this field and does not assign it.
     */
    static String wrtid;
    
     /**
      * Each row holds the SQL text and a progress label. Placeholders are #gusedb. for the schema,
      * and #wrtid# or #docId# for the instance or workflow id. The first use of a row overwrites
      * its SQL with the schema filled in, so later uses find no #gusedb. left to replace.
      */
     static String[][] queries =	{																					
	     	//0
     		{	"SELECT distinct id_workflow " +
     			"FROM #gusedb.workflow_prop " +
     			"where wrtid='#wrtid#';",	
     			
     			"STEP 0: get the concrete workflow ID for a concrete workflow instance (wrtid)"},


     		//1
     		{	"SELECT * " +
     			"FROM #gusedb.workflow_prop " +
     			"where wrtid='#docId#';",     			

     			"STEP 1: get properties of a workflow instance"},
     			
     		//2
     		{	"select workflow.id workflow_id, aworkflow.id aworkflow, workflow.name name, aworkflow.name aname, id_portal, id_user, aworkflow.txt, wtyp " +
     			"from aworkflow,workflow " +
     			"where workflow.id_aworkflow=aworkflow.id " +
     			"and workflow.id=#docId#;",     			

     			"STEP 2: get properties of a concrete workflow (docId) and its belonging graph"},
 				
     		//3
 			{ 	"SELECT id input, id_ajob ajob " +
 				"FROM #gusedb.ainput " +
 				"where id in (select id_ainput from #gusedb.input_prop where id_workflow=#docId#)",     			
 				"STEP 3: get IDs of input ports (and belonging jobs) in the graph belonging to a concrete workflow (docId)"},
 			
 			//4
 			{ 	"SELECT id output,id_ajob ajob " +
 				"FROM #gusedb.aoutput " +
 				"where id in (select id_aoutput from #gusedb.output_prop where id_workflow=#docId#)",     
 				"STEP 4: get IDs of output ports (and belonging jobs) in the graph belonging to a concrete workflow (docId)"},
 			
 			//5
 			{ 	"select o.id, i.id " +
 				"from #gusedb.ainput i, #gusedb.aoutput o " +
 				"where i.id_ajob in (select id_ajob from #gusedb.job_prop where id_workflow=#docId#) " +
 				"and  o.id_ajob in (select id_ajob from #gusedb.job_prop where id_workflow=#docId#) " +
 				"and  i.preoutput=o.seq and i.prejob = (select name from #gusedb.ajob where id=o.id_ajob);",    
 				""},
 		

 			//6
 			{	"SELECT job_prop.name as prop_name, value as prop_value, id_ajob, ajob.name " +
 				"FROM #gusedb.job_prop, #gusedb.ajob " +
 				"where job_prop.id_ajob=ajob.id " +
 				"and id_workflow=#docId# " +
 				"order by id_ajob",     			
 				"STEP 6: get properties of jobs in a concrete workflow (docID)"},

 			//7
     		{	"SELECT id_workflow, id_ainput,(SELECT VALUE FROM #gusedb.input_prop  WHERE id_workflow=#docId# and name = "+'"'+"intname"+'"'+" and id_ainput=T1.id_ainput) AS Name,"+
     			"(SELECT VALUE FROM #gusedb.input_prop WHERE id_workflow=#docId# and (name = 'value' or name = 'remote' or name = 'local') and id_ainput=T1.id_ainput limit 1) AS Value "+
     			"FROM #gusedb.input_prop  AS T1 where id_workflow=#docId# group by id_ainput",
     			"3: retrieving workflow inputs"
     		},

     		//8
			{	"SELECT id_workflow, id_aoutput, " +
				"(SELECT value FROM #gusedb.output_prop WHERE id_workflow=#docId# and (name = 'value' or name = 'remote') and id_aoutput=T1.id_aoutput limit 1) AS Value," +
				"(SELECT distinct VALUE FROM #gusedb.output_prop  WHERE id_workflow=#docId# and name = 'intname' and id_aoutput=T1.id_aoutput) AS Name " +
				"FROM #gusedb.output_prop  AS T1 where id_workflow=#docId# group by id_aoutput",
				"4: retrieving workflow outputs"
			},
     										
     		//9
     		{	"SELECT * FROM #gusedb.input_prop where id_workflow=#docId#",
     			"26: creating input attributes"
     		},
			
			//10
			{	"SELECT * FROM #gusedb.output_prop where id_workflow=#docId#",
	  			"26: creating output attributes"
			}					
     };
     
     public static void main(String[] args) throws SQLException {
		
    	 	pp.init();

    		wrtid = "628789941789670zentest"; // for testing in GUSE
    		wrtid = "363631593392420zentest"; // for testing in GUSE

    		// Converts and stores a single instance. The graph step that follows draws every
    		// document the persistence layer holds, not only this one.
    		gUSE2PROV(wrtid);
   		
        
			generateGraphs();			

			pp.shutdown();
			
    }
	
	 static void generateGraphs() {
		
			String format = "png";			
			String imageDir = "images";					
			String parts = "EA";
			String style = "EW";
		
			// Each document returned by the persistence layer is drawn in the "EW" style, with the
			// attributes of its entities and activities ("EA").
			List<Document> docs = pp.getAll();
			
			for (Document document : docs) {
				pp.toGraph(document, imageDir, format, parts, style);
			}			
	}

	/**
	 * Returns nothing and catches every exception itself, so a failed lookup or connection shows
	 * only as a printed stack trace and no stored document.
	 */
	public static void gUSE2PROV(String wrtid) 
	{
		System.out.print("\n\t"+wrtid);				
		
		Document document=null;

		//READ PROPERTIES FILE AND SET VARIABLES
		Properties prop = new Properties();
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		InputStream stream = loader.getResourceAsStream("guse2Prov.properties");  	        
		
		if (stream == null) 
			System.out.println("proprieties file for guse2Prov is missing (guse2Prov.properties)");

		try {
			prop.load(stream);
			connectionURL=prop.getProperty("gusedb-uri");
			userName=prop.getProperty("userName");
			userPassword=prop.getProperty("userPassword");
			gusedb=connectionURL.replaceFirst("[?].*", "").replaceFirst(".*/", "");
			
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		
		//CONNECT TO gUSE DATABASE
		try  
		{  						
			// Loads the MySQL JDBC driver class so that DriverManager can serve the mysql URL.
			Class.forName("com.mysql.jdbc.Driver");
			con=DriverManager.getConnection(connectionURL,userName,userPassword);  			
			// Kept separate from stmt0 because rs stays open while the step-2 query runs;
			// re-executing the same Statement would close rs.
			Statement stmt2 = con.createStatement();

								
			//0-GET CONCRETE WORKFLOW ID (wid) USING CONCRETE WORKFLOW INSTANCE IDENTIFICATION (wrtid)
			queries[0][0] = queries[0][0].replaceAll("#gusedb.", gusedb+".");
			System.out.println("\nquery_0: "+queries[0][0].replace("#wrtid#", wrtid));
			// wrtid is bound as a parameter instead of being spliced into the SQL text
			PreparedStatement stmt0 = con.prepareStatement(queries[0][0].replace("'#wrtid#'", "?"));
			stmt0.setString(1, wrtid);
			ResultSet rs = stmt0.executeQuery();			
			ResultSet rs2 = null;			

			// Only the first workflow id found is used. If no row matches, no document is built
			// and the method goes straight to closing.
			if (rs.next()) {
				System.out.print("\t"+wrtid+"- workflow id: "+rs.getString("id_workflow")+"("+wrtid+") .");			
				
				document = new Document();						
				document.setId(wrtid);													
										
				DocumentAttributes docAttr = new DocumentAttributes();
				docAttr.setKey("concrete-workflow-id");
				docAttr.setValue(rs.getString("id_workflow"));
				// The concrete workflow id is recorded first; it is also the key passed to steps 2
				// onwards.
				document.getAttributes().add(docAttr);
			
				//1-PUT DOCUMENT ATTRIBUTES FOR THE WORKFLOW INSTANCE (wrtid)	

				queries[1][0] = queries[1][0].replaceAll("#gusedb.", gusedb+".");
				System.out.println("\nquery_1: "+queries[1][0].replace("#docId#", document.getId()));										
				// Query 1 matches on the instance id again (wrtid), not on the workflow id.
				PreparedStatement stmt1 = con.prepareStatement(queries[1][0].replace("'#docId#'", "?"));
				stmt1.setString(1, document.getId());
				rs2 = stmt1.executeQuery();
				while (rs2.next()) 
				{											
					docAttr = new DocumentAttributes();
					// Renames the property text to executed-workflow-note. For example, a row
					// (text, rerun) becomes executed-workflow-note=rerun, while any other name is
					// kept as the key.
					if (rs2.getString("name").equalsIgnoreCase("text"))
					{
						docAttr.setKey("executed-workflow-note");
					}
					else
					{
						docAttr.setKey(rs2.getString("name"));							
					}
			
					docAttr.setValue(rs2.getString("value"));
					document.getAttributes().add(docAttr);						
			
				}
				rs2.close();
							
				//2-PUT DOCUMENT ATTRIBUTES FOR ABSTRACT WORKFLOW OF CONCRETE WORKFLOW (wid)	

				queries[2][0] = queries[2][0].replaceAll("#gusedb.", gusedb+".");
				System.out.println("\nquery_2: "+queries[2][0].replaceAll("#docId#",rs.getString("id_workflow")));										
				// Query 2 has no #gusedb. prefix, so its tables resolve against the database
				// selected by the connection URL.
				rs2 = stmt2.executeQuery(queries[2][0].replaceAll("#docId#", rs.getString("id_workflow")));

				// At most one row is expected; if the join finds none, the seven abstract-workflow
				// and owner attributes are simply absent.
				if (rs2.next()) 
				{					
						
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
						
					docAttr = new DocumentAttributes();						
					docAttr.setKey("concrete-workflow-name");
					docAttr.setValue(rs2.getString("name"));						
					document.getAttributes().add(docAttr);
								
					docAttr = new DocumentAttributes();						
					docAttr.setKey("workflow-type");
					docAttr.setValue(rs2.getString("wtyp"));						
					document.getAttributes().add(docAttr);
						
					docAttr = new DocumentAttributes();					
					docAttr.setKey("portal-id");
					docAttr.setValue(rs2.getString("id_portal"));						
					document.getAttributes().add(docAttr);
								
					docAttr = new DocumentAttributes();						
					docAttr.setKey("user-id");
					docAttr.setValue(rs2.getString("id_user"));
					document.getAttributes().add(docAttr);
				}
				rs2.close();

				//STEP TO CREATE THE EXECUTED WORKFLOW DOCUMENT
				document = createExecutedWF(document, rs.getString("id_workflow"));				
				
				//DONE, unless the workflow could not be read whole: then nothing is stored
				if (document != null)
				{
					System.out.println("Done");
					
					// The document is stored before printing. printDocument shows the database ids
					// (getDbId) that the store is expected to have assigned.
					pp.toDB(document);				
					printDocument(document);								
					System.out.println(ProvmanPersistence.toDot_EW(document, ""));				
				}
			}							
		
			rs.close();
			con.close();
		
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	//
	//METHODS FOR CREATING AN END-TO-END WORKFLOW EXECUTION DOCUMENT
	//
	private static Document createExecutedWF(Document doc, String wid)
	{
		try 
		{
			// The order matters: relationships are resolved by looking up activities and entities
			// already in the document, so they must be created last.
			doc = createActivities(doc, wid);
			doc = createInputEntities(doc, wid);
			doc = createOutputEntities(doc, wid);
			doc = createRelationships(doc, wid);
		}
		catch (SQLException e) 
		{
			e.printStackTrace();					
			// Any SQLException in the four steps discards the whole document instead of returning
			// it half-filled.
			return null;
		}
		
		return doc;						
	}
	
	private static Document createActivities(Document doc, String wid) throws SQLException	
	{
		ResultSet rs2;
		String ajob = "";
		Activity activity = null;
		ActivityAttributes Attr = null;																			
		
		Statement stmt = con.createStatement();						
		
		//6-GET INFORMATION ABOUT JOBS IN CONCRETE WORKFLOW (wid)
		queries[6][0] = queries[6][0].replaceAll("#gusedb.", gusedb+".");
		System.out.println("\nquery_6: "+queries[6][0].replaceAll("#docId#",wid));										
		// Query 6 orders rows by id_ajob, so all properties of one job arrive together and a
		// change of id marks the start of the next job.
		rs2 = stmt.executeQuery(queries[6][0].replaceAll("#docId#",wid));
					
		while (rs2.next()) 
		{								
				// Example: rows (5,binary), (5,jobtype), (7,binary) create activity 5 with two
				// property attributes, then activity 7. Starting ajob as an empty string makes the
				// first row always open a new activity.
				if(!ajob.equalsIgnoreCase(rs2.getString("id_ajob")))
				{
					ajob = rs2.getString("id_ajob");
					
					//CREATE A NEW ACTIVITY						
					activity = new Activity();
					activity.setId(ajob);	
					doc.getActivities().add(activity);
								
					// CREATE AND ADD ATTRIBUTE TO THE CURRENT ACTIVITY
					Attr = new ActivityAttributes();					
					Attr.setKey("abstract-activity");
					Attr.setValue(ajob);
					// Each activity starts with two fixed attributes, its own id as
					// abstract-activity and the job name, before its property rows are added.
					activity.getAttributes().add(Attr);
								
					Attr = new ActivityAttributes();
					Attr.setKey("name");
					Attr.setValue(rs2.getString("name"));							
					activity.getAttributes().add(Attr);
				}
				
				// The binary property's value becomes the activity's own value, and it is also
				// kept as an ordinary attribute below.
				if (rs2.getString("prop_name").equalsIgnoreCase("binary"))										
					activity.setValue(rs2.getString("prop_value"));

				// CREATE AND ADD ATTRIBUTE TO THE CURRENT ACTIVITY
				Attr = new ActivityAttributes();					
				Attr.setKey(rs2.getString("prop_name"));
				Attr.setValue(rs2.getString("prop_value"));							
				activity.getAttributes().add(Attr);							
				System.out.print(".");												
		  }
		 rs2.close();
		 
		 return doc;	
	}
		
			
	private static Document createInputEntities(Document doc, String wid) throws SQLException
	{
		Entity entity;
		ResultSet rs2;

		Statement stmt = con.createStatement();
		// A second statement is needed because rs3 from stmt is still being iterated while query 9
		// runs for each input.
		Statement stmt2 = con.createStatement();
		EntityAttributes EntityAttr;
			
		//7-GETTING INPUT ATTRIBUTES IN CONCRETE WORKFLOW (wid)
		queries[7][0] = queries[7][0].replaceAll("#gusedb.", gusedb+".");
		System.out.println("\nquery_7: "+queries[7][0].replaceAll("#docId#",wid));										
		// Query 7 yields one row per input port. Name is the intname property, and Value is one of
		// its value, remote or local properties (limit 1), which may be null.
		ResultSet rs3 = stmt.executeQuery(queries[7][0].replaceAll("#docId#",wid));
		
		while (rs3.next())
		{
			 	entity = new Entity();
				entity.setId(rs3.getString("id_ainput"));
				// JDBC column labels are matched without regard to case, so name and value find
				// the query's Name and Value aliases.
				entity.setValue(rs3.getString("name"));
				 	
				EntityAttr = new EntityAttributes();
				EntityAttr.setKey("abstract-entity");
				EntityAttr.setValue(rs3.getString("id_ainput"));
				entity.getAttributes().add(EntityAttr);
				
				// A null Value adds no value attribute; the entity keeps only its id, name and
				// abstract-entity attribute.
				if (rs3.getString("value")!=null)
				{
					EntityAttr = new EntityAttributes();
					EntityAttr.setKey("value");
					EntityAttr.setValue(rs3.getString("value"));
					entity.getAttributes().add(EntityAttr);
				}
				 	
				doc.getEntities().add(entity);
				 	
				System.out.print(".");
		
				//9-GET INFORMATION ABOUT INPUT ENTITIES OF A CONCRETE WORKFLOW (wid)	
				queries[9][0] = queries[9][0].replaceAll("#gusedb.", gusedb+".");
			    System.out.println("\nquery_9: "+queries[9][0].replaceAll("#docId#",wid+" and id_ainput="+entity.getId()));										
			    // The id filter is appended through the #docId# placeholder. For wid 12 and input
			    // 40 the clause becomes where id_workflow=12 and id_ainput=40, returning every
			    // stored property of that one input.
			    rs2 = stmt2.executeQuery(queries[9][0].replaceAll("#docId#",wid+" and id_ainput="+entity.getId()));
			
			    while (rs2.next())
			    {		 				
			    	// Properties whose value is null are skipped. The rest are added under their
			    	// own names, so intname and value may appear again here next to the attributes
			    	// set above.
			    	if (rs2.getString("value")!=null)
			    	{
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
		

	private static Document createOutputEntities(Document doc, String wid) throws SQLException
	{
		Entity entity;
		ResultSet rs2;
	
		Statement stmt = con.createStatement();
		// As with inputs, query 10 runs on its own statement while rs3 is still open on stmt.
		Statement stmt2 = con.createStatement();
		EntityAttributes EntityAttr;
		
		//8-GET INFORMATION ABOUT OUTPUT ENTITIES OF A CONCRETE WORKFLOW (wid)
		queries[8][0] = queries[8][0].replaceAll("#gusedb.", gusedb+".");
		System.out.println("\nquery_8: "+queries[8][0].replaceAll("#docId#",wid));										
		// Query 8 yields one row per output port, with a Value taken from the value or remote
		// property and a Name taken from intname.
		ResultSet rs3 = stmt.executeQuery(queries[8][0].replaceAll("#docId#",wid));

		
		while (rs3.next())
		{
			entity = new Entity();						
			entity.setId(rs3.getString("id_aoutput"));
			entity.setValue(rs3.getString("name"));
			 		
			EntityAttr = new EntityAttributes();
			EntityAttr.setKey("abstract-entity");
			EntityAttr.setValue(rs3.getString("id_aoutput"));
			entity.getAttributes().add(EntityAttr);					 		 		
			     	
			doc.getEntities().add(entity);
			        
			getActivityById(rs3.getString("id_aoutput"),doc);
			        
			//10-GET INFORMATION ABOUT ATTRIBUTES OF OUTPUT ENTITIES OF A CONCRETE WORKFLOW (wid)	
			queries[10][0] = queries[10][0].replaceAll("#gusedb.", gusedb+".");
			System.out.println("\nquery_10: "+queries[10][0].replaceAll("#docId#",wid+" and id_aoutput="+entity.getId()));
			// Appends id_aoutput=<id> to the workflow filter, in the same way as query 9 does for
			// inputs.
			rs2 = stmt2.executeQuery(queries[10][0].replaceAll("#docId#",wid+" and id_aoutput="+entity.getId()));					         
	        while (rs2.next())
	        {		 				
	        	if (rs2.getString("value")!=null)
	        	{
	        		EntityAttr = new EntityAttributes();
	        		EntityAttr.setKey(rs2.getString("name"));
	        		EntityAttr.setValue(rs2.getString("value"));
	        		entity.getAttributes().add(EntityAttr);								
	        	}	        	
	        }
	        rs2.close();	   		 
		         		 
	        String outPath=null;
	        
	        EntityAttr = new EntityAttributes();
	        EntityAttr.setKey("filepath");
	        EntityAttr.setValue(outPath);
	        entity.getAttributes().add(EntityAttr);
        }
    	rs3.close();	     	      	
    
    	return doc;
	}
	
	private static Document createRelationships(Document doc, String wid) throws SQLException 
	{
		//CREATE RELATIONSHIPS AND ADDING THEM TO THE DOCUMENT
		Used used;
		AlternateOf alt;
		WasGeneratedBy wgb;
		
		Statement stmt = con.createStatement();
		
		//3-GET IDs OF INPUT PORTS (AND JOBS) IN THE GRAPH BELONGING TO A CONCRETE WORKFLOW (wid)	
		queries[3][0] = queries[3][0].replaceAll("#gusedb.", gusedb+".");
		System.out.println("\nquery_3: "+queries[3][0].replaceAll("#docId#",wid));										
		// Query 3 pairs each input port used in this workflow with the abstract job that owns it.
		ResultSet rs3 = stmt.executeQuery(queries[3][0].replaceAll("#docId#",wid));
			
		while (rs3.next()) 
		{	
			used = new Used();
			used.setId("Input");
			used.setActivity(getActivityById(rs3.getString("ajob"), doc));
			used.setEntity(getEntityById(rs3.getString("input"), doc));
			
			// A pair is added only when both the job and the port were loaded in the earlier
			// steps; ports or jobs with no stored properties give a null lookup and are skipped.
			if (used.getActivity()!=null && used.getEntity()!=null)
				doc.getRelations().add(used);	
		}
		rs3.close();
				
		//4-GET IDs OF OUTPUT PORTS (AND JOBS) IN THE GRAPH BELONGING TO A CONCRETE WORKFLOW (wid)	
		queries[4][0] = queries[4][0].replaceAll("#gusedb.", gusedb+".");
		System.out.println("\nquery_4: "+queries[4][0].replaceAll("#docId#",wid));										
		// Reusing stmt is fine here because the previous result set has already been closed.
		rs3 = stmt.executeQuery(queries[4][0].replaceAll("#docId#",wid));			
		
		while (rs3.next()) 
		{	
			wgb = new WasGeneratedBy();
			wgb.setId("Output");
			wgb.setActivity(getActivityById(rs3.getString("ajob"), doc));
			wgb.setEntity(getEntityById(rs3.getString("output"), doc));
			
			if (wgb.getActivity()!=null && wgb.getEntity()!=null)
				doc.getRelations().add(wgb);					
		}
		rs3.close();
		
		//5-GET IDs OF ALTERNATIVE PAIRS OF OUTPUT-INPUT PORTS
		queries[5][0] = queries[5][0].replaceAll("#gusedb.", gusedb+".");
		System.out.println("\nquery_5: "+queries[5][0].replaceAll("#docId#",wid));										
		// Query 5 links an output port to an input port of the same workflow whose prejob is the
		// output's job name and whose preoutput equals the output's seq, meaning the input is fed
		// by that output.
		rs3 = stmt.executeQuery(queries[5][0].replaceAll("#docId#",wid));			
		
		while (rs3.next()) 
		{	
			alt = new AlternateOf();
			alt.setId("Alt");
			// The output entity is alternate 1 and the input entity is alternate 2.
			alt.setAlternate1(getEntityById(rs3.getString("o.id"), doc));
			alt.setAlternate2(getEntityById(rs3.getString("i.id"), doc));				
			
			if (alt.getAlternate1()!=null && alt.getAlternate2()!=null)
				doc.getRelations().add(alt);
		}
		rs3.close();
				
		return doc;
	}
						
	/**
	 * Linear, case-insensitive scan that returns the first activity with a matching id, or null
	 * when none matches.
	 */
	private static Activity getActivityById(String id, Document doc)
	{
		for (Activity act : doc.getActivities()) 
		{
			if (act.getId().equalsIgnoreCase(id))				
				return act;			
		}			
		return null;
	}
			
	/**
	 * Same lookup as getActivityById, over entities. Because input and output entities share one
	 * list, an input and an output with the same id resolve to whichever was added first.
	 */
	private static Entity getEntityById(String id, Document doc)
	{
		for (Entity e : doc.getEntities()) 
			{
				if (e.getId().equalsIgnoreCase(id))				
					return e;			
			}			
		return null;
	}
	
	/**
	 * Console dump of the stored document. Relations are listed by their fixed ids (Input, Output,
	 * Alt) and their class.
	 */
	private static void printDocument(Document doc)
	{
		System.out.println("Document: "+doc.getDbId()+" ("+doc.getId()+")");
		for (DocumentAttributes docAttr : doc.getAttributes())
		{
			System.out.println("\t"+docAttr.getKey()+": "+docAttr.getValue());
		}
			
		System.out.println("   Activities: "+doc.getActivities().size() + " jobs");
		for (Activity act : doc.getActivities())
		{				
			System.out.println("\t"+act.getDbId()+": "+act.getId()+" - "+act.getValue());				
			for (ActivityAttributes actAttr : act.getAttributes())
				System.out.println("\t   " +actAttr.getKey()+": "+actAttr.getValue());									
		}
			
		System.out.println("   Entities: "+doc.getEntities().size() + " files");
		for (Entity ent : doc.getEntities())
		{				
			System.out.println("\t"+ent.getDbId()+": "+ent.getId());				
			for (EntityAttributes entAttr : ent.getAttributes())
				System.out.println("\t   " +entAttr.getKey()+": "+entAttr.getValue());									
		}
			
		System.out.println("   Relations: "+doc.getRelations().size() + " links");
		for (Relation relation : doc.getRelations())
		{				
			System.out.println("\t\t" +relation.getId()+": "+relation.getClass().toString());									
		}
	}
	
	/**
	 * Composes a storage path such as storage/a_b/7/wf1/job1/outputs/<wrtid>/0/out.txt from
	 * portal-id a/b, user-id 7, concrete workflow name wf1, job name job1 and the entity's intname
	 * out.txt. Any attribute that is absent stays an empty segment.
	 */
	private static String getOutputFileName (Document doc, Activity act, Entity ent) 
	{
		
		String portalID="", userID="", concreteName="", jobName="", fileName="";
		Iterator<DocumentAttributes> itr = doc.getAttributes().iterator();
		Iterator<ActivityAttributes> ite = act.getAttributes().iterator();
		Iterator<EntityAttributes> itent = ent.getAttributes().iterator();

			// No break here, so if a document key repeats, the last matching value wins.
			while (itr.hasNext())
			{	
				DocumentAttributes docAttr = itr.next();
				if (docAttr.getKey().equals("portal-id"))
				{
					portalID=docAttr.getValue();
				}
				else
				{
					if (docAttr.getKey().equals("user-id"))
					{
						userID = docAttr.getValue();
					}
					else
					{
						if (docAttr.getKey().equals("concrete-workflow-name"))
						{
							concreteName = docAttr.getValue();
						}
					}
				}									
			}
			
			while (ite.hasNext())
			{
				ActivityAttributes actAttr = ite.next();										
				// Only the first name attribute is used; createActivities adds that attribute
				// before any property rows.
				if (actAttr.getKey().equals("name"))
				{
					jobName = actAttr.getValue();
					break;
				}				
			}
			
			while (itent.hasNext()) 
			{
				EntityAttributes entAttr = itent.next();		
				if (entAttr.getKey().equals("intname"))
				{
					fileName = entAttr.getValue();
					break;
				}				
			}								
				
		// Slashes in the portal id become underscores so that it fills a single path segment. The
		// instance segment uses the static wrtid field.
		return ("storage/"+portalID.replaceAll("/","_")+"/"+
				userID+"/"+
				concreteName+"/"+
				jobName+"/outputs/"+
				wrtid+"/0/"+
				fileName);	
}
}
