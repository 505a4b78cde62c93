package nl.welrirel.sys.provman.interfaces;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import nl.welrirel.sys.provman.methods.Activity;
import nl.welrirel.sys.provman.methods.AlternateOf;
import nl.welrirel.sys.provman.methods.Document;
import nl.welrirel.sys.provman.methods.Entity;
import nl.welrirel.sys.provman.methods.EntityAttributes;
import nl.welrirel.sys.provman.methods.Relation;
import nl.welrirel.sys.provman.methods.Used;

class GuseTest {
	static final String RUN1 = "1668550146507420zentest", RUN2 = "363631593392420zentest";
	ProvmanPersistence pm = ProvmanPersistence.instance();

	@BeforeEach
	void arrange() throws Exception {
		TestDb.load("guse", "stubs/guse.sql");
		deleteStored();
		pm.init();
	}

	/** Deletes the documents that the tests store, so that provman holds after them what it held before. */
	@AfterEach
	void deleteStored() throws Exception {
		for (Object[] doc : new Object[][] { { 180, RUN1 }, { 190, RUN2 }, { 5000, "5000" } })
			TestDb.deleteDocuments(doc[0], (String) doc[1]);
	}

	private Document stored(String hql) {
		pm.init();
		List<Document> docs = pm.executeQuery(hql);
		assertEquals(1, docs.size(), hql);
		return docs.get(0);
	}

	private static Map<String, String> attributes(Entity e) {
		Map<String, String> map = new HashMap<String, String>();
		for (EntityAttributes a : e.getAttributes())
			map.put(a.getKey(), a.getValue());
		return map;
	}

	@Test
	void toDBImportsPrintsAndDraws() throws Exception {
		// an output with both a value and a remote copy
		TestDb.update("guse", new Object[0], "insert into output_prop values (180, 5301, 'value', '12'), (180, 5301, 'remote', 'http://localhost:8080/data/d.txt')");
		new File("images", RUN1 + ".pdf").delete();
		String out = TestDb.printed(() -> toDB.main(new String[0]));
		assertTrue(out.matches("(?s).*Document: \\d+ \\(" + RUN1 + "\\).*"), out);
		assertTrue(out.contains("Relations: 5 links"), out);
		assertTrue(new File("images", RUN1 + ".pdf").length() > 0);
	}

	@Test
	void gUSE2PROVStoresStatusesResourcesAndFilePaths() {
		guse2Prov.gUSE2PROV(RUN2);
		Document doc = stored("From Document where DocumentID='" + RUN2 + "'");
		Map<String, String> statuses = new HashMap<String, String>();
		for (Activity a : doc.getActivities())
			statuses.put(a.getValue(), a.getStatus());
		assertEquals("Done", statuses.get("Adder"));
		assertEquals("Failed", statuses.get("Doubler"));
		assertTrue(ProvmanPersistence.toXML(doc).contains("<attribute key=\"resource\" value=\"localhost\"/>"));
		Map<String, Map<String, String>> entities = new HashMap<String, Map<String, String>>();
		for (Entity e : doc.getEntities())
			entities.put(e.getId(), attributes(e));
		// a remote value wins over the internal name
		assertEquals("http://localhost:8080/data/double.txt", entities.get("5301").get("filepath"));
		assertEquals("http://localhost:8080/storage/getFile?path=portal.example.org_guse/user17/sum-and-double-run2/Adder/outputs/"
				+ RUN2 + "/0/sum.txt", entities.get("5300").get("filepath"));
	}

	@Test
	void theInstanceProgramsStoreNoInstanceTheyCouldNotReadWhole() throws Exception {
		TestDb.update("guse", new Object[0], "drop table output_prop");
		TestDb.printed(() -> toDB.main(new String[0]));
		TestDb.printed(() -> guse2Prov1.main(new String[0]));
		TestDb.printed(() -> guse2Prov.gUSE2PROV(RUN1));
		pm.init();
		assertEquals(0, pm.executeQuery("from Document where DocumentID in ('" + RUN1 + "', '" + RUN2 + "')").size());
	}

	@Test
	void anOutputOfAJobWithoutPropertiesLeavesTheRestOfTheInstance() throws Exception {
		TestDb.update("guse", new Object[0], "delete from job_prop where id_ajob=5101");
		TestDb.printed(() -> toDB.main(new String[0]));
		TestDb.printed(() -> guse2Prov.gUSE2PROV(RUN2));
		assertEquals(1, stored("from Document where DocumentID='" + RUN1 + "'").getActivities().size());
		assertEquals(1, stored("from Document where DocumentID='" + RUN2 + "'").getActivities().size());
	}

	@Test
	void guse2Prov1ReadsTheDatabaseNameBeforeTheUrlParameters() throws Exception {
		ClassLoader given = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(new ClassLoader(given) {
			@Override
			public InputStream getResourceAsStream(String name) {
				return name.equals("guse2Prov.properties") ? new ByteArrayInputStream(
						"gusedb-uri=jdbc:mysql://localhost:3306/guse?useSSL=false\nuserName=provman\nuserPassword=provman".getBytes())
						: super.getResourceAsStream(name);
			}
		});
		try {
			TestDb.printed(() -> guse2Prov1.main(new String[0]));
		} finally {
			Thread.currentThread().setContextClassLoader(given);
		}
		assertEquals(2, stored("from Document where DocumentID='" + RUN2 + "'").getActivities().size());
	}

	@Test
	void guse2ProvDrawsTheStoredInstanceAndPrintsItsXml() throws Exception {
		guse2Prov.gUSE2PROV(RUN1);
		new File("images", RUN1 + ".png").delete();
		String out = TestDb.printed(() -> guse2Prov.main(new String[0]));
		assertTrue(out.contains("<document id=\"" + RUN1 + "\">"), out);
		assertTrue(new File("images", RUN1 + ".png").length() > 0);
	}

	@Test
	void guse2Prov1ImportsPrintsItsDotAndDraws() throws Exception {
		TestDb.update("guse", new Object[0], "insert into output_prop values (190, 5301, 'value', '18')");
		new File("images", RUN2 + ".png").delete();
		String out = TestDb.printed(() -> guse2Prov1.main(new String[0]));
		assertTrue(out.contains("digraph \"" + RUN2 + "\""), out);
		assertTrue(out.contains("[label=\"alternateOf\"]"), out);
		assertTrue(new File("images", RUN2 + ".png").length() > 0);
	}

	@Test
	void guse2Prov_AWConvertsByTheGivenSqlAndSkipsWhatIsStored() throws Exception {
		String out = TestDb.printed(() -> guse2Prov_AW.main(new String[] { "5000", "5000" }));
		assertTrue(out.contains("0- workflow id: 5000(sum-and-double)"), out);
		Document doc = stored("from Document where DocumentKey=5000");
		assertEquals(2, doc.getActivities().size());
		assertEquals(4, doc.getEntities().size());
		int ends = 0;
		for (Relation r : doc.getRelations())
			if (r instanceof Used && ((Used) r).getEntity() != null && ((Used) r).getActivity() != null
					|| r instanceof AlternateOf && ((AlternateOf) r).getAlternate1() != null)
				ends++;
		assertEquals(3, ends);

		out = TestDb.printed(() -> guse2Prov_AW.main(new String[] { "5000", "5000" }));
		assertFalse(out.contains("workflow id"), out);
	}

	@Test
	void theProgramsTakeAnIdRangeOrPrintTheirUsage() throws Exception {
		String out = TestDb.printed(() -> guse2Prov_AW.main(new String[] { "1", "4999" }));
		assertTrue(out.contains("id>=1 and id<=4999 and id not in") && !out.contains("workflow id"), out);
		out = TestDb.printed(() -> guse2Prov_AW1.main(new String[] { "5000", "x" }));
		assertTrue(out.startsWith("wrong argument!...\nUsage: guse2Prov_AW from to"), out);
		out = TestDb.printed(() -> guse2Prov_AW.main(new String[] { "1", "2", "3" }));
		assertTrue(out.startsWith("wrong argument!..."), out);
		out = TestDb.printed(() -> guse2Prov_EW1.main(new String[] { "190", "190" }));
		assertTrue(out.contains("Document: null (" + RUN2 + ")") && !out.contains(RUN1), out);
		out = TestDb.printed(() -> guse2Prov_EW2.main(new String[] { "190", "190" }));
		assertTrue(out.contains("Document: null (190)") && !out.contains("(180)"), out);
	}

	@Test
	void theAbstractProgramsStoreNoWorkflowTheyCouldNotReadWhole() throws Exception {
		TestDb.update("guse", new Object[0], "drop table aoutput");
		TestDb.printed(() -> guse2Prov_AW.main(new String[] { "5000", "5000" }));
		TestDb.printed(() -> guse2Prov_AW1.main(new String[] { "5000", "5000" }));
		pm.init();
		assertEquals(0, pm.executeQuery("from Document where DocumentKey=5000 or DocumentID='5000'").size());
	}

	@Test
	void guse2Prov_AW1ConvertsThroughToDB() throws Exception {
		String out = TestDb.printed(() -> guse2Prov_AW1.main(new String[] { "5000", "5000" }));
		assertTrue(out.contains("0- workflow id: 5000(sum-and-double)"), out);
		Document doc = stored("From Document where DocumentID='5000'");
		assertEquals(4, doc.getEntities().size());
		assertEquals(5, doc.getRelations().size());
	}

	@Test
	void guse2Prov_EWConvertsDrawsAndTimes() throws Exception {
		new File("images3", "sum-and-double-run1.png").delete();
		String out = TestDb.printed(() -> guse2Prov_EW.main(new String[] { "180", "190" }));
		assertTrue(out.contains("1- workflow id: 180(sum-and-double-run1)") && out.contains("time to generate graphs:"), out);
		// the second workflow of a run leaves the relations of the first as they were
		for (int key : new int[] { 180, 190 }) {
			Document doc = stored("from Document where DocumentKey=" + key);
			assertEquals(2, doc.getActivities().size());
			Used used = (Used) doc.getRelations().iterator().next();
			assertEquals("numbers.txt", used.getEntity().getId());
			assertTrue(doc.getEntities().contains(used.getEntity()));
			assertEquals("adder.sh", used.getActivity().getId());
		}
		assertTrue(new File("images3", "sum-and-double-run1.png").length() > 0);
	}

	@Test
	void guse2Prov_EW1BuildsAndPrintsTheFirstTwoInstances() throws Exception {
		String out = TestDb.printed(() -> guse2Prov_EW1.main(new String[0]));
		assertTrue(out.contains("Document: null (" + RUN1 + ")") && out.contains("Document: null (" + RUN2 + ")"), out);
		// Doubler's use of Adder's output is among the relations
		assertTrue(out.contains("Relations: 5 links"), out);
	}

	@Test
	void guse2Prov_EW2PrintsTheGraphsOfTheFirstTwoWorkflows() throws Exception {
		// an input without a value before the others, and a hundred more inputs with values
		TestDb.update("guse", new Object[0], "insert into input_prop values (180, 5199, 'intname', 'config.txt')",
				"insert into input_prop select 180, 6000 + seq, 'local', 'x' from seq_0_to_99");
		String out = TestDb.printed(() -> guse2Prov_EW2.main(new String[0]));
		assertTrue(out.contains("Document: null (180)") && out.contains("Document: null (190)"), out);
		assertTrue(out.contains("Entities: 103 files"), out);
	}

	@Test
	void guse2Prov_oldBuildsAndPrintsOneInstance() throws Exception {
		// a hundred more inputs of Adder
		TestDb.update("guse", new Object[0], "insert into ainput select 6000 + seq, 5100, 'part', '0', '', '', '' from seq_0_to_99",
				"insert into input_prop select 190, 6000 + seq, 'intname', 'part.txt' from seq_0_to_99");
		String out = TestDb.printed(() -> guse2Prov_old.main(new String[0]));
		// 102 inputs used, 2 outputs generated, and Doubler's use of Adder's output
		assertTrue(out.contains("Document: null (" + RUN2 + ")") && out.contains("Relations: 105 links"), out);
	}
}
