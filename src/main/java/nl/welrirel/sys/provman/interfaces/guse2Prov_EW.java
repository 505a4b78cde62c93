/*
 * Copies workflow runs from one MySQL database into a provenance database, then renders each
 * stored provenance document as a PNG graph. main builds an optional id-range filter and runs the
 * two phases in order, so the graphs include the documents that were just inserted. The copy phase
 * reads connection settings from a classpath properties file. For each workflow not yet present as
 * a document, it runs a fixed list of SQL statements. The rendering phase goes through the shared
 * ProvmanPersistence instance, which must be initialised before documents are read and shut down
 * afterwards.
 */
package nl.welrirel.sys.provman.interfaces;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import nl.welrirel.sys.provman.methods.Document;

/**
 * Holds only static members and is never instantiated; it exists to carry the command-line entry
 * point and its two phases.
 */
abstract class guse2Prov_EW {
	/**
	 * Shared by generateGraphs, which opens it with init and closes it with shutdown around all of
	 * its work.
	 */
	static ProvmanPersistence pp = new ProvmanPersistence();
	/**
	 * Accepts zero, one or two arguments. Only exactly two arguments restrict the range, so one
	 * argument such as "All" behaves like none and converts every workflow not yet copied.
	 */
	public static void main(String args[]){
		String condition = "";
		if(args.length>2) {
			System.out.println("wrong argument!...\nUsage: guse2Prov_EW from to \n\tfrom: number \n\tto: number\nOR\n guse2Prov_EW All");
			return;
		}
		if(args.length==2){
			// The trailing "and " lets this prefix join the fixed clause built in
			// createExecutedGraphs. For example, arguments 5 and 9 give "id>=5 and id<=9 and id
			// not in (...)". The arguments are pasted in as they are, so they must be plain
			// numbers.
			condition = "id>="+args[0]+" and id<="+args[1]+" and ";
		}
		// d1 to d2 times the database conversion, and d2 to the end times graph rendering; the two
		// results are printed in reverse order.
		Date d1 = new Date();
		createExecutedGraphs(condition);
		Date d2 = new Date();
		generateGraphs();
		System.out.println("\n\ntime to generate graphs:\t\t"+(new Date().getTime()-d2.getTime())+" ms");
		System.out.println("\n\ntime to create graphs into the database:\t\t"+(d2.getTime()-d1.getTime())+" ms");
	}
	static void generateGraphs(){
		pp.init();
		// Renders whatever getAll returns, so documents from earlier runs are drawn again along
		// with the new ones.
		List<Document> docs = pp.getAll();
		for(Document document: docs){
			// The graph is written in PNG format into "images3".
			pp.toGraph(document, "images3", "png", "EA",null);
		}
		pp.shutdown();
	}
	/**
	 * Receives either an empty string or a range prefix that ends in "and ", which is placed
	 * directly before the exclusion clause of the workflow query.
	 */
	static void createExecutedGraphs(String condition) {
		String connectionURL = null;
		String connectionURL2 = null;
		Connection con = null;
		Connection con2 = null;
		// get DB's name
		String provmandb=null;
		String gusedb=null;

		/*parameters that depend on the host and gused server on that host */
		String userName = "";
		String userPassword = "";
		// Reads the keys Provdb-uri, gusedb-uri, userName and userPassword; the same credentials
		// are used for both databases.
		Properties prop = new Properties();
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		InputStream stream = loader.
				getResourceAsStream("guse2Prov.properties");
		if (stream == null) {
			System.out.println("proprieties file for guse2Prov is missing"
					+ " (guse2Prov.properties)");
		}
		try {
			prop.load(stream);
			connectionURL = prop.getProperty("Provdb-uri");
			connectionURL2 = prop.getProperty("gusedb-uri");
			userName = prop.getProperty("userName");
			userPassword = prop.getProperty("userPassword");
			provmandb = connectionURL.substring(connectionURL.lastIndexOf("/")+1,connectionURL.length());
			gusedb = connectionURL2.substring(connectionURL2.lastIndexOf("/")+1,connectionURL2.length());
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		//this queries are for converting gused ALL concise data !
		// #gusedb. and #docId# are placeholders replaced for each workflow before execution
		String queries [][] = {
				{"insert into document (DocumentKey,DocumentId,ApplicationName) (select id,name,txt from #gusedb.workflow where id=#docId#)","2: creating document"},
				{"insert into DocumentAttributes (AttributesKey, AttributesValue, DocumentKey) (select \"abstract workflow\", id_aworkflow, id from #gusedb.workflow where id=#docId#)","3: document attributes 1"},
				{"insert into activity (ActivityId,DocumentKey) (select value,id_workflow from #gusedb.job_prop where name='binary' and id_workflow=#docId#)","5: creating activities"},
				{"create table input (SELECT id_workflow, id_ainput,(SELECT VALUE FROM #gusedb.input_prop  WHERE id_workflow=#docId# and name = \"intname\" and id_ainput=T1.id_ainput) AS Name,(SELECT VALUE FROM #gusedb.input_prop WHERE id_workflow=#docId# and (name = 'value' or name = 'remote' or name = 'local') and id_ainput=T1.id_ainput limit 1) AS Value FROM #gusedb.input_prop  AS T1 where id_workflow=#docId# group by id_ainput)","7: creating temp table input"},
				{"delete from input where value is null","14: delete input with null value"},
				{"insert into entity (EntityId, EntityValue, aInput, DocumentKey) (select name, value, id_ainput, id_workflow from input where value is not null)","creating input entities"},
				{"create table ajobInputs (SELECT id input, id_ajob ajob FROM #gusedb.ainput where id in (select id_ainput from #gusedb.input_prop where id_workflow=#docId#))","9: creating temp table ajobInputs"},
				{"create table ajobJob (select id_workflow, id_ajob ajob, (select ActivityKey from Activity  where ActivityId=i.value  and DocumentKey=#docId# limit 1) job from #gusedb.job_prop i where name='binary' and id_workflow=#docId#)","10: creating temp table ajobJob"},
				{"insert into relation (RelationType, RelationId,Influencer,Influencee,DocumentKey) (select 'nl.welrirel.sys.provman.methods.Used', 'Input', input, job, id_workflow from ajobInputs a, ajobJob b where a.ajob=b.ajob and input in (select aInput from entity))","11: Used relations"},
				{"update relation set Influencer = (select entitykey from entity where aInput=Influencer and DocumentKey=#docId# limit 1) where DocumentKey=#docId#","12: update relation with jobId"},
				{"create table output (SELECT id_workflow, id_aoutput, (SELECT value FROM #gusedb.output_prop WHERE id_workflow=#docId# and (name = 'value' or name = 'remote') and id_aoutput=T1.id_aoutput limit 1) AS Value,(SELECT distinct VALUE FROM #gusedb.output_prop  WHERE id_workflow=#docId# and name = 'intname' and id_aoutput=T1.id_aoutput) AS Name FROM #gusedb.output_prop  AS T1 where id_workflow=#docId# group by id_aoutput)","13: creating input table output"},
				{"insert into entity (EntityId, EntityValue, aInput, DocumentKey) (select distinct name, value, id_aoutput, id_workflow from output)","14: creating output Entities"},
				{"create table centity (select * from entity where DocumentKey=#docId# and aInput in (select id_aoutput from output))","15: creating temp table centity"},
				{"create table ajobOutputs (SELECT id output, id_ajob ajob FROM #gusedb.aoutput where id in (select id_aoutput from #gusedb.output_prop where id_workflow=#docId#))","16: creating temp table ajobOutputs"},
				{"insert into relation (RelationType, RelationId,Influencee,Influencer,DocumentKey) (select 'nl.welrirel.sys.provman.methods.WasGeneratedBy', 'Output', output, job, id_workflow from ajobOutputs a, ajobJob b where a.ajob=b.ajob and length(job)>0 and output in (select aInput from centity))","17: wasGeneratedBy relations"},
				{"update relation set Influencee = (select entitykey from centity where aInput=Influencee limit 1) where influencee in (select aInput from centity) and DocumentKey=#docId#","18: update relations with jobId"},
				{"insert into relation (RelationType, RelationId,Influencee,Influencer,DocumentKey) (select 'nl.welrirel.sys.provman.methods.Used', 'Input',i.id_ajob, (select k.id from #gusedb.aoutput k, #gusedb.ajob l where k.id_ajob=l.id and l.id_aworkflow=j.id_aworkflow and l.name=i.prejob and k.seq=i.preoutput), #docId# from #gusedb.ainput i, #gusedb.ajob j where i.id_ajob=j.id and length(prejob)>0 and id_aworkflow=(select id_aworkflow from #gusedb.workflow where id=#docId#))","19: Used relations"},
				{"update relation set Influencer = (select entitykey from centity where aInput=Influencer limit 1) where influencer in (select aInput from centity) and DocumentKey=#docId#","20: update relation Influencer"},
				{"update relation set Influencee = (select job from ajobjob where ajob=Influencee) where influencee in (select ajob from ajobjob) and DocumentKey=#docId#","21: update relation Influencee"},
				{"insert into DocumentAttributes (AttributesKey, AttributesValue, DocumentKey) (SELECT Distinct name, value, id_workflow FROM #gusedb.workflow_prop where id_workflow=#docId# and (name='status' or name like 'storage%') and length(value)>0)","22: document attributes 2"},
				{"insert into DocumentAttributes (AttributesKey, AttributesValue, DocumentKey) (SELECT Distinct \"Date\", txt, id FROM #gusedb.workflow where id=#docId#)","22: document attributes 2"},
				{"update document set FinalStatus= (SELECT max(value) FROM #gusedb.workflow_prop where id_workflow=#docId# and name=\"status\") where DocumentKey=#docId#","24: document properties"},
				{"insert into ActivityAttributes (AttributesKey,AttributesValue, ActivityKey) (select \"abstract job\", id_ajob, (select ActivityKey from Activity  where ActivityId=i.value  and DocumentKey=#docId# limit 1) from #gusedb.job_prop i where name='binary' and id_workflow=#docId#)","25: Activity Attributes 2"},
				{"insert into ActivityAttributes (AttributesKey, AttributesValue, ActivityKey) (SELECT name, value, job FROM #gusedb.job_prop a, ajobJob b where a.id_ajob=b.ajob and a.id_workflow=#docId#)","26: creating activity attributes"},
				{"create table jobStatus (SELECT a.id_workflow, job, status, wrtid, resource FROM #gusedb.job_status a, ajobJob b where a.id_ajob=b.ajob and a.id_workflow=#docId#)","27: creating table jobStatus"},
				{"update activity set Status= (SELECT max(status) FROM jobStatus where ActivityKey=job and id_workflow=#docId#) where DocumentKey=#docId#","28: updating Job Status"},
				{"insert into EntityAttributes (AttributesKey,AttributesValue, EntityKey) (select EntityId, EntityValue, EntityKey from Entity  where DocumentKey=#docId# and EntityValue is not null)","25: Entity Attributes"},
				{"drop table if exists input","deleting temp table input"},
				{"drop table if exists ajobInputs","deleting temp table ajobInputs"},
				{"drop table if exists ajobJob","deleting temp table ajobJob"},
				{"drop table if exists ajobOutputs","deleting temp table ajobOutputs"},
				{"drop table if exists output","deleting temp table output"},
				{"drop table if exists centity","deleting temp table centity"},
				{"drop table if exists jobStatus","deleting temp table centity"}
		};
		// The order of the statements matters. Relations are first inserted with raw input, output
		// and job ids, and later updates replace these with entity and activity keys. Temp tables
		// such as input, ajobJob and centity are created before the statements that read them and
		// are dropped at the end, so the next workflow's CREATE TABLE finds no leftover table with
		// the same name.
		try
		{
			// Loads the MySQL JDBC driver class so DriverManager can resolve the jdbc:mysql URLs.
			Class.forName("com.mysql.jdbc.Driver");
			con = DriverManager.
					getConnection(connectionURL,userName,userPassword);
			con2 = DriverManager.
					getConnection(connectionURL2,userName,userPassword);
			// Uses two connections so the workflow result set on con2 stays open while stmt runs
			// updates. Running another statement on the Statement that produced a ResultSet would
			// close that ResultSet.
			Statement stmt = con.createStatement();
			Statement stmt2 = con2.createStatement();
			ResultSet rs2 = null;
			// Selects the provenance database, so the unqualified table names in the queries
			// (document, relation and the temp tables) resolve there.
			stmt.executeQuery("use " + provmandb);
			// Excludes workflow ids that already appear as a Document key. The first query stores
			// the workflow id as DocumentKey, so running the program again converts only new
			// workflows.
			String query = "select * from "+gusedb+".workflow where "+condition
					+"id not in (select documentKey from "+provmandb+".Document)";
			System.out.println(query);
			rs2 = stmt2.executeQuery(query);

			// Running counter, starting at 1, used only for the progress line printed for each
			// workflow.
			int j=1;
			while(rs2.next()){
				System.out.println(j++ +"- workflow id: "+rs2.getString("id")+"("+rs2.getString("name")+")");
				for(int i=0; i< queries.length; i++){
					// Writes the result back into the array. After the first workflow no
					// "#gusedb." remains, so later passes change nothing. The pattern is a regex,
					// so its dot matches any character.
					queries[i][0] = queries[i][0].replaceAll("#gusedb.", gusedb+".");
					// The #docId# substitution is not stored, so the template keeps its
					// placeholder and can be filled in again with the next workflow's id.
					stmt.executeUpdate(queries[i][0].replaceAll("#docId#",rs2.getString("id")));
				}
			}
			con.close();
		}
		catch (SQLException sE)
		{
			// Any failure ends the whole conversion at that point. With JDBC's default
			// auto-commit, rows from statements that already ran stay in the database.
			sE.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
