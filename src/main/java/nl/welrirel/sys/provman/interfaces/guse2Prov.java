package nl.welrirel.sys.provman.interfaces;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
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

/** Maps gUSE workflow executions to PROV documents. */
public class guse2Prov  {

	static ProvmanPersistence pp = ProvmanPersistence.instance();
	static String connectionURL = null;
	static Connection con=null;
	static String gusedb = null;
	static String userName ="";
	static String userPassword="";
	static String wrtid;
	static String portalID;
	static String storageURL;
	static String userID;
	static String concreteName;
		
	// String[]={code, value}
	static String[][] codes ={
		{"6","Done"},
		{"7","Failed"},
		{"99", "Uknown"}
		};
	
	// String[]={query, comment}
	static String[][] queries =
	{	
		{"SELECT distinct id_workflow FROM #gusedb.workflow_prop where wrtid='#wrtid#';",
		 "STEP 0: get the concrete workflow ID for a concrete workflow instance (wrtid)"},
			
		{"SELECT * FROM #gusedb.workflow_prop where wrtid='#docId#';",
			 "STEP 1: get properties of a workflow instance"},	
		
		{"select workflow.id workflow_id, aworkflow.id aworkflow, workflow.name name, aworkflow.name aname, id_portal, id_user, aworkflow.txt, wtyp from aworkflow,workflow where workflow.id_aworkflow=aworkflow.id and workflow.id=#docId#;",			
		 "STEP 2: get properties of a concrete workflow (docId) and its belonging graph"},
 
		{"SELECT id input, id_ajob ajob FROM #gusedb.ainput where id in (select id_ainput from #gusedb.input_prop where id_workflow=#docId#)",
		 "STEP 3: get IDs of input ports (and belonging jobs) in the graph belonging to a concrete workflow (docId)"},
		 
		{"SELECT id output,id_ajob ajob FROM #gusedb.aoutput where id in (select id_aoutput from #gusedb.output_prop where id_workflow=#docId#)",
		 "STEP 4: get IDs of output ports (and belonging jobs) in the graph belonging to a concrete workflow (docId)"},	// id | id_ajob	 		 

		{"select o.id, i.id from #gusedb.ainput i, #gusedb.aoutput o where i.id_ajob in (select id_ajob from #gusedb.job_prop where id_workflow=#docId#) "+
		 "and  o.id_ajob in (select id_ajob from #gusedb.job_prop where id_workflow=#docId#) "+
		 "and  i.preoutput=o.seq "+
		 "and i.prejob = (select name from #gusedb.ajob where id=o.id_ajob);",
		 ""},

		{"SELECT job_prop.name as prop_name, value as prop_value, id_ajob, ajob.name FROM #gusedb.job_prop, #gusedb.ajob "+
		 "where job_prop.id_ajob=ajob.id and id_workflow=#docId# order by id_ajob",
		 "STEP 6: get properties of jobs in a concrete workflow (docID)"},

		{"SELECT id_workflow, id_ainput,"+
		 "(SELECT VALUE FROM #gusedb.input_prop  WHERE id_workflow=#docId# and name = \"intname\" and id_ainput=T1.id_ainput) AS Name,"+
		 "(SELECT VALUE FROM #gusedb.input_prop WHERE id_workflow=#docId# and (name = 'value' or name = 'remote' or name = 'local') and id_ainput=T1.id_ainput limit 1) AS Value "+
		 "FROM #gusedb.input_prop  AS T1 where id_workflow=#docId# group by id_ainput",
		 "3: retrieving workflow inputs"},

		{"SELECT id_workflow, id_aoutput, "+
		  "(SELECT value FROM #gusedb.output_prop WHERE id_workflow=#docId# and (name = 'value' or name = 'remote') and id_aoutput=T1.id_aoutput limit 1) AS Value,"+
		  "(SELECT distinct VALUE FROM #gusedb.output_prop  WHERE id_workflow=#docId# and name = 'intname' and id_aoutput=T1.id_aoutput) AS Name "+
		 "FROM #gusedb.output_prop  AS T1 where id_workflow=#docId# group by id_aoutput",
		 "4: retrieving workflow outputs"},

		{"SELECT * FROM #gusedb.input_prop where id_workflow=#docId#",
		 "26: creating input attributes"},
		 
		{"SELECT * FROM #gusedb.output_prop where id_workflow=#docId#",
		 "26: creating output attributes"},

		 {"SELECT * FROM #gusedb.job_status where wrtid='#docId#'",
		  "11: retrieves the job statuses"}
		};

	public static void main (String args [])throws SQLException{
		
		pp.init();
		wrtid="628789941789670zentest";
		wrtid="1668550146507420zentest";
		generateGraph(wrtid);
				
		pp.shutdown();
	}
	
	static void generateGraph(String wrtid){
		List<Document> docs = pp.executeQuery("From Document where DocumentID='"+wrtid.replace("'", "''")+"'");
		for (Document document : docs) {
			pp.toGraph(document,"images","png","AER","EW");
			System.out.println(ProvmanPersistence.toXML(document));
		}		
	}
	
	/** Reads an executed gUSE workflow from the gUSE database, maps it to a PROV document
	 * and stores the document in the database.
	 * @param wrtid The gUSE workflow instance ID
	 */
	public static void gUSE2PROV(String wrtid) {
		// the other steps read the instance ID from the static field
		guse2Prov.wrtid = wrtid;
		System.out.print("\n\t"+wrtid);
		Properties prop = new Properties();
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		InputStream stream = loader.getResourceAsStream("guse2Prov.properties");

		if(stream==null) System.out.println("proprieties file for guse2Prov is missing (guse2Prov.properties)");
	
			// If the properties resource is missing, stream is null and load throws a
			// NullPointerException, which is not caught here; the IOException handler only covers
			// read failures.
			try{prop.load(stream);
			connectionURL=prop.getProperty("gusedb-uri");
			userName =prop.getProperty("userName");
			userPassword =prop.getProperty("userPassword");
			// database name is the last part of the connectionURL, before any parameters
			gusedb = connectionURL.replaceFirst("[?].*", "").replaceFirst(".*/", "");
		} catch (IOException ex) {ex.printStackTrace();}

		try{
			Class.forName("com.mysql.jdbc.Driver");//driver name
			con = DriverManager.getConnection(connectionURL,userName,userPassword);

			//step 0: get the concrete workflow ID for a concrete workflow instance (wrtid)
			queries[0][0] = queries[0][0].replaceAll("#gusedb.", gusedb+".");
			// The logged text has the value pasted in for reading only; the statement actually run
			// binds it as a parameter.
			System.out.println("\nquery_"+0+": " + queries[0][0].replace("#wrtid#", wrtid));
			// Only the quoted placeholder is swapped for a bind marker, so the quotes must stay
			// around #wrtid# in the query text or the replace finds nothing.
			PreparedStatement stmt0=con.prepareStatement(queries[0][0].replace("'#wrtid#'", "?"));
			stmt0.setString(1, wrtid);
			ResultSet rs = stmt0.executeQuery();	
		    ResultSet rs2 = null;

			if(rs.next()){
				// create new doc	
  			   System.out.print("\t"+wrtid+"- workflow id: "+rs.getString("id_workflow") 
					   + "("+wrtid+") .");
			   Document document = new Document();
			   document.setId(wrtid);
			   DocumentAttributes docAttr = new DocumentAttributes();			   
			   docAttr.setKey("concrete-workflow-id");
			   docAttr.setValue(rs.getString("id_workflow"));
			   document.getAttributes().add(docAttr);

				// step 1: get properties of a concrete workflow instance
				queries[1][0] = queries[1][0].replaceAll("#gusedb.", gusedb+".");
				System.out.println("\nquery_"+1+": " + queries[1][0].replace("#docId#", document.getId()));
				PreparedStatement stmt1=con.prepareStatement(queries[1][0].replace("'#docId#'", "?"));
				stmt1.setString(1, document.getId());
				rs2 = stmt1.executeQuery();
				
				while(rs2.next()){
					   docAttr = new DocumentAttributes();			   
					    String name = rs2.getString("name");
					    String value = rs2.getString("value");
					    // The storage URL is kept in a static field because getOutputFileName
					    // builds file paths from it later in the same run.
					    if(name.equals("storage"))storageURL=value;
					    if(name.equalsIgnoreCase("text")) docAttr.setKey("executed-workflow-note");
					    else docAttr.setKey(name);
					    // The status code is translated: "6" or "7" becomes "Done" or "Failed".
					    docAttr.setValue(name.equals("status") ? getCodeValue(value) : value);
					    document.getAttributes().add(docAttr);
				}//while there are entries in the row
				rs2.close();

				// step 2: get properties of a workflow
				queries[2][0] = queries[2][0].replaceAll("#gusedb.", gusedb+".");		
				System.out.println("\nquery_"+2+": " + queries[2][0].replaceAll("#docId#", rs.getString("id_workflow")));
				// Step 2 is keyed by the concrete workflow ID from step 0, not by the instance ID
				// used in step 1.
				rs2 = prepare(queries[2][0].replace("#docId#", "?"), rs.getString("id_workflow")).executeQuery();	
				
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

					   // concreteName, portalID and userID are static and feed getOutputFileName;
					   // if step 2 returns no row they keep values from an earlier call or stay
					   // null.
					   concreteName = rs2.getString("name");
					   docAttr = new DocumentAttributes();			   
					   docAttr.setKey("concrete-workflow-name");
					   docAttr.setValue(concreteName);
					   document.getAttributes().add(docAttr);

					   docAttr = new DocumentAttributes();			   
					   docAttr.setKey("workflow-type");
					   docAttr.setValue(rs2.getString("wtyp"));
					   document.getAttributes().add(docAttr);

						// portal
					   portalID = rs2.getString("id_portal");
					   docAttr = new DocumentAttributes();			   
					   docAttr.setKey("portal-id");
					   docAttr.setValue(portalID);
					   document.getAttributes().add(docAttr);					   
					   // user
					   userID = rs2.getString("id_user");	
					   docAttr = new DocumentAttributes();			   
					   docAttr.setKey("user-id");
					   docAttr.setValue(userID);
					   document.getAttributes().add(docAttr);	

				}
				rs2.close();

				// The step 0 result set is still open here and read again, so it must not be
				// closed before this point.
				document =createExecutedWF(document, rs.getString("id_workflow"));
				// a workflow that could not be read whole is not stored
				if(document!=null){
					System.out.println("Done");
					//store the document in the DB
					pp.toDB(document);
					printDocument(document);
				}

			}		
			else System.out.println("no such a workflow '"+wrtid+"' in the "+gusedb+"database");
			
			rs.close();
			con.close();//close the connection
		}catch(Exception e){ e.printStackTrace(); }	
	}// end of gUSE2PROV

	// create a gUSE-concrete workflow as a PROV document
	private static Document createExecutedWF(Document doc , String wid){
		try {
			// create activities
			doc =createActivities(doc,wid);
			// add job status (6 - Done, 7 - Failed) and computation resource to the activities
			doc =createJobStatus(doc,wrtid);			
			// create output entities
			doc =createOutputEntities(doc,wid);
			// create input entities
			doc =createInputEntities(doc,wid);
			// create relations: used, wasGeneratedBy and alternateOf
			doc =createRelationships(doc,wid);
			
		} catch (SQLException e) {e.printStackTrace(); return null;}	
		return doc;
	}
	
	//create activities according to the PROV DM
	private static Document createActivities(Document doc, String wid)throws SQLException{
		ResultSet rs2;
		// concrete jobs
		queries[6][0] = queries[6][0].replaceAll("#gusedb.", gusedb+".");		
		System.out.println("\nquery_"+6+": " + queries[6][0].replaceAll("#docId#", wid));
		rs2 = prepare(queries[6][0].replace("#docId#", "?"), wid).executeQuery();
		String ajob="";	
		Activity activity =null;
		ActivityAttributes Attr=null;
		while(rs2.next()){
			// if it is new job, create a new activity
			if(!ajob.equalsIgnoreCase(rs2.getString("id_ajob"))){
				ajob=rs2.getString("id_ajob");
			    activity = new Activity();
				activity.setId(ajob);
				activity.setValue(rs2.getString("name"));
				doc.getActivities().add(activity);				
				// abstract job ID
				Attr = new ActivityAttributes();
				Attr.setKey("abstract-activity");
				Attr.setValue(ajob);
				activity.getAttributes().add(Attr);
				// job name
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
		}//end of 6 while there are entries in the row	
		rs2.close();
		
		return doc;
	}
	
	private static Document createInputEntities(Document doc , String wid)throws SQLException{
		ResultSet rs3, rs2;
		// for each input port
		queries[7][0] = queries[7][0].replaceAll("#gusedb.", gusedb+".");		
		System.out.println("\nquery_"+7+": " + queries[7][0].replaceAll("#docId#", wid));
		// The same workflow ID is bound three times because query 7 uses it in two subqueries and
		// the outer WHERE.
		rs3 = prepare(queries[7][0].replace("#docId#", "?"), wid, wid, wid).executeQuery();	// id | id_ainput

		while(rs3.next()){
			// inputs are simple entities
			Entity entity = new Entity();
			entity.setId(rs3.getString("id_ainput"));
			entity.setValue(rs3.getString("name"));

			// attribute: abstract entity of the concrete one
			EntityAttributes EntityAttr = new EntityAttributes();
			EntityAttr.setKey("abstract-entity");
			EntityAttr.setValue(rs3.getString("id_ainput"));
			entity.getAttributes().add(EntityAttr);
			// sometimes there is a value
			if(rs3.getString("value")!=null){
				EntityAttr = new EntityAttributes();
				EntityAttr.setKey("value");
				EntityAttr.setValue(rs3.getString("value"));
				entity.getAttributes().add(EntityAttr);
			}
			doc.getEntities().add(entity);
			System.out.print(".");
			// add input attributes to the created entity
			queries[9][0] = queries[9][0].replaceAll("#gusedb.", gusedb+".");		
			System.out.println("\nquery_"+9+": " + queries[9][0].replaceAll("#docId#", wid+" and id_ainput="+entity.getId()));
			// The extra condition is spliced into the bind placeholder, so the statement takes two
			// parameters: workflow ID then input ID.
			rs2 = prepare(queries[9][0].replace("#docId#", "? and id_ainput=?"), wid, entity.getId()).executeQuery();		
			while(rs2.next()){
				if(rs2.getString("value")!=null){
					EntityAttr = new EntityAttributes();
					EntityAttr.setKey(rs2.getString("name"));
					EntityAttr.setValue(rs2.getString("value"));
					entity.getAttributes().add(EntityAttr);
				}
			}rs2.close();
		}//end of 7 while there are entries in the row		
		return doc;
	}
			
	private static Document createOutputEntities(Document doc , String wid)throws SQLException{
		ResultSet rs3, rs2;

		queries[8][0] = queries[8][0].replaceAll("#gusedb.", gusedb+".");		
		System.out.println("\nquery_"+8+": " + queries[8][0].replaceAll("#docId#", wid));
		rs3 = prepare(queries[8][0].replace("#docId#", "?"), wid, wid, wid).executeQuery();	// id | id_aoutput

		while(rs3.next()){
			Entity entity = new Entity();
			entity.setId(rs3.getString("id_aoutput"));
			entity.setValue(rs3.getString("name"));
			
			EntityAttributes EntityAttr = new EntityAttributes();
			EntityAttr.setKey("abstract-entity");
			EntityAttr.setValue(rs3.getString("id_aoutput"));
			entity.getAttributes().add(EntityAttr);			
			doc.getEntities().add(entity);

			// add output attributes to the created entity
			queries[10][0] = queries[10][0].replaceAll("#gusedb.", gusedb+".");		
			System.out.println("\nquery_"+10+": " + queries[10][0].replaceAll("#docId#", wid+" and id_aoutput="+entity.getId()));
			rs2 = prepare(queries[10][0].replace("#docId#", "? and id_aoutput=?"), wid, entity.getId()).executeQuery();		
			while(rs2.next()){
				if(rs2.getString("value")!=null){
					EntityAttr = new EntityAttributes();
					EntityAttr.setKey(rs2.getString("name"));
					EntityAttr.setValue(rs2.getString("value"));
					entity.getAttributes().add(EntityAttr);
				}				
			}//while there are entries in the row
			rs2.close();
		}//end of 8 while there are entries in the row	
		rs3.close();
		return doc;
	}
		
	private static Document createJobStatus(Document doc ,String wid)throws SQLException{
		ResultSet rs3;
		//it is not workflow status, but job
		queries[11][0] = queries[11][0].replaceAll("#gusedb.", gusedb+".");		
		System.out.println("\nquery_"+11+": " + queries[11][0].replace("#docId#", wid));
		PreparedStatement stmt=con.prepareStatement(queries[11][0].replace("'#docId#'", "?"));
		stmt.setString(1, wid);
		rs3 = stmt.executeQuery();
		
		ActivityAttributes Attr=null;
		while(rs3.next()){
			// Statuses for jobs with no matching activity are dropped; job IDs are matched
			// case-insensitively.
			Activity activity = getActivityById(rs3.getString("id_ajob"),doc);
			if(activity!=null){
				// set status
				Attr = new ActivityAttributes();
				Attr.setKey("status");
				Attr.setValue(getCodeValue(rs3.getString("status")));
				activity.getAttributes().add(Attr);
				// set resource
				Attr = new ActivityAttributes();
				Attr.setKey("resource");
				Attr.setValue(rs3.getString("resource"));
				activity.getAttributes().add(Attr);
				//---------- set the status to the activity/job
				activity.setStatus(getCodeValue(rs3.getString("status")));
			}
		}//end of 11 while there are entries in the row	
		rs3.close();

		return doc;
	}

	
	private static Document createRelationships(Document doc, String wid)throws SQLException{
		ResultSet rs3;
		queries[3][0] = queries[3][0].replaceAll("#gusedb.", gusedb+".");		
		System.out.println("\nquery_"+3+": " + queries[3][0].replaceAll("#docId#", wid));
		rs3 = prepare(queries[3][0].replace("#docId#", "?"), wid).executeQuery();	//input | ajob
		
		while(rs3.next()){
			//Used using ajob and ain
			Used used = new Used();
			used.setId("Input");
			used.setActivity(getActivityById(rs3.getString("ajob"),doc));
			used.setEntity(getEntityById(rs3.getString("input"),doc));	
			// A Used relation is added only when both ends were found; its ID is the fixed text
			// "Input" for every such relation.
			if(used.getActivity()!=null && used.getEntity()!=null)doc.getRelations().add(used);
		}//end of 3 while there are entries in the row	
		rs3.close();

		//WasGeneratedBy using aoutput
		queries[4][0] = queries[4][0].replaceAll("#gusedb.", gusedb+".");		
		System.out.println("\nquery_"+4+": " + queries[4][0].replaceAll("#docId#", wid));
		rs3 = prepare(queries[4][0].replace("#docId#", "?"), wid).executeQuery();	//output | ajob
		
		while(rs3.next()){
			Activity generatingActivity = getActivityById(rs3.getString("ajob"),doc);
			Entity generatedEntity =getEntityById(rs3.getString("output"),doc);
			
			WasGeneratedBy wgb = new WasGeneratedBy();
			wgb.setId("Output");
			wgb.setActivity(generatingActivity);
			wgb.setEntity(generatedEntity);
			if(wgb.getActivity()!=null && wgb.getEntity()!=null)doc.getRelations().add(wgb);
			else continue; // a port whose job or entity is not in the document gets no file path
			
// complete the information about the data/resource: storage, port, user, portal ... 
			String outPath = getOutputFileName(generatingActivity, generatedEntity);//concrete output: getFile URL
			EntityAttributes EntityAttr = new EntityAttributes();
			EntityAttr.setKey("filepath");
			EntityAttr.setValue(outPath);
			generatedEntity.getAttributes().add(EntityAttr);
		}//end of 4 while there are entries in the row		
		rs3.close();
		
		//AlternateOf between connected output and input ports
		queries[5][0] = queries[5][0].replaceAll("#gusedb.", gusedb+".");		
		System.out.println("\nquery_"+5+": " + queries[5][0].replaceAll("#docId#", wid));
		// Query 5 needs the workflow ID twice, once for the input side and once for the output
		// side.
		rs3 = prepare(queries[5][0].replace("#docId#", "?"), wid, wid).executeQuery();	//o.id | i.id
		
		while(rs3.next()){
			AlternateOf alt = new AlternateOf();
			alt.setId("Alt");
			// The columns are looked up by their qualified names "o.id" and "i.id"; whether the
			// driver accepts this depends on how it labels the columns.
			alt.setAlternate1(getEntityById(rs3.getString("o.id"),doc));
			alt.setAlternate2(getEntityById(rs3.getString("i.id"),doc));	
			if(alt.getAlternate1()!=null && alt.getAlternate2()!=null)doc.getRelations().add(alt);
		}//end of 5 while there are entries in the row
		rs3.close();
		
		return doc;
	}
	
	// prepares a query on the gUSE connection and binds the values in order
	private static PreparedStatement prepare(String query, String... values) throws SQLException{
		PreparedStatement ps = con.prepareStatement(query);
		// JDBC parameter indexes start at 1, so values[0] binds to the first marker.
		for(int i=0;i<values.length;i++) ps.setString(i+1, values[i]);
		return ps;
	}

	// helper methods getActivityById(), getEntityById()
	private static Activity getActivityById(String id, Document doc){
		for(Activity act: doc.getActivities()){
			if(act.getId().equalsIgnoreCase(id))return act;
		}
		return null;		
	}	
	// helper methods getActivityById(), getEntityById()
	private static Entity getEntityById(String id, Document doc){
		for(Entity e: doc.getEntities()){
			if(e.getId().equalsIgnoreCase(id))return e;
		}
		return null;		
	}
	
	//helper method for printing the document while debugging
	private static void printDocument(Document doc){
		System.out.println("Document: "+doc.getDbId()+" ("+doc.getId()+")");
			for(DocumentAttributes docAttr: doc.getAttributes()){
				System.out.println("\t"+docAttr.getKey()+": "+docAttr.getValue());
			}
		
		System.out.println("   Activities: "+doc.getActivities().size()+" jobs");
		for(Activity act: doc.getActivities()){
			System.out.println("\t"+act.getDbId()+": "+act.getId()+" - "+act.getValue());
				for(ActivityAttributes actAttr: act.getAttributes()){
					System.out.println("\t   "+actAttr.getKey()+": "+actAttr.getValue());
				}
		}
		
		System.out.println("   Entities: "+doc.getEntities().size()+" files");
			for(Entity ent: doc.getEntities()){
				System.out.println("\t"+ent.getDbId()+": "+ent.getId());
					for(EntityAttributes entAttr: ent.getAttributes()){
						System.out.println("\t   "+entAttr.getKey()+": "+entAttr.getValue());
				} 
			}
		System.out.println("   Relations: "+doc.getRelations().size()+" links");
		for(Relation relation: doc.getRelations()){
			System.out.println("\t\t"+relation.getId()+": "+relation.getClass().toString());		
		}
	}	
	
// provide output filename and URL
	private static String getOutputFileName(Activity act, Entity ent){
		// construct storageURL/getFile?path=portalID/userID/wfName/Taskname/outputs/WF-id/0/intName
		String jobName="";
		for(ActivityAttributes actAttr: act.getAttributes()){
			if(actAttr.getKey().equals("name")){
				jobName= actAttr.getValue();
				break;
			}
		}
		String fileName="";
		for(EntityAttributes entAttr: ent.getAttributes()){
			if(entAttr.getKey().equals("intname")){
				fileName= entAttr.getValue();
			}else if(entAttr.getKey().equals("remote")){
				fileName= entAttr.getValue();
				return fileName;
			}			
		}

		
		// Slashes in the portal ID are turned into underscores so it stays one path segment.
		return storageURL+"/getFile?path="+portalID.replaceAll("/", "_")+"/"+userID+
				"/"+concreteName+"/"+jobName+"/outputs/"+wrtid+"/0/"+fileName;				
	}
	
    // translate the code shortcuts for the name-value attributes
    private static String getCodeValue(String Id){
    	for(int i=0;i<codes.length;i++)
    		if(codes[i][0].equalsIgnoreCase(Id))return codes[i][1];
    	return Id;
    }

}
