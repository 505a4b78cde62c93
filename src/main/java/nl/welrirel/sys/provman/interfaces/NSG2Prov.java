/*
 * Reads a MySQL processing database named in a properties resource and turns its records into
 * provenance documents or an HTML canvas page. A static block loads the connection settings, and
 * the query methods use them to open the shared static connections con and con2. extractOneGraph
 * and extractAllGraphs run caller-given SQL templates after filling in document and database
 * placeholders. The dataHistory methods walk DataElement, SubmissionIO and Submission rows to link
 * data entities and submissions through Used and WasGeneratedBy relations. dataHistory and
 * dataHistory3 never open a connection themselves, so con must already be open, as main ensures
 * before calling dataHistory3; dataHistory3 and htmlGraph emit drawing calls that depend on the
 * script helpers placed between getHeader and getFooter.
 */
package nl.welrirel.sys.provman.interfaces;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import nl.welrirel.sys.provman.methods.Activity;
import nl.welrirel.sys.provman.methods.ActivityAttributes;
import nl.welrirel.sys.provman.methods.Document;
import nl.welrirel.sys.provman.methods.Entity;
import nl.welrirel.sys.provman.methods.EntityAttributes;
import nl.welrirel.sys.provman.methods.Relation;
import nl.welrirel.sys.provman.methods.Used;
import nl.welrirel.sys.provman.methods.WasGeneratedBy;

public class NSG2Prov {

	static  ProvmanPersistence pp = new ProvmanPersistence();

	static String connectionURL = null;
	/**
	 * Copied from connectionURL, so con and con2 always reach the same database.
	 */
	static String connectionURL2 = null;
	/**
	 * Shared connection: main, extractAllGraphs and dataHistory2 open it. dataHistory and
	 * dataHistory3 use it without opening it, so a method that has closed it leaves those readers
	 * with a closed connection.
	 */
	static Connection con = null;
	static Connection con2 = null;
	/**
	 * nsgDB is set by the static block and substituted for the #nsgDB. prefix in extractAllGraphs.
	 */
	static String provmanDB=null, nsgDB=null; 
	static String userName = "", userPassword = "";

	static {
		// Runs once when the class loads, before any method reads the connection settings. An
		// IOException is only printed, which leaves the remaining fields at their initial values;
		// getProperty yields null for a missing key.
		Properties prop = new Properties();
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// Looked up through the context class loader, so the file must sit at the root of the
		// class path.
		InputStream stream = loader.getResourceAsStream("NSG2Prov.properties");
		if(stream==null)
			System.out.println("proprieties file for NSG2Prov is missing (NSG2Prov.properties)");
		try {
			prop.load(stream);
			connectionURL = prop.getProperty("NSGdb-uri");
			connectionURL2 = connectionURL;
			nsgDB = connectionURL.substring(connectionURL.lastIndexOf("/")+1, connectionURL.length());
			userName = prop.getProperty("userName");
			userPassword = prop.getProperty("userPassword");
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Opens con and prints the HTML history page of data element 3918 through dataHistory3, which
	 * depends on con being open.
	 */
	public static void main(String[] args) throws SQLException {
		try {
			// Registers the MySQL driver with DriverManager; a missing driver is only printed and
			// execution continues.
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		try {
			con = DriverManager.getConnection(connectionURL, userName, userPassword);
			// create the statement object
			Statement stmt = con.createStatement();
			stmt.executeQuery("select * from DataElement");
			dataHistory3(3918L);

			con.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs each SQL template in queries[i][0] on a fresh con2, with every #docId# replaced by
	 * docId; queries[i][1] is only a label that is printed. The result is always 0. An
	 * SQLException is printed rather than thrown, and it skips the remaining templates.
	 */
	public static int extractOneGraph(int docId, String[][] queries){
		try {
			try {
				Class.forName("com.mysql.jdbc.Driver");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			con2 = DriverManager.getConnection(connectionURL2, userName, userPassword);
			// create the statement object
			Statement stmt2 = con2.createStatement();

			for (int i = 0; i < queries.length; i++) {
				// The update runs inside the printed string, so removing this print also removes
				// the update. Here the printed row count is the executeUpdate result.
				System.out.println(i+": "+queries[i][1]+": "+queries[i][0].replaceAll("#docId#", String.valueOf(docId))+"\n\t--> "+stmt2.executeUpdate(queries[i][0].replaceAll("#docId#", String.valueOf(docId)))+" records");
			}

			con2.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return 0;
	}


	/**
	 * Applies the templates to every Processing row whose ProcessingID is not yet a DocumentKey in
	 * provman.Document, and returns how many rows it handled. Unlike the other methods, it lets
	 * SQLException reach the caller.
	 */
	public static int extractAllGraphs(String[][] queries) throws SQLException{
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		con = DriverManager.getConnection(connectionURL, userName, userPassword);
		con2 = DriverManager.getConnection(connectionURL2, userName, userPassword);

		// create the statement object
		Statement stmt = con.createStatement();
		Statement stmt2 = con2.createStatement();
		// Rows are read through stmt2 on con2 while updates go through stmt on con, because
		// re-executing a Statement closes its open ResultSet.
		ResultSet rs2 = stmt2.executeQuery("select * from Processing where ProcessingID not in (select DocumentKey from provman.Document)"); 
		int j=1;
		while(rs2.next()){
			System.out.println(j++ +"- Processing id: "+rs2.getString("ProcessingID")+"("+rs2.getString("ProcessingName")+": "+rs2.getString("ProcessingDescription")+")");

			for (int i = 0; i < queries.length; i++) {
				// Rewrites the caller's array in place. Once the first row has replaced #nsgDB.
				// with the database name, later rows find nothing to replace. As a regex, the dot
				// matches any character. #docId# stays in the array, so each row substitutes its
				// own ProcessingID.
				queries[i][0] = queries[i][0].replaceAll("#nsgDB.", nsgDB+".");
				stmt.executeUpdate(queries[i][0].replaceAll("#docId#", rs2.getString("ProcessingID")));
			}
		}
		con.close();
		con2.close();
		// j starts at 1 and rises once per row, e.g. three rows leave j at 4 and return 3.
		return j-1;
	}

	/**
	 * Builds a one-step forward history. The data element becomes an input Entity, each Done
	 * submission that took it as Input becomes an Activity joined by Used, and each Output of such
	 * a submission becomes an Entity joined by WasGeneratedBy. Returns null when the DataID has no
	 * DataElement row or a query fails. It opens and closes both con and con2.
	 */
	public static Document dataHistory2(Long dataId){
		Document doc = new Document();
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		try {
			con = DriverManager.getConnection(connectionURL,userName,userPassword);
			con2 = DriverManager.getConnection(connectionURL2, userName, userPassword);
			// create the statement object
			Statement stmt = con2.createStatement();
			// Three Statements are needed because the three result sets stay open nested inside
			// each other, and a new query on one Statement would close its current result.
			Statement stmt2 = con2.createStatement();
			Statement stmt3 = con2.createStatement();
			ResultSet rs = stmt.executeQuery("select * from DataElement where DataID="+dataId); 


			Entity entity = new Entity();
			if(rs.next()){
				entity.setDbId(Long.valueOf(rs.getString("DataID")));
				entity.setId("input");
				entity.setValue(rs.getString("Name"));
			}
			else 
				return null;
			rs.close();

			rs = stmt.executeQuery("select * from SubmissionIO where Type='Input' and DataID="+dataId); 
			int j=1;
			// The document gets dbId 1 whatever dataId is.
			doc.setDbId(1L);
			doc.setId("Data Hisotory");
			doc.getEntities().add(entity);
			while(rs.next()){
				Long subId = Long.valueOf(rs.getString("SubmissionID"));
				System.out.println(j++ +"- Submission id: "+subId);
				ResultSet rs2 = stmt2.executeQuery("select * from Submission where SubmissionID="+subId+" and Status='Done'"); 
				while(rs2.next()){
					Activity activity = new Activity();
					activity.setDbId(subId);
					activity.setId(rs2.getString("Name"));
					activity.setStatus(rs2.getString("Status"));

					Used used = new Used();
					doc.getActivities().add(activity);
					used.setEntity(entity);
					used.setActivity(activity);
					doc.getRelations().add(used);

					ResultSet rs3 = stmt3.executeQuery("select e.DataID, e.Name from SubmissionIO s, DataElement e " +
							"where e.DataID=s.DataID and s.Type='Output' and SubmissionID="+subId);
					while(rs3.next()){

						Entity entity2 = new Entity();
						entity2.setDbId(Long.valueOf(rs3.getString("DataID")));
						entity2.setId("output");
						entity2.setValue(rs3.getString("Name"));
						WasGeneratedBy wgb = new WasGeneratedBy();
						
						doc.getEntities().add(entity2);
						wgb.setEntity(entity2);
						wgb.setActivity(activity);
						doc.getRelations().add(wgb);
					}
				}
			}
			con.close();
			con2.close();
			return doc;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Walks backward from a data element through the chain of Done submissions that produced it,
	 * alternating output entities and activities, and returns the Document built so far. It
	 * depends on con already being open and never closes it. Each step uses only the first
	 * SubmissionIO Output row for the current DataID, and the method returns null as soon as a
	 * DataID has no DataElement row.
	 */
	public static Document dataHistory(Long dataId){
		Document doc = new Document();
		doc.setDbId(dataId);
		doc.setId("Data Hisotory");
		try {
			// create the statement object
			Statement stmt = con.createStatement();
			Statement stmt2 = con.createStatement();
			Statement stmt3 = con.createStatement();
			Statement stmt4 = con.createStatement();
			ResultSet rs=null, rs2=null, rs3=null, rs4=null;
			Long subId=1L;
			Entity entity;
			// The walk stops by returning when an element has no producer, or when dataId becomes
			// null because the submission is not Done or none of its inputs was itself produced.
			while(dataId!=null&&subId!=null){
				System.out.print("data_"+dataId+"<-");
				rs = stmt.executeQuery("select * from DataElement where DataID="+dataId);
				entity = new Entity();
				if(rs.next()){
					entity.setDbId(Long.valueOf(rs.getString("DataID")));
					entity.setId("output");
					entity.setValue(rs.getString("Name"));
				}
				else 
					return null;
				rs.close();
				rs = stmt.executeQuery("select * from SubmissionIO where Type='Output' and DataID="+dataId); 
				// Added before the producer check, so the last element, which no submission
				// produced, is still in the returned document.
				doc.getEntities().add(entity);
				if(rs.next()){
					if(subId!=null)
						subId = Long.valueOf(rs.getString("SubmissionID"));
					else 
						return doc;
				}
				else 
					return doc;
				rs2 = stmt2.executeQuery("select * from Submission where SubmissionID="+subId+" and Status='Done'");
				System.out.print("subm_"+subId+"<-");
				if(!rs2.isBeforeFirst())
					dataId=null; // made by a submission that is not done: the history ends here
				// After a row is handled, dataId stays null unless a produced input was found, so
				// without one the inner and outer loops both end.
				while(rs2.next() && dataId!=null){
					Activity activity = new Activity();
					activity.setDbId(subId);
					activity.setId(rs2.getString("Name"));
					activity.setStatus(rs2.getString("Status"));
					
					WasGeneratedBy wgb = new WasGeneratedBy();
					doc.getActivities().add(activity);
					wgb.setEntity(entity);
					wgb.setActivity(activity);
					doc.getRelations().add(wgb);

					rs3 = stmt3.executeQuery("select e.DataID, e.Name, s.SubmissionID from SubmissionIO s, DataElement e " +
							"where e.DataID=s.DataID and s.Type='Input' and SubmissionID="+subId);
					// Cleared so that only an input that is itself some submission's output
					// continues the walk. If several inputs are produced, the last one read wins,
					// and the others remain only as Used entities.
					dataId=null;
					while(rs3.next()){
						
						Entity entity2 = new Entity();
						entity2.setDbId(Long.valueOf(rs3.getString("DataID")));
						entity2.setId("input");
						entity2.setValue(rs3.getString("Name"));
						
						Used used = new Used();
						doc.getEntities().add(entity2);
						used.setEntity(entity2);
						used.setActivity(activity);
						doc.getRelations().add(used);
						
						// A produced input is added here as an input Entity and is added again in
						// the next pass as a separate output Entity for the same DataID.
						rs4 = stmt4.executeQuery("select * from SubmissionIO where Type='Output' and DataID="+rs3.getString("DataID"));
						if(rs4.next()){
							dataId=entity2.getDbId();
							System.out.print("data_"+dataId+"<-");
						}
						rs4.close();
					}
					rs3.close();
				}
				rs2.close();
				rs.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return doc;
	}

	/**
	 * Performs the same backward walk as dataHistory on the already open con, and at the same time
	 * builds canvas script that draws the chain top to bottom. It prints the whole HTML page to
	 * standard output before returning the Document. x stays at 10, y moves down h=120 pixels for
	 * each ellipse or rectangle drawn, j counts drawn activities, and di offsets the side notes.
	 * It returns null, with nothing printed, when a DataID has no DataElement row.
	 */
	public static Document dataHistory3(Long dataId){
		String code="", color="#000000", color2="#0099ff";
		int x=10,y=10, h=120, j=0;
		Document doc = new Document();
		doc.setDbId(dataId);
		doc.setId("Data Hisotory");
		try {
			// create the statement object
			Statement stmt = con.createStatement();
			Statement stmt2 = con.createStatement();
			Statement stmt3 = con.createStatement();
			Statement stmt4 = con.createStatement();
			ResultSet rs=null, rs2=null, rs3=null, rs4=null;
			Long subId=1L;
			Entity entity;
			int di=0;
			// A frame ellipse 3 pixels up and left and 6 pixels wider and taller, drawn under the
			// first element's ellipse so the queried data gets a border.
			code += "end   = drawEllipse(ctx, "+(x-3)+", "+(y-3)+", w+6, h/2+6,'#ffffcc');\n";
			while(dataId!=null&&subId!=null){
				System.out.print("data_"+dataId+"<-");
				rs = stmt.executeQuery("select * from DataElement where DataID="+dataId);
				entity = new Entity();
				if(rs.next()){
					entity.setDbId(Long.valueOf(rs.getString("DataID")));
					entity.setId("output");
					entity.setValue(rs.getString("Name"));
				}
				else 
					return null;
				// end keeps the point drawEllipse returns; it becomes the target of the arrow from
				// the producing submission's rectangle one row below.
				code += "end   = drawEllipse(ctx, "+x+", "+y+", w, h/2,'#ffffcc');\n";
				code += "drawText(ctx, "+x+", "+y+",'"+color+"', '"+jsText(entity.getValue())+"');\n";
				// Side notes fall at y plus 0, 12, 36, 48 and 60, to the right of the node. These
				// columns must be read from rs before it closes further down.
				code += "drawText2(ctx, "+(x)+", "+(y+di)+",'#99ccff', 'Subject: "+jsText(rs.getString("Subject"))+"');\n";
				di+=12;
				code += "drawText2(ctx, "+(x)+", "+(y+di)+",'#99ccff', 'ScanId: "+jsText(rs.getString("ScanID"))+"');\n";
				di+=24;
				code += "drawText2(ctx, "+(x)+", "+(y+di)+",'#99ccff', 'Data Type: "+jsText(rs.getString("Type"))+"');\n";
				di+=12;
				code += "drawText2(ctx, "+(x)+", "+(y+di)+",'#99ccff', 'format: "+jsText(rs.getString("Format"))+"');\n";
				di+=12;
				code += "drawText2(ctx, "+(x)+", "+(y+di)+",'#99ccff', 'Date: "+jsText(rs.getString("Date"))+"');\n";
				di=0;
				rs.close();
				// Each drawn node moves y down one row, e.g. the first element sits at 10 and its
				// producer's rectangle at 130.
				y+=h;
				rs = stmt.executeQuery("select * from SubmissionIO where Type='Output' and DataID="+dataId); 
				doc.getEntities().add(entity);
				if(rs.next()){
					if(subId!=null)
						subId = Long.valueOf(rs.getString("SubmissionID"));
					else 
						return doc;
				}
				else 
					return doc;
				rs2 = stmt2.executeQuery("select * from Submission where SubmissionID="+subId+" and Status='Done'");
				System.out.print("subm_"+subId+"<-");
				if(!rs2.isBeforeFirst())
					dataId=null; // made by a submission that is not done: the history ends here
				while(rs2.next() && dataId!=null){
					Activity activity = new Activity();
					activity.setDbId(subId);
					activity.setId(rs2.getString("Name"));
					activity.setStatus(rs2.getString("Status"));
					
					WasGeneratedBy wgb = new WasGeneratedBy();
					doc.getActivities().add(activity);
					wgb.setEntity(entity);
					wgb.setActivity(activity);
					doc.getRelations().add(wgb);
					String fcolor = getColor(activity.getStatus());
					// start is the rectangle's top-left corner. arrow runs from its top centre up
					// to the bottom of the end ellipse, whose bottom lies h/2 above the rectangle.
					code += "start   = rectangle(ctx, "+x+", "+y+", '"+fcolor+"');\n";
					code += "drawText(ctx, "+x+", "+y+",'"+color+"', '"+jsText(activity.getId())+"');\n";
					code += "drawText3(ctx, "+x+", "+y+",'"+color2+"', 'Version: ');\n";
					code += "drawText2(ctx, "+(x)+", "+(y+di)+",'"+color2+"', 'Status: "+jsText(rs2.getString("Status"))+"');\n";
					di+=12;
					code += "drawText2(ctx, "+(x)+", "+(y+di)+",'"+color2+"', 'Start: ');\n";
					di+=24;
					code += "drawText2(ctx, "+(x)+", "+(y+di)+",'"+color2+"', 'End: ');\n";
					di+=12;
					code += "drawText2(ctx, "+(x)+", "+(y+di)+",'"+color2+"', 'User: ');\n";
					di=0;
					for(ActivityAttributes attribute: activity.getAttributes()){
						code += "drawText2(ctx, "+(x)+", "+(y)+",'#F00000', '"+jsText(attribute.getKey())+": "+jsText(attribute.getValue())+"');\n";
					}
					code += "ctx.lineWidth = 1;\n";
					code += "ctx.fillStyle = ctx.strokeStyle = '#990000';\n";
					code += "arrow(ctx,start,end,5);\n";
					// From the second activity on, the ellipse just drawn is an input of the
					// previous activity, so arrow2 links its top to the bottom of that rectangle
					// one row up. The first element has no row above it.
					if(j>0)
						code += "arrow2(ctx,end,5);\n";
					// y is moved past the rectangle first, so an unproduced input drawn below
					// lands in the next row.
					y+=h;
					j++;
					rs3 = stmt3.executeQuery("select e.DataID, e.Name, s.SubmissionID, e.Subject, e.ScanID, e.Type, e.Format, e.Date from SubmissionIO s, DataElement e " +
							"where e.DataID=s.DataID and s.Type='Input' and SubmissionID="+subId);
					dataId=null;
					while(rs3.next()){

						Entity entity2 = new Entity();
						entity2.setDbId(Long.valueOf(rs3.getString("DataID")));
						entity2.setId("input");
						entity2.setValue(rs3.getString("Name"));
						
						Used used = new Used();
						doc.getEntities().add(entity2);
						used.setEntity(entity2);
						used.setActivity(activity);
						doc.getRelations().add(used);

						rs4 = stmt4.executeQuery("select * from SubmissionIO where Type='Output' and DataID="+rs3.getString("DataID"));
						if(rs4.next()){
							dataId=entity2.getDbId();
							System.out.print("data_"+dataId+"<-");
						}
						else{
							code += "end   = drawEllipse(ctx, "+x+", "+y+", w, h/2,'#ffffcc');\n";
							code += "drawText(ctx, "+x+", "+y+",'"+color+"', '"+jsText(entity2.getValue())+"');\n";
							code += "arrow2(ctx,end,5);\n";
							code += "drawText2(ctx, "+(x)+", "+(y+di)+",'#99ccff', 'Subject: "+jsText(rs3.getString("Subject"))+"');\n";
							di+=12;
							code += "drawText2(ctx, "+(x)+", "+(y+di)+",'#99ccff', 'ScanId: "+jsText(rs3.getString("ScanID"))+"');\n";
							di+=24;
							code += "drawText2(ctx, "+(x)+", "+(y+di)+",'#99ccff', 'Data Type: "+jsText(rs3.getString("Type"))+"');\n";
							di+=12;
							code += "drawText2(ctx, "+(x)+", "+(y+di)+",'#99ccff', 'format: "+jsText(rs3.getString("Format"))+"');\n";
							di+=12;
							code += "drawText2(ctx, "+(x)+", "+(y+di)+",'#99ccff', 'Date: "+jsText(rs3.getString("Date"))+"');\n";
							di=0;
							y+=h;
						}
						rs4.close();
					}
					rs3.close();
				}
				rs2.close();
				rs.close();
			} // while
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// -999 in the header is the canvas height, replaced by the final y. For example, an
		// element, its producer and one unproduced input give 10+120+120+120 = 370. The page is
		// printed even after a caught SQLException.
		System.out.print(getHeader().replaceAll("-999", String.valueOf(y))+code+ getFooter());
		return doc;
	}


	/**
	 * Draws only the Used relations of a Document, in list order, as one column; other relation
	 * types are skipped. Each Used gives the entity ellipse, the activity rectangle 120 pixels
	 * below it, and an arrow from the rectangle up to the ellipse. The page is returned rather
	 * than printed.
	 */
	public static String htmlGraph(Document myGraph){
		String code="";
		int x=10,y=10, h=120, j=0;
		for(Relation relation :myGraph.getRelations()){
			if(relation instanceof Used){
				Used used =(Used)relation;
				Activity activity = used.getActivity();
				Entity entity = used.getEntity();
				code += "end   = drawEllipse(ctx, "+x+", "+y+", w, h/2,'#ffffcc');\n";
				code += "drawText(ctx, "+x+", "+y+",'#F00000', '"+jsText(entity.getValue())+"');\n";
				for(EntityAttributes attribute: entity.getAttributes()){
					code += "drawText2(ctx, "+(x)+", "+(y)+",'#F00000', '"+jsText(attribute.getKey())+": "+jsText(attribute.getValue())+"');\n";
				}
				y+=h;
				String color = getColor(activity.getStatus());
				
				code += "start   = rectangle(ctx, "+x+", "+y+", '"+color+"');\n";
				code += "drawText(ctx, "+x+", "+y+",'#F00000', '"+jsText(activity.getId())+"');\n";
				for(ActivityAttributes attribute: activity.getAttributes()){
					code += "drawText2(ctx, "+(x)+", "+(y)+",'#F00000', '"+jsText(attribute.getKey())+": "+jsText(attribute.getValue())+"');\n";
				}
				code += "ctx.lineWidth = 1;\n";
				code += "ctx.fillStyle = ctx.strokeStyle = '#990000';\n";
				code += "arrow(ctx,start,end,5);\n";
				// From the second Used on, arrow2 links the new ellipse up to the previous Used's
				// rectangle one row above, whether or not the two share any data.
				if(j>0)
					code += "arrow2(ctx,end,5);\n";
				y+=h;
				j++;
			}
		}
		// Each Used adds 240 to y, e.g. two give a canvas height of 10+480 = 490.
		return getHeader().replaceAll("-999", String.valueOf(y))+code+ getFooter();
	}

	/**
	 * Opens the page with a 500-wide canvas whose height is the -999 placeholder that callers
	 * replace. The script sets node sizes w and h, with h matching the Java h of 120, draws twenty
	 * random background circles, and declares the start and end variables the generated code
	 * assigns. randomCircle is defined in getFooter; JavaScript hoists function declarations, so
	 * the call works.
	 */
	private static String getHeader(){
		return "\n"+
				"<!DOCTYPE html><head>\n" +
				"  <meta charset=\"utf-8\">\n"+
				"<title>HTML5 Canvas Shape Edge Detection (for Arrow)</title><style type=\"text/css\">\n"+
				"body { background:#eee; margin:2em 4em; text-align:center; }\n"+
				"canvas { background:#fff; border:1px solid #666 }\n"+
				"</style></head><body>\n"+
				"\n"+
				"<canvas width=500 height=-999></canvas>\n"+
				"\n"+
				"<script type=\"text/javascript\">\n" +
				"\n"+
				"var w = 250;\n" +
				"\n"+
				"var h = 120;\n" +
				"\n"+
				"var ctx = document.querySelector('canvas').getContext('2d');\n" +
				"\n"+
				"for (var i=0;i<20;++i) randomCircle(ctx,'#f7f3f7');\n" +
				"\n"+
				"var start = 0;\n" +
				"var end = 0;\n"+
				"";
	}

	/**
	 * Ends the script with the helpers the generated code calls, then closes the page. arrow draws
	 * a line from p1's top centre up to h/2 below p2's top, with an upward head. arrow2 draws a
	 * line from p1's top up by h/2, with the head at the upper end. drawText writes inside a node,
	 * drawText2 writes to its right at x+w+5, and drawText3 writes near the node's lower edge.
	 */
	private static String getFooter(){
		return "function arrow(ctx,p1,p2,size){\n" +
				"    var dist = 10;\n"+
				"    ctx.beginPath();\n"+
				"    ctx.fillStyle = '#990000'\n"+
				"    ctx.lineCap = 'round';\n"+
				"    ctx.moveTo(p1.x+w/2, p1.y);\n"+
				"    ctx.lineTo(p1.x+w/2,p2.y+h/2); // 50 + 10 of the ellipse\n"+
				"    ctx.stroke();\n"+
				"    ctx.moveTo(p1.x+w/2,p2.y+h/2);\n"+ 
				"    ctx.lineTo(p1.x+w/2-size, p2.y+h/2+size*2.5);\n"+
				"    ctx.lineTo(p1.x+w/2+size, p2.y+h/2+size*2.5);\n"+
				"    ctx.closePath();\n"+
				"    ctx.fill();\n"+
				"  }\n"+
				" function arrow2(ctx,p1,size){\n" +
				"   var dist = 10;\n"+
				"   ctx.beginPath();\n"+
				"   ctx.fillStyle = '#990000'\n"+
				"   ctx.lineCap = 'round';\n"+
				"   ctx.moveTo(p1.x+w/2, p1.y-h/2);\n"+
				"   ctx.lineTo(p1.x+w/2, p1.y);\n"+
				"   ctx.stroke();\n"+
				"   ctx.moveTo(p1.x+w/2, p1.y-h/2);\n"+
				"   ctx.lineTo(p1.x+w/2-size, p1.y-h/2+size*2.5);\n"+
				"   ctx.lineTo(p1.x+w/2+size, p1.y-h/2+size*2.5);\n"+
				"   ctx.closePath();\n"+
				"   ctx.fill();\n"+
				" }\n"+
				" function rectangle(ctx,x, y, color){\n"+
				"   ctx.fillStyle = color;\n"+
				"   ctx.fillRect(x,y,w,h/2);\n"+
				"   ctx.strokeRect(x,y,w,h/2);\n"+
				"   ctx.fillStyle = '#FFFFFF';\n"+
				"   ctx.font = \"24px Arial\";\n"+
				"  return {x:x,y:y};\n"+
				" }\n"+
				" function drawText(ctx,x, y, color, txt){\n"+
				"   ctx.fillStyle = color;\n"+
				"   ctx.font = \"bold 12px Verdana\";\n"+
				"   //ctx.strokeText(txt,x+20,y+5+h/4);\n"+
				"   ctx.fillText(txt,x+20,y+5+h/4);\n"+
				"   ctx.fillStyle = '#00000';\n"+
				" }\n"+
				" function drawText2(ctx,x, y, color, txt){\n"+
				"   ctx.fillStyle = color;\n"+
				"   ctx.font = \"12px Calibri\";\n"+
				"   ctx.fillText('- ' + txt,x+w+5,y+10);\n"+
				" }\n"+
				" function drawText3(ctx,x, y, color, txt){\n"+
				"   ctx.fillStyle = color;\n"+
				"   ctx.font = \"12px Calibri\";\n"+
				"   ctx.fillText('- ' + txt,x+30,y+h/2-8);\n"+
				" }\n"+
				" function circle(ctx,x,y, color){\n"+
				"   ctx.beginPath();\n"+
				"   ctx.arc(x, y, 50, 0, 20, false);\n" +
				"   ctx.fillStyle = color;\n"+
				"   ctx.fill();\n" +
				"   ctx.stroke();\n"+
				"   return {x:x,y:y};\n" +
				" }\n"+
				" function circle(ctx,x,y, color){\n"+
				"   ctx.save();\n"+
				"   //ctx.translate(canvas.width/2, ctx.height/2);\n"+
				"   //ctx.scale(2, 1);\n"+
				"   ctx.beginPath();\n"+
				"   ctx.arc(x+w/2, y, 50, 0, Math.PI * 2, false);\n" +
				"   ctx.fillStyle = color;\n"+
				"   ctx.fill();\n" +
				"   ctx.stroke();\n"+
				"   return {x:x,y:y};\n" +
				" }\n"+
				" function randomCircle(ctx,color){\n"+
				"   ctx.save();\n" +
				"   ctx.beginPath();\n"+
				"   ctx.arc(\n" +
				"     Math.round(Math.random()*(ctx.canvas.width  - 100) + 50),\n" +
				"     Math.round(Math.random()*(ctx.canvas.height - 100) + 50),\n" +
				"     Math.random()*20 + 10,\n" +
				"     0, Math.PI * 2, false\n" +
				"   );\n"+
				"   ctx.fillStyle = color;\n"+
				"   ctx.fill();\n" +
				"   ctx.restore();\n" +
				" }\n"+
				" function drawEllipse(ctx, x, y, w, h, color) {\n"+
				"   var kappa = .5522848,\n"+
				"       ox = (w / 2) * kappa, \n"+
				"       oy = (h / 2) * kappa, \n"+
				"       xe = x + w,           \n"+
				"       ye = y + h,           \n"+
				"       xm = x + w / 2,       \n"+
				"       ym = y + h / 2;       \n"+
				"   ctx.beginPath();\n"+
				"   ctx.moveTo(x, ym);\n"+
				"   ctx.bezierCurveTo(x, ym - oy, xm - ox, y, xm, y);\n"+
				"   ctx.bezierCurveTo(xm + ox, y, xe, ym - oy, xe, ym);\n"+
				"   ctx.bezierCurveTo(xe, ym + oy, xm + ox, ye, xm, ye);\n"+
				"   ctx.bezierCurveTo(xm - ox, ye, x, ym + oy, x, ym);\n"+
				"      ctx.fillStyle = color;\n"+
				"       ctx.fill();\n" +
				"   ctx.closePath();\n"+
				"   ctx.stroke();\n"+
				"   return {x:x,y:y};\n" +
				" }\n"+
				"   </script>\n" +
				" </body></html>\n";
	}

	/** The text for a quoted string of the page's script: backslashes, quotes, line ends and tags escaped. */
	private static String jsText(String text){
		// String.valueOf turns null into the text null. Backslashes are doubled first, so the
		// backslashes that later replacements add are not doubled again. Turning < into \x3c keeps
		// a value such as </script> from ending the script element.
		return String.valueOf(text).replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r").replace("<", "\\x3c");
	}

	/**
	 * Maps a submission status to a rectangle fill. Done, Failed and On Hold each have their own
	 * color, and null or any other status gets the default. Matching is exact and case-sensitive.
	 */
	private static String getColor(String status){
		String color = "#3333ff";
		if(status!=null&&status.equals("Done")){
			color = "#33ff00";
		}
		else if(status!=null&&status.equals("Failed")){
			color = "#ff0000";
		}
		else if(status!=null&&status.equals("On Hold")){
			color = "#ff6633";
		}
		return color;
	}
}
