/*
 * Builds an in-memory provenance Document for one gUSE workflow from its MySQL database and prints
 * a summary of it. createAbstractGraph reads connection settings from a classpath properties file,
 * opens the shared static connection, finds the workflow row and collects document attributes. It
 * then hands the document to createExecutedWF, which reuses that connection to add jobs as
 * activities, ports as entities, and Used and WasGeneratedBy relations. All SQL comes from the
 * static queries table, and every lookup helper matches ids case-insensitively and returns the
 * first match or null.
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
 * Allows conversion from GUSE to provenance following a set of data from gusedb . 
 * 
 */
abstract class guse2Prov_old {
	static ProvmanPersistence pp = new ProvmanPersistence();	
	static String connectionURL = null; 
	/**
	 * Shared connection opened in createAbstractGraph and used again inside createExecutedWF, so
	 * createExecutedWF only works while createAbstractGraph holds it open.
	 */
	static Connection con=null; 
	static Connection con2=null; 
	//properties
	static String gusedb=null;
	/**
	 * Empty defaults that createAbstractGraph replaces with the userName and userPassword
	 * properties.
	 */
	static String userName="";
	static String userPassword="";
	/**
	 * Each row holds an SQL template in [0] and a progress label in [1]. Code refers to the rows
	 * by index. Each use rewrites [0] in place, replacing "#gusedb." with the schema name plus a
	 * dot. Once no "#gusedb." is left, later calls keep the first schema name. The #docId# and
	 * #wrtid# placeholders are replaced only in copies, so they stay in the stored template.
	 */
	static String[][]queries={
										{"SELECT distinct wrtid, id_workflow FROM #gusedb.workflow_prop where wrtid='#wrtid#';","1: retrieving abstract workflows"},
										{"SELECT * FROM #gusedb.workflow_prop where wrtid='#docId#';","1: retrieving abstract workflows"},
										{"SELECT * FROM #gusedb.workflow where id=#docId#;","1: retrieving abstract workflows"},
										{"SELECT id input, id_ajob ajob FROM #gusedb.ainput where id in (select id_ainput from #gusedb.input_prop where id_workflow=#docId#)","3: returns all the inputs belonging to jobs"},
										{"SELECT id output,id_ajob ajob FROM #gusedb.aoutput where id in (select id_aoutput from #gusedb.output_prop where id_workflow=#docId#)","4: returns all the outputs belonging to jobs"},
										{"select i.id_ajob, (select k.id from #gusedb.aoutput k, #gusedb.ajob l where k.id_ajob=l.id and l.id_aworkflow=j.id_aworkflow and l.name=i.prejob and k.seq=i.preoutput) Input from #gusedb.ainput i, #gusedb.ajob j where i.id_ajob=j.id and length(prejob)>0 and id_aworkflow=(select id_aworkflow from #gusedb.workflow where id=#docId#)","5: returns the intermediate input and output results belonging to jobs"},
										{"SELECT name, value, id_ajob FROM #gusedb.job_prop where id_workflow=#docId# order by id_ajob","26: creating activity attributes"},
										{"SELECT id_workflow, id_ainput,(SELECT VALUE FROM #gusedb.input_prop  WHERE id_workflow=#docId# and name = \"intname\" and id_ainput=T1.id_ainput) AS Name,(SELECT VALUE FROM #gusedb.input_prop WHERE id_workflow=#docId# and (name = 'value' or name = 'remote' or name = 'local') and id_ainput=T1.id_ainput limit 1) AS Value FROM #gusedb.input_prop  AS T1 where id_workflow=#docId# group by id_ainput","3: retrieving workflow inputs"},
										{"SELECT id_workflow, id_aoutput, (SELECT value FROM #gusedb.output_prop WHERE id_workflow=#docId# and (name = 'value' or name = 'remote') and id_aoutput=T1.id_aoutput limit 1) AS Value,(SELECT distinct VALUE FROM #gusedb.output_prop  WHERE id_workflow=#docId# and name = 'intname' and id_aoutput=T1.id_aoutput) AS Name FROM #gusedb.output_prop  AS T1 where id_workflow=#docId# group by id_aoutput","4: retrieving workflow outputs"},
										{"SELECT * FROM #gusedb.input_prop where id_workflow=#docId#","26: creating input attributes"},
										{"SELECT * FROM #gusedb.output_prop where id_workflow=#docId#","26: creating output attributes"}
									};
	
	/**
	 * Starting row capacity of the three lookup matrices built in createExecutedWF; grow doubles
	 * it when a matrix fills.
	 */
	static int count=100;
	
	/**
	 * Runs the conversion for one fixed workflow id; the SQLException clause adds nothing, because
	 * createAbstractGraph catches its own exceptions.
	 */
	public static void main(String[] args) throws SQLException {
		String wrtid="363631593392420zentest";
		createAbstractGraph(wrtid);	
	}
	
	static void generateGraphs (){
		
		
	}
	
	/**
	 * Steps run in a fixed order: load properties, derive the schema name, connect, then read
	 * workflow_prop by wrtid. The schema name must be set before any template is rewritten.
	 */
	public static void createAbstractGraph (String wrtid){
		//loading propreties
		Properties prop = new Properties();        
		ClassLoader loader = Thread.currentThread().getContextClassLoader();        
		InputStream stream = loader.getResourceAsStream("guse2Prov.properties");
		
		if (stream==null) System.out.println("proprieties file for guse2Prov is missing (guse2Prov.properties)");
		
		try {
			prop.load(stream);
		
			connectionURL=prop.getProperty("gusedb-uri");
			userName=prop.getProperty("userName");
			userPassword=prop.getProperty("userPassword");
			// The schema name is the text after the last slash of the URL, so a URL ending in
			// "/guse" gives "guse".
			gusedb=connectionURL.substring(connectionURL.lastIndexOf("/")+1,connectionURL.length());
		
		} catch (IOException ex) {
            ex.printStackTrace();
        } 
		
		try
		{
			
			// Loads the MySQL driver class by name so that DriverManager can resolve the
			// jdbc:mysql URL.
			Class.forName("com.mysql.jdbc.Driver");
			con=DriverManager.getConnection(connectionURL,userName,userPassword); 
			
			// Plain statement for query 2, which puts the id straight into the SQL text instead of
			// binding it.
			Statement stmt2=con.createStatement(); 
			
			//retrieve abstract worklows; the workflow id is bound as a parameter
			queries[0][0]=queries[0][0].replaceAll("#gusedb.", gusedb+".");
			System.out.println("\nquery_0: "+queries[0][0].replace("#wrtid#", wrtid));
			// The quoted placeholder becomes "?" so wrtid is bound as a parameter; the printed
			// text above substitutes it only for the log.
			PreparedStatement stmt=con.prepareStatement(queries[0][0].replace("'#wrtid#'", "?"));
			stmt.setString(1, wrtid);
			
			ResultSet rs=stmt.executeQuery(); 
			ResultSet rs2=null;
			
			
			// Only the first matching row is used; when there is none, nothing is built or printed
			// and the connection is still closed.
			if (rs.next()) 
			{
				System.out.print("\t"+wrtid+"- workflow id: "+rs.getString("id_workflow")+"("+rs.getString("wrtid")+") .");
			
				Document document=new Document();
				// The document id is the wrtid and the concrete workflow id goes in as its first
				// attribute, so both are available to the later queries.
				document.setId(rs.getString("wrtid"));
				DocumentAttributes docAttr=new DocumentAttributes();
				docAttr.setKey("concrete-workflow-id");
				docAttr.setValue(rs.getString("id_workflow"));
				document.getAttributes().add(docAttr);
			
				queries[1][0]=queries[1][0].replaceAll("#gusedb.", gusedb+".");//to be verified on concrete workflows
				System.out.println("\nquery_1: "+queries[1][0].replace("#docId#", document.getId()));//get workflow prop
				// Query 1 reads every workflow_prop row for the same wrtid, binding the document
				// id in the same way as query 0.
				PreparedStatement stmt1=con.prepareStatement(queries[1][0].replace("'#docId#'", "?"));
				stmt1.setString(1, document.getId());
				rs2=stmt1.executeQuery();
			
				while (rs2.next())			
				{
					docAttr=new DocumentAttributes();
					// A property named "text" in any letter case is stored under the key
					// executed-workflow-note; every other name is kept as it stands.
					if (rs2.getString("name").equalsIgnoreCase("text")) docAttr.setKey("executed-workflow-note");
					else docAttr.setKey(rs2.getString("name"));
					docAttr.setValue(rs2.getString("value"));
					document.getAttributes().add(docAttr);
				
				
				}
				rs2.close();
			
				queries[2][0]=queries[2][0].replaceAll("#gusedb.", gusedb+".");//to be verified on concrete workflows
				System.out.println("\nquery_2: "+queries[2][0].replaceAll("#docId#", rs.getString("id_workflow")));//abstract worlkflow
				// Query 2 fetches the workflow row by id_workflow and copies four of its columns
				// in as attributes; if no row matches, none of them are added.
				rs2=stmt2.executeQuery(queries[2][0].replaceAll("#docId#", rs.getString("id_workflow")));
				if(rs2.next())			
				{
					docAttr=new DocumentAttributes();
					docAttr.setKey("absract-workflow-id");
					docAttr.setValue(rs2.getString("id_aworkflow"));
					document.getAttributes().add(docAttr);
					docAttr=new DocumentAttributes();
					docAttr.setKey("concrete-workflow-name");
					docAttr.setValue(rs2.getString("name"));
					document.getAttributes().add(docAttr);
					docAttr=new DocumentAttributes();
					docAttr.setKey("concrete-workflow-note");
					docAttr.setValue(rs2.getString("txt"));
					document.getAttributes().add(docAttr);
					docAttr=new DocumentAttributes();
					docAttr.setKey("workflow-type");
					docAttr.setValue(rs2.getString("wtyp"));
					document.getAttributes().add(docAttr);
				}
				rs2.close();
				
				// The returned document is the same object, now holding activities, entities and
				// relations.
				document=createExecutedWF(document,rs.getString("id_workflow"));//executed elements
				
				
				System.out.println("Done");
				printDocument(document);
			}
			rs.close();
			con.close(); 
		}
			
		catch(Exception e){ e.printStackTrace(); }	
	}
	
	/**
	 * Creates the Activities, entities and relations in document related to the concrete workflow wid. 
	 * @param doc target Document, will be added with activities and entities
	 * @param wid GUSE concrete workflow id
	 * @return the same document, completed with the executed elements
	 */
	private static Document createExecutedWF(Document doc, String wid){
		//auxiliaries
		try
		{
			// Two statements are needed because executing a new query on a JDBC Statement closes
			// its open ResultSet. The outer loops over inputs and outputs read rs3 from stmt3,
			// while the inner per-entity queries run on stmt2.
			Statement stmt2=con.createStatement();
			
			Statement stmt3=con.createStatement();
			ResultSet rs2;
			
			queries[3][0]=queries[3][0].replaceAll("#gusedb.", gusedb+".");
			System.out.println("\nquery_3: "+queries[3][0].replaceAll("#docId#", wid));
			// Query 3 pairs each input port id with the id of the job that owns it; getAjob later
			// searches these pairs.
			rs2=stmt2.executeQuery(queries[3][0].replaceAll("#docId#", wid));
			// The arrays start with count (100) rows and grow when full. Unused slots stay null.
			String[][]jobInputs=new String[count][2];
			int i=0;
			while (rs2.next())
			{
				// When index i reaches the current length, the matrix doubles, so the 101st row
				// (i=100) moves it from 100 to 200 rows.
				if (i==jobInputs.length) jobInputs=grow(jobInputs);
				jobInputs[i][0]=rs2.getString("input");
				jobInputs[i][1]=rs2.getString("ajob");
				i++;
			}
			rs2.close();
			
			queries[4][0]=queries[4][0].replaceAll("#gusedb.", gusedb+".");
			System.out.println("\nquery_4: "+queries[4][0].replaceAll("#docId#", wid));
			rs2=stmt2.executeQuery(queries[4][0].replaceAll("#docId#", wid));
			String[][]jobOutputs=new String[count][2];
			i=0;
			while (rs2.next())
			{
				if (i==jobOutputs.length) jobOutputs=grow(jobOutputs);
				jobOutputs[i][0]=rs2.getString("output");
				jobOutputs[i][1]=rs2.getString("ajob");
				i++;
			}
			rs2.close();
			
			queries[5][0]=queries[5][0].replaceAll("#gusedb.", gusedb+".");
			System.out.println("\nquery_5: "+queries[5][0].replaceAll("#docId#", wid));
			// Query 5 pairs each job input that names a producing job (prejob) with the output id
			// of that job. The output is matched by job name and output seq within the same
			// abstract workflow. When the subquery finds nothing, the Input column is null.
			rs2=stmt2.executeQuery(queries[5][0].replaceAll("#docId#", wid));
			String[][]jobInOuts=new String[count][2];
			i=0;
			while (rs2.next())
			{
				if (i==jobInOuts.length) jobInOuts=grow(jobInOuts);
				jobInOuts[i][0]=rs2.getString("Input");
				jobInOuts[i][1]=rs2.getString("id_ajob");
				i++;
			}
			rs2.close();
			rs2.close();
			
			//creating activities
			
			queries[6][0]=queries[6][0].replaceAll("#gusedb.", gusedb+".");//to be verified on concrete workflows
			System.out.println("\nquery_6: "+queries[6][0].replaceAll("#docId#", wid));//get job prop
			// Query 6 returns name and value pairs per job, ordered by id_ajob, which the grouping
			// below relies on.
			rs2=stmt2.executeQuery(queries[6][0].replaceAll("#docId#", wid));
			
			String ajob="";
			Activity activity=null;
			ActivityAttributes Attr=null;
			while (rs2.next())
			{
				// A new Activity starts only when id_ajob changes from the previous row; the query
				// orders the rows by job. The comparison ignores case.
				if (!ajob.equalsIgnoreCase(rs2.getString("id_ajob"))) {
					ajob=rs2.getString("id_ajob");
					activity=new Activity();
					activity.setId(ajob);
					doc.getActivities().add(activity);
					
					Attr=new ActivityAttributes();
					Attr.setKey("abstract-activity");
					Attr.setValue(rs2.getString("id_ajob"));
					activity.getAttributes().add(Attr);
				}
				// A property named "binary" also becomes the activity value; like every other row,
				// it is still added as an attribute.
				if (rs2.getString("name").equalsIgnoreCase("binary")) activity.setValue(rs2.getString("value"));
				
				Attr=new ActivityAttributes();
				Attr.setKey(rs2.getString("name"));
				Attr.setValue(rs2.getString("value"));
				activity.getAttributes().add(Attr);
				System.out.print(".");
			}
			rs2.close();
			
			//creating entities
			
			queries[7][0]=queries[7][0].replaceAll("#gusedb.", gusedb+".");//to be verified on concrete workflows
			System.out.println("\nquery_7: "+queries[7][0].replaceAll("#docId#", wid));//get workflow input prop
			// Query 7 returns one row per input port, with its port name and the first value,
			// remote or local property as Value.
			ResultSet rs3=stmt3.executeQuery(queries[7][0].replaceAll("#docId#", wid));
			Entity entity;
			while (rs3.next())
			{
				entity=new Entity();
				entity.setId(rs3.getString("id_ainput"));
				// The entity value holds the port name.
				entity.setValue(rs3.getString("name"));
				EntityAttributes EntityAttr=new EntityAttributes();
				EntityAttr.setKey("abstract-entity");
				EntityAttr.setValue(rs3.getString("id_ainput"));
				entity.getAttributes().add(EntityAttr);
				if (rs3.getString("value")!=null){
					EntityAttr=new EntityAttributes();
					EntityAttr.setKey("value");
					EntityAttr.setValue(rs3.getString("value"));
					entity.getAttributes().add(EntityAttr);
				}
				
				doc.getEntities().add(entity);
				
				Used used=new Used();
				used.setId("Input");
				// The input id maps to a job id through jobInputs, and the job id maps to an
				// activity. If either step finds nothing, the activity is null and the relation is
				// left out, while the entity stays in the document.
				used.setActivity(getActivityById(getAjob(rs3.getString("id_ainput"),jobInputs),doc));
				used.setEntity(entity);
				if (used.getActivity()!=null && used.getEntity()!=null) doc.getRelations().add(used);
				System.out.print(".");
				
				//reading entity attributes from input_prop
				queries[9][0]=queries[9][0].replaceAll("#gusedb.", gusedb+".");//to be verified on concrete workflows
				System.out.println("\nquery_9: "+queries[9][0].replaceAll("#docId#", wid+" and id_ainput="+entity.getId()));//get input prop
				// The filter is narrowed by appending text to the id. With wid 42 and entity 7,
				// the clause becomes "where id_workflow=42 and id_ainput=7".
				rs2=stmt2.executeQuery(queries[9][0].replaceAll("#docId#", wid+" and id_ainput="+entity.getId()));
				while (rs2.next())
				{
					// Properties with a null value are skipped; a non-null property named "value"
					// is added again, next to the value attribute set from query 7.
					if (rs2.getString("value")!=null){
						EntityAttr=new EntityAttributes();
						EntityAttr.setKey(rs2.getString("name"));
						EntityAttr.setValue(rs2.getString("value"));
						entity.getAttributes().add(EntityAttr);
					}
				}
				
				rs2.close();
				
				
				
			}
			//creating entities
			
			queries[8][0]=queries[8][0].replaceAll("#gusedb.", gusedb+".");//to be verified on concrete workflows
			System.out.println("\nquery_8: "+queries[8][0].replaceAll("#docId#", wid));//get workflow output prop
			// Running query 8 on stmt3 closes the input result set that rs3 held before.
			rs3=stmt3.executeQuery(queries[8][0].replaceAll("#docId#", wid));
			
			while (rs3.next())
			{
				entity=new Entity();
				entity.setId(rs3.getString("id_aoutput"));
				entity.setValue(rs3.getString("name"));
				EntityAttributes EntityAttr=new EntityAttributes();
				EntityAttr.setKey("abstract-entity");
				EntityAttr.setValue(rs3.getString("id_aoutput"));
				entity.getAttributes().add(EntityAttr);
				if (rs3.getString("value")!=null){
					EntityAttr=new EntityAttributes();
					EntityAttr.setKey("value");
					EntityAttr.setValue(rs3.getString("value"));
					entity.getAttributes().add(EntityAttr);
				}
				
				doc.getEntities().add(entity);
				
				WasGeneratedBy wgb=new WasGeneratedBy();
				wgb.setId("Output");
				// Output ids resolve through jobOutputs, so an output is linked to the job that
				// produced it; if either lookup fails, the relation is skipped.
				wgb.setActivity(getActivityById(getAjob(rs3.getString("id_aoutput"),jobOutputs),doc));
				wgb.setEntity(entity);
				if (wgb.getActivity()!=null && wgb.getEntity()!=null) doc.getRelations().add(wgb);
				System.out.print(".");
				
				queries[10][0]=queries[10][0].replaceAll("#gusedb.", gusedb+".");
				System.out.println("\nquery_10: "+queries[10][0].replaceAll("#docId#", wid+" and id_aoutput="+entity.getId()));
				rs2=stmt2.executeQuery(queries[10][0].replaceAll("#docId#", wid+" and id_aoutput="+entity.getId()));
				while (rs2.next())
				{
					if (rs2.getString("value")!=null){
						EntityAttr= new EntityAttributes();
						EntityAttr.setKey(rs2.getString("name"));
						EntityAttr.setValue(rs2.getString("value"));
						entity.getAttributes().add(EntityAttr);
					}
					
				}
				
				rs2.close();
				
			}
			
			
			// The loop covers the whole matrix, including unused slots, which the null check
			// skips. Rows where query 5 found no producing output are skipped too.
			for (i=0;i<jobInOuts.length;i++){
				if (jobInOuts[i][0]!=null){
					Used used=new Used();
					used.setId("Input");
					used.setActivity(getActivityById(jobInOuts[i][1],doc));
					// The lookup is by entity id, the output id, and ignores case. It returns the
					// first match, or null, and a null drops the relation.
					used.setEntity(getEntityById(jobInOuts[i][0],doc));
					if (used.getActivity()!=null && used.getEntity()!=null) doc.getRelations().add(used);
				}	
			}
		
			rs3.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return doc;
	}
	
	//getting Activity by its id
	private static Activity getActivityById(String id, Document doc){
		for(Activity act:doc.getActivities()){
			if (act.getId().equalsIgnoreCase(id)) return act;
		}
		return null;
	}
	
	//getting Activity by its value
		private static Activity getActivityByValue(String value, Document doc){
			for(Activity act:doc.getActivities()){
				if (act.getValue().equalsIgnoreCase(value)) return act;
			}
			return null;
		}
	
	//the rows with as many empty rows again
	private static String[][] grow(String[][] rows){
		String[][] more=new String[rows.length*2][2];
		System.arraycopy(rows, 0, more, 0, rows.length);
		return more;
	}
	
	//getting activity id by input id and a jobInputs matrix: [][0] input_id, [][1] ajob
	private static String getAjob(String id_input,String[][] jobInputs){
		
		for(int i=0;i<jobInputs.length;i++) {
			if (jobInputs[i][0]!=null && jobInputs[i][0].equalsIgnoreCase(id_input)) {
				return jobInputs[i][1];
			}
		}
		return null;
	}
	
	//getting Entity by its id
	private static Entity getEntityById(String id, Document doc){
		for(Entity e:doc.getEntities()){
			if (e.getId().equalsIgnoreCase(id)) return e;
		}
		return null;
	}
	

	
	//prints a document summary
	private static void printDocument(Document doc){
		System.out.println("Document: "+doc.getDbId()+" ("+doc.getId()+")");
		for (DocumentAttributes docAttr: doc.getAttributes()) System.out.println("\t"+docAttr.getKey()+": "+docAttr.getValue());
		System.out.println("   Activities: "+doc.getActivities().size()+" jobs");
		for (Activity act: doc.getActivities()) { 
			System.out.println("\t"+act.getDbId()+": "+act.getId()+" - "+act.getValue());
			for (ActivityAttributes actAttr: act.getAttributes()) System.out.println("\t   "+actAttr.getKey()+": "+actAttr.getValue());
			
		}
		System.out.println("   Entities: "+doc.getEntities().size()+" files");
		for (Entity ent: doc.getEntities()) { 
			System.out.println("\t"+ent.getDbId()+": "+ent.getId());
			for (EntityAttributes entAttr: ent.getAttributes()) System.out.println("\t   "+entAttr.getKey()+": "+entAttr.getValue());
			
		}
		System.out.println("   Relations: "+doc.getRelations().size()+" links");
		for (Relation relation: doc.getRelations()) { 
			System.out.println("\t\t"+relation.getId()+": "+relation.getClass().toString());
		}

	}
			
}
