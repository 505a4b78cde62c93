package nl.welrirel.sys.provman.interfaces;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.time.Duration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import nl.welrirel.sys.provman.methods.Activity;
import nl.welrirel.sys.provman.methods.Agent;
import nl.welrirel.sys.provman.methods.Document;
import nl.welrirel.sys.provman.methods.Entity;
import nl.welrirel.sys.provman.methods.Relation;

class NSG2ProvTest {
	static final String[][] QUERIES = {
			{ "insert into provman.Document (DocumentKey, DocumentId) (select ProcessingID, ProcessingName from #nsgDB.Processing where ProcessingID=#docId#)",
					"creating document" } };

	@BeforeEach
	void arrange() throws Exception {
		TestDb.load("nsg", "stubs/nsg.sql");
		TestDb.deleteDocuments(7001, null);
		TestDb.update("provman", new Object[0], "insert ignore into Document (DocumentKey, DocumentId) values (180, 'stored')");
	}

	@AfterEach
	void cleanUp() throws Exception {
		TestDb.deleteDocuments(7001, "stored");
	}

	@Test
	void mainPrintsTheHistoryBackToTheRawData() throws Exception {
		String out = TestDb.printed(() -> NSG2Prov.main(new String[0]));
		assertTrue(out.startsWith("data_3918<-subm_2001<-data_3917<-data_3917<-subm_2000<-\n<!DOCTYPE html>"), out);
		assertTrue(out.contains("drawText(ctx, 10, 10,'#000000', 'scan_s12_fa_atlas.nii');"), out);
		assertTrue(out.contains("'Subject: S12'") && out.contains("'ScanId: scan-0042'") && out.contains("'Data Type: raw'")
				&& out.contains("'format: NIfTI'") && out.contains("'Date: 2015-03-04 08:30:00.0'"), out);
		assertTrue(out.contains("start   = rectangle(ctx, 10, 130, '#33ff00');"), out);
		// the raw scan ends the history: it is drawn, and nothing was read before it
		assertTrue(out.contains("'scan_s12.nii'") && !out.contains("Tractography"), out);
		assertTrue(out.endsWith("</html>\n"), out);
	}

	@Test
	void pageTextKeepsItsQuotesInsideTheScriptStrings() throws Exception {
		TestDb.update("nsg", new Object[0], "update DataElement set Name='patient''s scan.nii', Subject='O''Neil' where DataID=3901");
		String out = TestDb.printed(() -> NSG2Prov.main(new String[0]));
		assertTrue(out.contains("'patient\\'s scan.nii');") && out.contains("'Subject: O\\'Neil');"), out);
		ProvmanFactory f = new ProvmanFactory();
		Entity data = f.newEntity("data");
		data.setValue("patient's scan.nii");
		Activity job = f.newActivity("job");
		String page = NSG2Prov.htmlGraph(f.newProvGraph("d", new Activity[] { job }, new Entity[] { data }, new Agent[0],
				new Relation[] { f.newUsed("u", job, data) }, null));
		assertTrue(page.contains("'#F00000', 'patient\\'s scan.nii');"), page);
	}

	@Test
	void historyEndsAtDataThatASubmissionNotDoneMade() throws Exception {
		TestDb.update("nsg", new Object[0], "insert into DataElement (DataID, Name) values (3919, 'tracts.trk')",
				"insert into SubmissionIO values (2002, 3919, 'Output')");
		NSG2Prov.con = TestDb.connect("nsg");
		String out = TestDb.printed(() -> assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
			assertEquals(1, NSG2Prov.dataHistory(3919L).getEntities().size());
			assertEquals(1, NSG2Prov.dataHistory3(3919L).getEntities().size());
		}));
		NSG2Prov.con.close();
		assertTrue(out.startsWith("data_3919<-subm_2002<-data_3919<-subm_2002<-\n<!DOCTYPE html>"), out);
	}

	@Test
	void dataHistory2LeavesOutSubmissionsThatAreNotDone() {
		Document doc = NSG2Prov.dataHistory2(3917L);
		assertEquals(1, doc.getActivities().size());
		assertEquals("Atlas registration", doc.getActivities().iterator().next().getId());
		assertEquals(2, doc.getEntities().size());
		assertEquals(2, doc.getRelations().size());
	}

	@Test
	void htmlGraphDrawsTheUsedRelationsInTheirStatusColours() {
		ProvmanFactory f = new ProvmanFactory();
		Entity data = f.newEntity("data");
		data.setValue("scan.nii");
		String[] statuses = { "Done", "Failed", "On Hold", "Queued" };
		Activity[] activities = new Activity[statuses.length];
		Relation[] relations = new Relation[statuses.length + 1];
		for (int i = 0; i < statuses.length; i++) {
			activities[i] = f.newActivity(statuses[i] + " job");
			activities[i].setStatus(statuses[i]);
			relations[i] = f.newUsed("u", activities[i], data);
		}
		relations[statuses.length] = f.newWasGeneratedBy("g", data, activities[0]);
		String page = NSG2Prov.htmlGraph(f.newProvGraph("d", activities, new Entity[] { data }, new Agent[0], relations, null));
		assertTrue(page.contains("drawText(ctx, 10, 10,'#F00000', 'scan.nii');"), page);
		assertTrue(page.contains("rectangle(ctx, 10, 130, '#33ff00')") && page.contains("rectangle(ctx, 10, 370, '#ff0000')")
				&& page.contains("rectangle(ctx, 10, 610, '#ff6633')") && page.contains("rectangle(ctx, 10, 850, '#3333ff')"), page);
		assertFalse(page.contains("1090"), page);
	}

	@Test
	void extractAllGraphsSkipsAProcessingAlreadyInProvman() throws Exception {
		assertEquals(1, NSG2Prov.extractAllGraphs(QUERIES));
		try (Connection c = TestDb.connect("provman");
				ResultSet rs = c.createStatement().executeQuery("select DocumentId from Document where DocumentKey=7001")) {
			assertTrue(rs.next());
			assertEquals("Atlas registration", rs.getString(1));
		}
	}

	@Test
	void extractOneGraphRunsTheTemplatesForOneProcessing() throws Exception {
		NSG2Prov.extractOneGraph(7001, new String[][] { { QUERIES[0][0].replace("#nsgDB.", ""), "creating document" } });
		try (Connection c = TestDb.connect("provman");
				ResultSet rs = c.createStatement().executeQuery("select count(*) from Document where DocumentKey=7001")) {
			rs.next();
			assertEquals(1, rs.getInt(1));
		}
	}
}
