/*
 * Reads workflow records from the MySQL database named in guse2Prov.properties and builds, for
 * each selected workflow up to the second, an in-memory provenance Document of activities (jobs),
 * entities (inputs and outputs) and Used/WasGeneratedBy relations, then prints it. main turns an
 * optional numeric id range into a SQL condition and calls createAbstractGraphs, which loads the
 * properties, opens the shared connection con, fills the document attributes and hands each
 * document to createAbstractGraph. That method first fills lookup tables from queries 3 to 5, then
 * adds activities, then entities with their relations, running its queries through
 * executeForDocument. The SQL templates and the connection are static state shared by every
 * method, so createAbstractGraphs must set them before anything else queries.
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
 * Declared abstract and holding only static members, the class is never instantiated; main is the
 * entry point and all state lives in the static fields below.
 */
abstract class guse2Prov_EW1
{
	/**
	 * Set from the gusedb-uri property; the text after its last slash becomes gusedb.
	 */
	static String connectionURL = null;
	static String connectionURL2 = null;
	/**
	 * Opened in createAbstractGraphs and read by executeForDocument and createAbstractGraph, so
	 * those calls need it open.
	 */
	static Connection con = null;
	static Connection con2 = null;
	/**
	 * Schema name substituted for every #gusedb. marker, so each table name becomes schema.table.
	 */
	static String gusedb = null;
	static String provmandb = null;
		
	static String userName="";
	static String userPassword="";
	
	/**
	 * Each row pairs a SQL template with a progress label; #gusedb. is rewritten in place on first
	 * use, #docId# becomes a bound parameter and #condition# (query 0 only) takes the id range.
	 */
	static String[][] queries={
		{"SELECT distinct wrtid, id_workflow FROM #gusedb.workflow_prop where #condition#wrtid<>'*';","1: retrieving abstract workflows"},
		{"SELECT * FROM #gusedb.workflow_prop where wrtid=#docId#;","1: retrieving abstract workflows"},
		{"SELECT * FROM #gusedb.workflow where id=#docId#;","1: retrieving abstract workflows"},
		{"SELECT id input, id_ajob ajob FROM #gusedb.ainput where id in (select id_ainput from #gusedb.input_prop where id_workflow=#docId#)","2: creating document"},
		{"SELECT id output,id_ajob ajob FROM #gusedb.aoutput where id in (select id_aoutput from #gusedb.output_prop where id_workflow=#docId#)","2: creating document"},
		{"select i.id_ajob, (select k.id from #gusedb.aoutput k, #gusedb.ajob l where k.id_ajob=l.id "+
		"and l.id_aworkflow=j.id_aworkflow "+
		"and l.name=i.prejob "+
		"and k.seq=i.preoutput) Input from #gusedb.ainput i, #gusedb.ajob j where i.id_ajob=j.id and length(prejob)>0 and id_aworkflow=(select id_aworkflow from #gusedb.workflow where id=#docId#)","19: Used relations"},
		
		// document attributes (status and storage)
		{"SELECT Distinct name, value FROM #gusedb.workflow_prop where id_workflow=#docId# and (name='status' or name like 'storage%') and length(value)>0","22: document attributes 2"},
		
		{"SELECT name, value, id_ajob FROM #gusedb.job_prop where id_workflow=#docId# order by id_ajob","26: creating activity attributes"},
		// get enties (inputs)
		{"SELECT id_workflow, id_ainput,"+ 
		 "(SELECT VALUE "+
		 "FROM #gusedb.input_prop  "+
		 "WHERE id_workflow=#docId# and name = \"intname\" "+
		 "and id_ainput=T1.id_ainput) AS Name,"+
		 "(SELECT VALUE "+
		 "FROM #gusedb.input_prop "+
		 "WHERE id_workflow=#docId# and (name = 'value' or name = 'remote' or name = 'local') "+
		 "and id_ainput=T1.id_ainput limit 1) AS Value "+
		 "FROM #gusedb.input_prop  AS T1 where id_workflow=#docId# group by id_ainput","3: retrieving workflow inputs"},

		// get enties (outputs)
		{"SELECT id_workflow, id_aoutput,"+
		 "(SELECT value "+
		 "FROM #gusedb.output_prop "+
		 "WHERE id_workflow=#docId# and (name = 'value' or name = 'remote') "+
		 "and id_aoutput=T1.id_aoutput limit 1) AS Value,"+
		 "(SELECT distinct VALUE "+
		 "FROM #gusedb.output_prop  "+
		 "WHERE id_workflow=#docId# and name = 'intname' "+
		 "and id_aoutput=T1.id_aoutput) AS Name "+
		 "FROM #gusedb.output_prop  AS T1 where id_workflow=#docId# group by id_aoutput","4: retrieving workflow outputs"},

		{"SELECT name, value, id_ajob FROM #gusedb.job_prop where id_workflow=#docId#","26: creating activity attributes"},
		};
	/**
	 * Must stay above zero: grow and Arrays.copyOf double the length, and doubling zero stays
	 * zero, so the first row would not fit.
	 */
	static int count=100;
	// printed for a wrong argument
	static String usage="wrong argument!...\n"+
			"Usage: guse2Prov_AW from to \n"+
			"\tfrom: number \n"+
			"\tto: number\n"+
			"OR\n guse2Prov_AW All";
			
	public static void main(String[] args) throws SQLException {
		String condition="";
		// Zero or one argument leaves condition empty, so query 0 selects every workflow; one
		// argument is accepted whatever its text.
		if (args.length>2)
		{
			System.out.println(usage);
			return;
		}
		if (args.length==2)
			try {
				// Parsing both bounds as long means only numbers reach the SQL text; arguments 5
				// and 9 give "id_workflow>=5 and id_workflow<=9 and ", which query 0 joins to its
				// own test with the trailing "and".
				condition="id_workflow>="+Long.parseLong(args[0].trim())+" and id_workflow<="+Long.parseLong(args[1].trim())+" and ";
			} catch (NumberFormatException e) {
				System.out.println(usage);
				return;
			}
		
		// get workflow and its jobs:
		createAbstractGraphs(condition);
		
		generateGraphs();
		
	} // end main method

	// currently does nothing
	static void generateGraphs()
	{
		
	}
	
	/*
	*createAbstractGraphs
	*	creates abstract graph (entity,activityObj, Used, WasGeneratedBy) and prints it.
	*/ 
	static void createAbstractGraphs(String condition)
	{
		// Properties come from the classpath through the context class loader, with the keys
		// gusedb-uri, userName, userPassword and Provdb-uri.
		Properties prop = new Properties();
		ClassLoader loader = Thread.currentThread()
				             .getContextClassLoader();
		InputStream stream = loader
				             .getResourceAsStream("guse2Prov.properties");
		
		if (stream == null)
			System.out
					 .println("proprieties file for guse2Prov is missing (guse2Prov.properties)");
		try {
			prop.load(stream);
			connectionURL = prop.getProperty("gusedb-uri");
			userName = prop.getProperty("userName");
			userPassword = prop.getProperty("userPassword");
			// A URI ending in /guse gives the schema name guse; the same is done for the second
			// URI into provmandb.
			gusedb = connectionURL.substring(connectionURL
							  .lastIndexOf("/") + 1, connectionURL
							  .length());
			connectionURL2=prop.getProperty("Provdb-uri");
			provmandb = connectionURL2.substring(connectionURL2
						.lastIndexOf("/") + 1, connectionURL2
						.length());
			
		} catch (IOException ex) {
			ex.printStackTrace();
		} 
		
		try {
			// Loading the MySQL driver class registers it so DriverManager can resolve the jdbc
			// URI.
			Class.forName("com.mysql.jdbc.Driver");
			con = DriverManager
						  .getConnection(connectionURL,
									     userName,
				             userPassword);
			Statement stmt = con.createStatement();
			Statement stmt2 = con.createStatement();
			
			// The in-place rewrite stores the result in the shared array, so later calls find no
			// marker left and change nothing.
			queries[0][0]=queries[0][0].replaceAll("#gusedb.", gusedb+".");
			queries[0][0]=queries[0][0].replaceAll("#provmandb.", provmandb+".");
			// The id range built in main, if any, goes in front of query 0's own condition, in
			// this call's copy of the query only.
			String query0=queries[0][0].replaceAll("#condition#", condition);
			System.out.println("\nquery_0: "+query0);

			// Query 0 runs as a plain statement because its only variable part is the numeric
			// range checked in main.
			ResultSet rs=stmt.executeQuery(query0);
			ResultSet rs2=null;
			int j=0;
			int max=500;

			while(rs.next() && j<max)
			{
				System.out.print("\t"+(j++)+"- workflow id: "+
						rs.getString("id_workflow")+
						"("+rs.getString("wrtid")+
						") .");
				
				Document document=new Document();
				// The document id is the wrtid, which query 1 then matches; the concrete workflow
				// id is kept as an attribute and used for every later query.
				document.setId(rs.getString("wrtid"));
				DocumentAttributes docAttr=new DocumentAttributes();
				docAttr.setKey("concrete-workflow-id");
				docAttr.setValue(rs.getString("id_workflow"));
				document.getAttributes().add(docAttr);
				
				// creating document
				queries[1][0]=queries[1][0].replaceAll("#gusedb.", gusedb+".");
				// The printed text shows the id inlined for reading only; the executed query binds
				// it as a parameter.
				System.out.println("\nquery_1: "+queries[1][0].replaceAll("#docId#", document.getId()));
				rs2=executeForDocument(queries[1][0], document.getId());
				while (rs2.next())
				{
					docAttr=new DocumentAttributes();
					// A property named text, in any case, is stored under executed-workflow-note;
					// every other name is kept as its key.
					if (rs2.getString("name").equalsIgnoreCase("text"))
						docAttr.setKey("executed-workflow-note");
					else
						docAttr.setKey(rs2.getString("name"));
					docAttr.setValue(rs2.getString("value"));
					document.getAttributes().add(docAttr);
				}
				rs2.close();
				queries[2][0]=queries[2][0].replaceAll("#gusedb.", gusedb+".");
				System.out.println("\nquery_2: "+queries[2][0].replaceAll("#docId#", rs.getString("id_workflow")));
				rs2=executeForDocument(queries[2][0], rs.getString("id_workflow"));
				// Only the first row of query 2 is read, giving four attributes taken from the
				// workflow row.
				if (rs2.next())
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
											
				// The same document comes back, now holding activities, entities and relations.
				document=createAbstractGraph(document,rs.getString("id_workflow"));
				System.out.println("Done");
				printDocument(document);
				// j was already incremented for this row, so it reads 2 on the second workflow.
				if (j>1)
				{
					// stop after the second workflow
					con.close();
					return;
				}
			}
			rs.close();
			con.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	* create abstract graph	
	* input: document, concrete workflow id
	* 
	* adds the activities, entities and Used/WasGeneratedBy relations of the workflow to the document.
	*/	
	
	static Document createAbstractGraph(Document doc,String wid)
	{
		try {
			Statement stmt2 = con.createStatement();
			Statement stmt3 = con.createStatement();
			int k=0;
			// count is the starting capacity, 100. Each input and output row adds one entry to
			// values and each link query fills one row of its table; both grow when full.
			String[] values=new String[count];
			
			// front link for inputs outside of the workflow
			queries[3][0]=queries[3][0].replaceAll("#gusedb.", gusedb+".");
			System.out.println("\nquery_3: "+queries[3][0].replaceAll("#docId#", wid));
			// Query 3 maps each input id used by this workflow to its job; a row with input 17 and
			// ajob 4 stores {"17","4"}.
			ResultSet rs2=executeForDocument(queries[3][0], wid);
			String[][] jobInputs=new String[count][2];
			int i=0;
			while(rs2.next())
			{
				// With 100 slots, rows 0 to 99 fit and the 101st row doubles the table to 200.
				if (i==jobInputs.length) jobInputs=grow(jobInputs);
				jobInputs[i][0]=rs2.getString("input");
				jobInputs[i][1]=rs2.getString("ajob");
				i++;
			}
			rs2.close();
			
			// front link for outputs outside of the workflow
			queries[4][0]=queries[4][0].replaceAll("#gusedb.", gusedb+".");
			System.out.println("\nquery_4: "+queries[4][0].replaceAll("#docId#", wid));
			rs2=executeForDocument(queries[4][0], wid);
			String[][] jobOutputs=new String[count][2];
			i=0;
			while(rs2.next())
			{
				if (i==jobOutputs.length) jobOutputs=grow(jobOutputs);
				jobOutputs[i][0]=rs2.getString("output");
				jobOutputs[i][1]=rs2.getString("ajob");
				i++;
			}
			rs2.close();
			
			// front link for outputs to jobs inside of the workflow
			queries[5][0]=queries[5][0].replaceAll("#gusedb.", gusedb+".");
			System.out.println("\nquery_5: "+queries[5][0].replaceAll("#docId#", wid));
			// Query 5 pairs each job input that names a preceding job with that job's output of
			// the same seq; Input may be null when none matches, and the link loop skips such
			// rows.
			rs2=executeForDocument(queries[5][0], wid);
			String[][] jobInOuts=new String[count][2];
			i=0;
			while(rs2.next())
			{
				if (i==jobInOuts.length) jobInOuts=grow(jobInOuts);
				jobInOuts[i][0]=rs2.getString("Input");
				jobInOuts[i][1]=rs2.getString("id_ajob");
				i++;
			}
			rs2.close();
			rs2.close();
			
			// creating activities and their attributes
			queries[7][0]=queries[7][0].replaceAll("#gusedb.", gusedb+".");
			System.out.println("\nquery_7: "+queries[7][0].replaceAll("#docId#", wid));
			// Activities must exist before entities, because each Used and WasGeneratedBy finds
			// its activity by searching the document's activity list.
			rs2=executeForDocument(queries[7][0], wid);
			String ajob="";
			Activity activity=null;
			ActivityAttributes Attr=null;
			while (rs2.next())
			{
				// Rows from query 7 arrive ordered by id_ajob, so each job starts one Activity.
				if (!ajob.equalsIgnoreCase(rs2.getString("id_ajob")))
				{
					ajob=rs2.getString("id_ajob");
					activity=new Activity();
					activity.setId(ajob);
					doc.getActivities().add(activity);
					Attr=new ActivityAttributes();
					Attr.setKey("abstract-activity");
					Attr.setValue(rs2.getString("id_ajob"));
					activity.getAttributes().add(Attr);					
				}
				// Rows for job 4 of (binary, x) and (type, y) give activity 4 the value x and the
				// attributes abstract-activity, binary and type.
				if (rs2.getString("name").equalsIgnoreCase("binary"))
					activity.setValue(
							rs2.getString("value"));
					// Runs for every row, binary included, since the if above governs only the
					// setValue call.
					Attr=new ActivityAttributes();
					Attr.setKey(rs2.getString("name"));
					Attr.setValue(rs2.getString("value"));
					activity.getAttributes().add(Attr);
				System.out.print(".");
			}
				
			// creating entity 
			queries[8][0]=queries[8][0].replaceAll("#gusedb.", gusedb+".");
			System.out.println("\nquery_8: "+queries[8][0].replaceAll("#docId#", wid));
			// Query 8 binds the workflow id to its three #docId# markers, one per subquery and one
			// in the outer where.
			ResultSet rs3=executeForDocument(queries[8][0], wid);
			while (rs3.next())
			{
				Entity entity=new Entity();
				entity.setId(rs3.getString("id_ainput"));
				// The entity value is the input's intname, while its data value goes into a
				// separate attribute only when present.
				entity.setValue(rs3.getString("name"));
				EntityAttributes EntityAttr=new EntityAttributes();
				EntityAttr.setKey("abstract-entity");
				EntityAttr.setValue(rs3.getString("id_ainput"));
				entity.getAttributes().add(EntityAttr);
				if (rs3.getString("value")!=null)
				{
					EntityAttr=new EntityAttributes();
					EntityAttr.setKey("value");
					EntityAttr.setValue(rs3.getString("value"));
					entity.getAttributes().add(EntityAttr);
				}
				doc.getEntities().add(entity);
				// k is shared by inputs and outputs, so values grows from 100 to 200 slots when
				// the 101st combined row arrives.
				if (k==values.length) values=Arrays.copyOf(values, 2*k);
				values[k++] = rs3.getString("value");
				
				Used used=new Used();
				used.setId("Input");
				// An input with no row in jobInputs gives getAjob null, getActivity then finds
				// nothing, and the relation is dropped by the test below.
				used.setActivity(getActivity(
						getAjob(rs3.getString("id_ainput"),jobInputs)
										,doc));
				used.setEntity(entity);
				if (used.getActivity()!=null && used.getEntity()!=null)
					doc.getRelations().add(used);
				
				System.out.print(".");
			}
			
			// creating outputs
			queries[9][0]=queries[9][0].replaceAll("#gusedb.", gusedb+".");
			System.out.println("\nquery_9: "+queries[9][0].replaceAll("#docId#", wid));
			rs3=executeForDocument(queries[9][0], wid);
			while (rs3.next())
			{
				Entity entity=new Entity();
				entity.setId(rs3.getString("id_aoutput"));
				entity.setValue(rs3.getString("name"));
				EntityAttributes EntityAttr=new EntityAttributes();
				EntityAttr.setKey("abstract-entity");
				EntityAttr.setValue(rs3.getString("id_aoutput"));
				entity.getAttributes().add(EntityAttr);
				if (rs3.getString("value")!=null)
				{
					EntityAttr=new EntityAttributes();
					EntityAttr.setKey("value");
					EntityAttr.setValue(rs3.getString("value"));
					entity.getAttributes().add(EntityAttr);
				}
				doc.getEntities().add(entity);
				if (k==values.length) values=Arrays.copyOf(values, 2*k);
				values[k++] = rs3.getString("value");
				WasGeneratedBy wgb=new WasGeneratedBy();
				wgb.setId("Output");
				// Outputs resolve their producing job through jobOutputs from query 4, the same
				// way inputs use jobInputs.
				wgb.setActivity(getActivity(
										getAjob(rs3.getString("id_aoutput"),jobOutputs)
										,doc));
				wgb.setEntity(entity);
				if (wgb.getActivity()!=null && wgb.getEntity()!=null)
					doc.getRelations().add(wgb);
				
				System.out.print(".");
			}
			
			// creates inputs from activities
			Used used=null;
			// These links must be built after all entities exist. They match the output id from
			// query 5 against the entity ids.
			for (int s=0; s<jobInOuts.length;s++)
			{
				// Skips rows past the filled count and rows where query 5 found no matching
				// output.
				if (jobInOuts[s][0]!=null)
				{
					used=new Used();
					used.setId("Input");
					used.setActivity(getActivity(
											jobInOuts[s][1]
											,doc));
					// The output id from query 5 is looked up among entity ids, which hold both
					// input and output ids.
					used.setEntity(getEntity(jobInOuts[s][0], doc));
					
					if (used.getActivity()!=null && used.getEntity()!=null)
						doc.getRelations().add(used);
				}
			}

			rs2.close();
			rs2.close();
			rs3.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return doc;
	}
	
	
	private static ResultSet executeForDocument(String query, String docId) throws SQLException
	{
		// Splitting with limit -1 keeps trailing empty parts, so a marker at the very end still
		// counts; three markers give four parts and a count of 3.
		int occurrences = query.split("#docId#", -1).length - 1;
		// Every marker becomes a ? and each is bound to the same id as a string, so one call
		// serves queries with any number of markers.
		PreparedStatement ps = con.prepareStatement(query.replace("#docId#", "?"));
		for (int p = 1; p <= occurrences; p++)
			ps.setString(p, docId);
		return ps.executeQuery();
	}
	
	/**
	 * The rows with as many empty rows again.
	 */
	private static String[][] grow(String[][] rows)
	{
		// Copies the row references into the first half; the added half holds fresh two-element
		// rows of nulls, so 100 rows become 200.
		String[][] more=new String[rows.length*2][2];
		System.arraycopy(rows, 0, more, 0, rows.length);
		return more;
	}
	
	/**
	 * Linear search by id ignoring case; a null id never matches, so the result is null rather
	 * than an exception.
	 */
	private static Activity getActivity(String id, Document doc)
	{
		for (Activity act : doc.getActivities()) 
		{
			if (act.getId().equalsIgnoreCase(id))
				return act;
		}
		return null;	
	}
	
	private static String getAjob(String id_input,String[][] jobInputs)
	{
		// Rows past the filled count are null and skipped; returns the job of the first row whose
		// input id matches, or null.
		for (int i=0; i<jobInputs.length; i++)
		{
			if (jobInputs[i][0]!=null && jobInputs[i][0].equalsIgnoreCase(id_input))
				return jobInputs[i][1];
		}
		return null;
	}
	
	/**
	 * Returns the first match in insertion order; inputs from query 8 come before outputs from
	 * query 9, so an id present in both resolves to the input.
	 */
	private static Entity getEntity(String id, Document doc)
	{
		for (Entity e : doc.getEntities()) 
		{
			if (e.getId().equalsIgnoreCase(id))
				return e;
		}
		return null;	
	}
	
	private static void printDocument(Document doc)
	{
		System.out.println("Document: "+doc.getDbId()+" ("+doc.getId()+")");
		for (DocumentAttributes docAttr : doc.getAttributes()) 
		{
			System.out.println("\t"+docAttr.getKey()+": "+docAttr.getValue());
		}
		System.out.println("   Activities: "+doc.getActivities().size()+" jobs");
		for (Activity act : doc.getActivities()) 
		{
		System.out.println("\t"+act.getDbId()+": "+act.getId()+" - "+act.getValue());
			for (ActivityAttributes actAttr : act.getAttributes()) 
			{
		System.out.println("\t   "+actAttr.getKey()+": "+actAttr.getValue());
			}
		}
		System.out.println("   Entities: "+doc.getEntities().size()+" files");
		for (Entity ent : doc.getEntities()) 
		{
		System.out.println("\t"+ent.getDbId()+": "+ent.getId());
			for (EntityAttributes entAttr : ent.getAttributes()) 
			{
		System.out.println("\t   "+entAttr.getKey()+": "+entAttr.getValue());
			}
		}
		// Each relation prints its id, Input or Output, and its class name to tell Used from
		// WasGeneratedBy.
		System.out.println("   Relations: "+doc.getRelations().size()+" links");
		for (Relation relation : doc.getRelations()) 
		{
		System.out.println("\t\t"+relation.getId()+": "+relation.getClass().toString());
		}
	}
}
