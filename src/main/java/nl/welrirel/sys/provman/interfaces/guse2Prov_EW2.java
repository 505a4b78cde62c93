/*
 * Reads workflow records from a MySQL workflow database over JDBC and turns each one into an
 * in-memory provenance Document, then prints it. The Document holds activities for jobs, entities
 * for inputs and outputs, and Used/WasGeneratedBy relations. main builds an optional id-range
 * condition and passes it to createAbstractGraphs. That method loads connection settings from a
 * classpath properties file into static fields, opens the shared connection con, and runs the
 * workflow query. Each workflow row becomes a Document that createAbstractGraph fills by running
 * the other templates in queries. Activity and entity values hold database ids as lookup keys
 * until the last steps of createAbstractGraph, so every relation must be built before those values
 * are reset.
 */
package nl.welrirel.sys.provman.interfaces;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;

import nl.welrirel.sys.provman.methods.Activity;
import nl.welrirel.sys.provman.methods.ActivityAttributes;
import nl.welrirel.sys.provman.methods.Document;
import nl.welrirel.sys.provman.methods.DocumentAttributes;
import nl.welrirel.sys.provman.methods.Entity;
import nl.welrirel.sys.provman.methods.EntityAttributes;
import nl.welrirel.sys.provman.methods.Relation;
import nl.welrirel.sys.provman.methods.Used;
import nl.welrirel.sys.provman.methods.WasGeneratedBy;

/**
 * This class generates OPM-based graphs from GUSE workflows.
 * The input and output values are attached to the entities as attributes.
 */

abstract class guse2Prov_EW2 {

	/**
	 * JDBC URL read from the gusedb-uri property; the text after its last slash becomes gusedb,
	 * the schema prefix put into the queries.
	 */
	static String connectionURL = null;
	static String connectionURL2 = null;
	/**
	 * Opened in createAbstractGraphs and used by createAbstractGraph, which creates its statements
	 * on it, so it must stay open until the workflow loop has finished.
	 */
	static Connection con = null;
	static Connection con2 = null;
	static String gusedb = null;
	static String provmandb = null;

	/**
	 * Overwritten from the userName and userPassword properties before the connection is opened.
	 */
	static String userName = "";
	static String userPassword = "";

	/**
	 * Each row holds an SQL template at [0] and a progress label at [1]. A template's #gusedb. is
	 * replaced with the schema name on first use and the result is stored back, so later calls
	 * find nothing to replace. #docId# and #condition# are substituted into a fresh copy on every
	 * call. replaceAll reads its pattern as a regex, so the dot matches any character.
	 */
	static String queries[][] = {
        //---- [0] all workflows
		{"select * from #gusedb.workflow where #condition#1=1","1: retrieving abstract workflows"},
			//--- [1] all jobs
		{"select * from #gusedb.job_prop where name='binary' and id_workflow=#docId#", "1: retrieving workflow jobs"},
			//--- [2] all inputs
		{"SELECT id_workflow, id_ainput,(SELECT VALUE FROM #gusedb.input_prop  WHERE id_workflow=#docId# and name = \"intname\" and id_ainput=T1.id_ainput) AS Name,(SELECT VALUE FROM #gusedb.input_prop WHERE id_workflow=#docId# and (name = 'value' or name = 'remote' or name = 'local') and id_ainput=T1.id_ainput limit 1) AS Value FROM #gusedb.input_prop  AS T1 where id_workflow=#docId# group by id_ainput","3: retrieving workflow inputs"},
			//--- [3] all outputs
		{"SELECT id_workflow, id_aoutput, (SELECT value FROM #gusedb.output_prop WHERE id_workflow=#docId# and (name = 'value' or name = 'remote') and id_aoutput=T1.id_aoutput limit 1) AS Value,(SELECT distinct VALUE FROM #gusedb.output_prop  WHERE id_workflow=#docId# and name = 'intname' and id_aoutput=T1.id_aoutput) AS Name FROM #gusedb.output_prop  AS T1 where id_workflow=#docId# group by id_aoutput","4: retrieving workflow outputs"},
		//--- [4] output/input links (Used relations)
		{"select o.id, i.id from #gusedb.ainput i, #gusedb.aoutput o where i.id_ajob in (select id from #gusedb.ajob where id_aworkflow=#docId#) and  o.id_ajob in (select id from #gusedb.ajob where id_aworkflow=#docId#) and  i.preoutput=o.seq and i.prejob = (select name from #gusedb.ajob where id=o.id_ajob)","11: Used relations"},

		//--- [5] all Inputs
		{"SELECT id input, id_ajob ajob FROM #gusedb.ainput where id in (select id_ainput from #gusedb.input_prop where id_workflow=#docId#)","2: creating document"},
		//--- [6] all outputs
		{"SELECT id output,id_ajob ajob FROM #gusedb.aoutput where id in (select id_aoutput from #gusedb.output_prop where id_workflow=#docId#)","2: creating document"},
		//--- [7] all in&outs
		{"select i.id_ajob, (select k.id from #gusedb.aoutput k, #gusedb.ajob l where k.id_ajob=l.id and l.id_aworkflow=j.id_aworkflow and l.name=i.prejob and k.seq=i.preoutput) Input from #gusedb.ainput i, #gusedb.ajob j where i.id_ajob=j.id and length(prejob)>0 and id_aworkflow=(select id_aworkflow from #gusedb.workflow where id=#docId#)","19: Used relations"},


		//--- [8] retrieve additional attributes
		{"SELECT Distinct name, value FROM #gusedb.workflow_prop where id_workflow=#docId# and (name='status' or name like 'storage%') and length(value)>0","22: document attributes 2"},

		//--- [9] retrieve job additional attributes
		{"SELECT name, value, id_ajob FROM #gusedb.job_prop where id_workflow=#docId#","26: creating activity attributes"}
	};
	/**
	 * This is the starting capacity of the per-workflow row buffers in createAbstractGraph.
	 */
	static int count = 100;
	/**
	 * Printed for a wrong argument.
	 */
	static String usage = "wrong argument!...\nUsage: guse2Prov_AW from to \n\tfrom: number \n\tto: number\nOR\n guse2Prov_AW All";

	public static void main(String[] args) throws SQLException {
		String condition = "";
		// With no arguments or one, every workflow is processed; with more than two, or bounds
		// that are not numbers, only the usage text is printed.
		if (args.length > 2) {// with no arguments all workflows will be processed
			System.out.println(usage);
			return;
		}
		
		if (args.length == 2) { //with 2 arguments: range of workflow ids
			// Both bounds are parsed as numbers before they go into the SQL text. With one
			// argument or none, condition stays empty.
			try {
				// Arguments 5 and 10 give "id>=5 and id<=10 and ", which query 0 turns into "where
				// id>=5 and id<=10 and 1=1"; an empty condition leaves "where 1=1".
				condition = "id>="+Long.parseLong(args[0].trim())+" and id<="+Long.parseLong(args[1].trim())+" and ";
			} catch (NumberFormatException e) {
				System.out.println(usage);
				return;
			}
		}
		
		createAbstractGraphs(condition);
		generateGraphs();
		
	}

	static void generateGraphs(){
	}

	/**
	 * Method to extract workflows data and create OPM graphs of them..
	 */
	static void createAbstractGraphs(String condition) {
		/*
		 * Read resource based properties
		 */
        Properties prop = new Properties();  
        // The properties file is looked up at the classpath root through the context class loader.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();           
        InputStream stream = loader.getResourceAsStream("guse2Prov.properties");  
        if(stream == null){
        	System.out.println("proprieties file for guse2Prov is missing (guse2Prov.properties)");
        }
        try {
			prop.load(stream);
			connectionURL =  prop.getProperty("gusedb-uri");
			userName = prop.getProperty("userName");
			userPassword = prop.getProperty("userPassword");
			// A URI ending in /guse yields the schema name guse; the same rule gives provmandb
			// below.
			gusedb = connectionURL.substring( connectionURL.lastIndexOf("/")+1,connectionURL.length());
			connectionURL2 =  prop.getProperty("Provdb-uri");
			provmandb = connectionURL2.substring( connectionURL2.lastIndexOf("/")+1,connectionURL2.length());
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		/*
		 * build Document - first part
		 */
		ResultSet rs = null;
		Statement stmt = null;

		try {

			//register the driver
			Class.forName("com.mysql.jdbc.Driver");

			//connect to the database - GUSE
			con = DriverManager.getConnection(connectionURL,userName,userPassword);
			stmt = con.createStatement();      

			// The stored template keeps the schema prefix, while the range condition is applied to
			// a copy, so the template stays reusable.
			queries[0][0] = queries[0][0].replaceAll("#gusedb.", gusedb+".");
			queries[0][0] = queries[0][0].replaceAll("#provmandb.", provmandb+".");
			
			//insert the id range condition
			String query = queries[0][0].replaceAll("#condition#",condition);

			System.out.println(query);
			rs = stmt.executeQuery(query);
			int j = 0;
			// Upper bound on workflow rows read; the break at the end of the loop body stops it
			// sooner.
			int max = 500;
			// The single & evaluates both sides, so rs.next() advances the cursor even once j has
			// reached max.
			while(rs.next() & j<max){
				System.out.print("\t"+j++ + "- workflow id: "+rs.getString("id")+"("+rs.getString("name")+") .");

				// The Document id is the workflow id; its three initial attributes come from the
				// columns id_aworkflow, name and txt, under the keys as written.
				Document document = new Document();
				document.setId(rs.getString("id"));
				DocumentAttributes docAttr = new DocumentAttributes();
				docAttr.setKey("absract-workflow");
				docAttr.setValue(rs.getString("id_aworkflow"));
				document.getAttributes().add(docAttr);
				docAttr = new DocumentAttributes();
				docAttr.setKey("name");
				docAttr.setValue(rs.getString("name"));
				document.getAttributes().add(docAttr);
				docAttr = new DocumentAttributes();
				docAttr.setKey("date");
				docAttr.setValue(rs.getString("txt"));
				document.getAttributes().add(docAttr);
				
				// createAbstractGraph runs its queries on con, so this call must come before
				// con.close().
				document = createAbstractGraph(document);
				System.out.println("Done");
				printDocument(document);
				
				if(j>1)break; //only the first two workflows are processed
			}
			con.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Method to build graph from the documents of workflow
	 *
	 * @param doc	Document
	 */
	@SuppressWarnings("CallToThreadDumpStack")
	static Document createAbstractGraph(Document doc)
	{
		try {
			// Under JDBC, running a new query on a Statement closes that Statement's open
			// ResultSet, so each rs2 result is read to the end before the next query on stmt2; rs3
			// runs on its own statement.
			Statement stmt2 = con.createStatement();
			Statement stmt3 = con.createStatement();
			// Shared index into values for both the input and output entity loops, so values lines
			// up with the order in which entities are added.
			int k=0;
			// values, jobInputs, jobOutputs and jobInOuts start with count (100) rows each and
			// grow when a workflow has more.
			String[] values = new String[count];
			
			
			//GENERATE AJOBS INPUTS
			queries[5][0] = queries[5][0].replaceAll("#gusedb.", gusedb+".");
			System.out.println(queries[5][0].replaceAll("#docId#", doc.getId()));
			ResultSet rs2 = stmt2.executeQuery(queries[5][0].replaceAll("#docId#", doc.getId()));
			// Rows are [ainput id, ajob id]; rows past the last filled one stay null, and getAjob
			// skips them.
			String[][] jobInputs = new String[count][2];
			int i = 0;
			while(rs2.next()) {
				if(i==jobInputs.length) jobInputs=grow(jobInputs);
				jobInputs[i][0] = rs2.getString("input");
				jobInputs[i][1] = rs2.getString("ajob");
				i++;
			}
			rs2.close(); 
			
			//GENERATE AJOBS OUTPUTS
			queries[6][0] = queries[6][0].replaceAll("#gusedb.", gusedb+".");
			System.out.println(queries[6][0].replaceAll("#docId#", doc.getId()));
			rs2 = stmt2.executeQuery(queries[6][0].replaceAll("#docId#", doc.getId()));
			String[][] jobOutputs = new String[count][2];
			i = 0;
			while(rs2.next()) {
				if(i==jobOutputs.length) jobOutputs=grow(jobOutputs);
				jobOutputs[i][0] = rs2.getString("output");
				jobOutputs[i][1] = rs2.getString("ajob");
				i++;
			}
			rs2.close(); 
			
			//GENERATE AJOBS INPUTS&OUTPUTS after creating all other GUse elements
			queries[7][0] = queries[7][0].replaceAll("#gusedb.", gusedb+".");
			System.out.println(queries[7][0].replaceAll("#docId#", doc.getId()));
			rs2 = stmt2.executeQuery(queries[7][0].replaceAll("#docId#", doc.getId()));
			// Rows are [id of the predecessor job's output, or null when none matches; id of the
			// consuming ajob].
			String[][] jobInOuts = new String[count][2];
			i = 0;
			while(rs2.next()) {
				if(i==jobInOuts.length) jobInOuts=grow(jobInOuts);
				jobInOuts[i][0] = rs2.getString("Input");
				jobInOuts[i][1] = rs2.getString("id_ajob");
				i++;
			}
			rs2.close(); 
			
			//GENERATE document additional attributes
			queries[8][0] = queries[8][0].replaceAll("#gusedb.", gusedb+".");
			System.out.println(queries[8][0].replaceAll("#docId#", doc.getId()));
			rs2 = stmt2.executeQuery(queries[8][0].replaceAll("#docId#", doc.getId()));
			// Workflow properties named status or starting with storage that have non-empty values
			// become document attributes; Distinct drops repeated name/value pairs.
			while(rs2.next()) {
				DocumentAttributes docAttr = new DocumentAttributes();
				docAttr.setKey(rs2.getString("name"));
				docAttr.setValue(rs2.getString("value"));
				doc.getAttributes().add(docAttr);
			}
			rs2.close(); 
			
			//GENERATE AJOBS
			queries[1][0] = queries[1][0].replaceAll("#gusedb.", gusedb+".");
			System.out.println(queries[1][0].replaceAll("#docId#", doc.getId()));
			rs2 = stmt2.executeQuery(queries[1][0].replaceAll("#docId#", doc.getId()));
			while(rs2.next()) {
				Activity activity = new Activity(); 
				
				// The activity id is the job's binary value, and its value temporarily holds
				// id_ajob as the key for getActivityByValue.
				activity.setId(rs2.getString("value")); //activity name
				activity.setValue(rs2.getString("id_ajob"));
				
				ActivityAttributes Attr = new ActivityAttributes(); Attr.setKey("abstract-activity"); Attr.setValue(rs2.getString("id_ajob")); activity.getAttributes().add(Attr);
				
				doc.getActivities().add(activity);
				System.out.print(".");				
			}

			//geenerate Entities (inputs)
			queries[2][0] = queries[2][0].replaceAll("#gusedb.", gusedb+".");
			System.out.println(queries[2][0].replaceAll("#docId#", doc.getId()));
			ResultSet rs3 = stmt3.executeQuery(queries[2][0].replaceAll("#docId#", doc.getId()));
			// Input rows whose Value is null are skipped.
			while(rs3.next()) {
				// A skipped row gets neither an entity nor a values slot, so values still lines up
				// with the entity list.
				if(rs3.getString("value")==null) continue;
				Entity entity = new Entity(); 

				entity.setId(rs3.getString("name")); //Inputname
				// The entity value temporarily holds id_ainput; the loop after the relations
				// replaces it with values[i].
				entity.setValue(rs3.getString("id_ainput"));

				EntityAttributes EntityAttr = new EntityAttributes(); EntityAttr.setKey("abstract-entity"); EntityAttr.setValue(rs3.getString("id_ainput")); entity.getAttributes().add(EntityAttr);
				if (rs3.getString("value")!=null) {
					EntityAttr = new EntityAttributes(); EntityAttr.setKey("value"); EntityAttr.setValue(rs3.getString("value")); entity.getAttributes().add(EntityAttr);
				}
				
				doc.getEntities().add(entity);
				// Doubles the buffer when full, for example from 100 to 200 slots once k reaches
				// 100.
				if(k==values.length) values=Arrays.copyOf(values, 2*k);
				values[k++]=rs3.getString("value");

				//add the relation
					Used used = new Used();
					used.setId("Input");
					// getAjob maps the input id to its job id, and getActivityByValue finds the
					// activity holding that id; a miss in either step leaves the activity null,
					// and the check below drops the relation.
					used.setActivity(getActivityByValue(getAjob(rs3.getString("id_ainput"), jobInputs), doc)); //activity of the job this input belongs to
					used.setEntity(entity);

					if((used.getActivity()!=null) && (used.getEntity()!=null)){
						doc.getRelations().add(used);
					}
					System.out.print(".");
				
			}

			//GEENRATE Entities (outputs)
			queries[3][0] = queries[3][0].replaceAll("#gusedb.", gusedb+".");
			System.out.println(queries[3][0].replaceAll("#docId#", doc.getId()));
			rs3 = stmt3.executeQuery(queries[3][0].replaceAll("#docId#", doc.getId()));
			while(rs3.next()) {
				Entity entity = new Entity();


				entity.setId(rs3.getString("name")); //Outputname
				entity.setValue(rs3.getString("id_aoutput"));

				EntityAttributes EntityAttr = new EntityAttributes(); EntityAttr.setKey("abstract-entity"); EntityAttr.setValue(rs3.getString("id_aoutput")); entity.getAttributes().add(EntityAttr);
				if (rs3.getString("value")!=null) {
					EntityAttr = new EntityAttributes(); EntityAttr.setKey("value"); EntityAttr.setValue(rs3.getString("value")); entity.getAttributes().add(EntityAttr);
				}
				
				doc.getEntities().add(entity);

				if(k==values.length) values=Arrays.copyOf(values, 2*k);
				// Unlike inputs, outputs are kept even with a null value, so each output entity
				// still takes one slot here.
				values[k++]=rs3.getString("value");
				
				//add the relation
				WasGeneratedBy wgb = new WasGeneratedBy();
				wgb.setId("Output");
				// Same two-step lookup as for inputs, but through jobOutputs, linking the output
				// to the job that produced it.
				wgb.setActivity(getActivityByValue(getAjob(rs3.getString("id_aoutput"), jobOutputs), doc)); 
				wgb.setEntity(entity); 

				//ADD RELATION
				if((wgb.getActivity()!=null) && (wgb.getEntity()!=null)){
					doc.getRelations().add(wgb);
				}
				System.out.print(".");
				
			}
			
			//we create additional Used relation after the creation of all other elements
			for(int s=0; s<jobInOuts.length; s++){
				if(jobInOuts[s][0]!=null){
					Used used = new Used();
					used.setId("Input");
					used.setActivity(getActivityByValue(jobInOuts[s][1], doc)); //get activity based on activity.value
					// Entity values still hold the id_ainput/id_aoutput keys at this point, so the
					// predecessor's output id finds the output entity it refers to.
					used.setEntity(getEntityByValue(jobInOuts[s][0], doc));
					if((used.getActivity()!=null) && (used.getEntity()!=null)){
						doc.getRelations().add(used);
					}					
				}
			}
			
			rs2.close(); 
			
			queries[9][0] = queries[9][0].replaceAll("#gusedb.", gusedb+".");
			System.out.println(queries[9][0].replaceAll("#docId#", doc.getId()));
			// Loads every job property of the workflow as a candidate activity attribute, keyed by
			// id_ajob.
			rs2 = stmt2.executeQuery(queries[9][0].replaceAll("#docId#", doc.getId()));
			while(rs2.next()) {
				ActivityAttributes Attr = new ActivityAttributes(); Attr.setKey(rs2.getString("name")); Attr.setValue(rs2.getString("value"));
				Activity activity = getActivityByValue(rs2.getString("id_ajob"), doc); //get activity based on activity.value				
				// Skips attributes whose value is null or the literal text "null", and rows whose
				// job has no activity.
				if(activity!=null && Attr.getValue()!=null && !Attr.getValue().equalsIgnoreCase("null")){ //add the attribute to the relative activity
					activity.getAttributes().add(Attr);
				}
			}
			
			//unset the activity values that were only used for the lookups
			for (Activity act : doc.getActivities()){
				// This must come after every getActivityByValue call, because that lookup calls
				// getValue().equalsIgnoreCase on each activity.
				act.setValue(null);
			}
			i=0;
			
			//replace the entity lookup ids with their stored values, in creation order
			for (Entity e : doc.getEntities()){
				// This relies on getEntities iterating in insertion order, so values[i] is the
				// value read for the i-th entity created; the id key is replaced by that input or
				// output value.
				e.setValue(values[i++]);
			}
			
			rs2.close(); 
			rs3.close(); 

		} catch (SQLException e) {
			e.printStackTrace();
		}
		return doc;		
	}


	/**
	 * The rows with as many empty rows again.
	 */
	private static String[][] grow(String[][] rows) {
		// Twice the row count, for example 100 rows become 200, with fresh two-element rows in the
		// new half.
		String[][] more = new String[rows.length*2][2];
		// Copies references to the existing row arrays, not their contents, into the first half.
		System.arraycopy(rows, 0, more, 0, rows.length);
		return more;
	}

	private static Activity getActivity(String id, Document doc) {
		for (Activity act : doc.getActivities()){
			if (act.getId().equalsIgnoreCase(id)) return act;
		}
		return null;
	}

	/**
	 * Case-insensitive match on the id_ajob key stored in the activity value; returns the first
	 * match, or null if there is none.
	 */
	private static Activity getActivityByValue(String value, Document doc) {
		for (Activity act : doc.getActivities()){
			if (act.getValue().equalsIgnoreCase(value)) return act;
		}
		return null;
	}
	
	/**
	 * Returns the job id paired with the given input or output id, matched case-insensitively, or
	 * null if no filled row matches.
	 */
	private static String getAjob(String id_input, String[][] jobInputs) {
		for (int i = 0; i<jobInputs.length;i++){
			if((jobInputs[i][0]!=null) && (jobInputs[i][0].equalsIgnoreCase(id_input))) return jobInputs[i][1];
		}
		return null;
	}

	private static Entity getEntity(String id, Document doc) {
		for (Entity e : doc.getEntities()){
			if (e.getId().equalsIgnoreCase(id)) return e;
		}
		return null;
	}

	/**
	 * Entities whose value is null are passed over; the first case-insensitive match wins.
	 */
	private static Entity getEntityByValue(String value, Document doc) {
		for (Entity e : doc.getEntities()){
			if ((e.getValue()!=null) && (e.getValue().equalsIgnoreCase(value))) return e;
		}
		return null;
	}

	/**
	 * Prints the document attributes, then each activity, entity and relation, with a count before
	 * each group.
	 */
	private static void printDocument(Document doc) {
		System.out.println("Document: "+doc.getDbId()+" ("+doc.getId()+")");
		for (DocumentAttributes docAttr : doc.getAttributes()) {
			System.out.println("\t"+docAttr.getKey()+": "+docAttr.getValue());
		}

		System.out.println("\tActivities: "+doc.getActivities().size()+" jobs");
		for (Activity act : doc.getActivities()) {
			System.out.println("\t\t"+act.getDbId()+": "+act.getId());     
		}

		System.out.println("\tEntities: "+doc.getEntities().size()+" files");
		for (Entity ent : doc.getEntities()) {
			System.out.println("\t\t"+ent.getDbId()+": "+ent.getId());      
		}
		
		System.out.println("\tRelations: "+doc.getRelations().size()+" links");
		for (Relation relation : doc.getRelations()) {
			// Shows the relation id ("Input" or "Output") and its runtime class, which tells Used
			// apart from WasGeneratedBy.
			System.out.println("\t\t"+relation.getId()+": "+relation.getClass().toString());      
		}
	}


}
