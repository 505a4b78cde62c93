/*
 * Tests storing provenance documents in the provman MySQL database through the shared persistence
 * instance, loading them back by key, and checking counts, relation links, XML text and rendered
 * graph files. Model objects come from the factory or plain constructors, are saved with toDB and
 * reloaded with an HQL-style query on DocumentKey. Tests that write rows delete them afterwards
 * with TestDb.deleteDocuments, by key and, when a program stored its own sample, by DocumentId.
 */
package nl.welrirel.sys.provman.interfaces;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nl.welrirel.sys.provman.methods.*;

class ProvmanPersistenceTest {
	/**
	 * One instance serves every test, so state kept by it carries over between tests; the factory
	 * only builds objects and touches no database.
	 */
	ProvmanPersistence pm = ProvmanPersistence.instance();
	ProvmanFactory f = new ProvmanFactory();

	@BeforeEach
	void init() {
		// Runs before each test on the shared instance.
		pm.init();
	}

	@Test
	void sampleIsStoredLoadedDrawnAndPrinted(@TempDir Path dir) throws Exception {
		Document doc = ProvmanPersistence.createSample2();
		pm.toDB(doc);
		// Saving must give keys to the document and to its nested entities; the query below finds
		// the document by that key.
		assertNotNull(doc.getDbId());
		assertNotNull(doc.getEntities().iterator().next().getDbId());
		List<Document> docs = pm.executeQuery("from Document where DocumentKey=" + doc.getDbId());
		assertEquals(1, docs.size());
		Document loaded = docs.get(0);
		// Counts must match what the sample built, so a child row lost or stored twice shows up
		// here.
		assertEquals(2, loaded.getActivities().size());
		assertEquals(3, loaded.getEntities().size());
		assertEquals(2, loaded.getAgents().size());
		assertEquals(8, loaded.getRelations().size());
		// The file is named after the document id plus the format, in the given directory:
		// sample2.pdf here, wf.canon below.
		assertTrue(pm.toGraph(loaded, dir.toString(), "pdf", "AE", null));
		assertTrue(new File(dir.toFile(), "sample2.pdf").length() > 0);
		String xml = ProvmanPersistence.toXML(loaded);
		// Passing the XML as the message prints the whole output when the match fails.
		assertTrue(xml.contains("<wasAssociatedWith id=\"as1\" influencer=\"researcher\" influencee=\"run\">"), xml);
		assertTrue(xml.contains("<attribute key=\"hadRole\" value=\"operator\"/>"), xml);
		TestDb.deleteDocuments(doc.getDbId(), null);
	}

	@Test
	void provmanSampleStoresTheSampleAndPrintsWhatTheGivenSqlWrote() throws Exception {
		// Clears any leftover rows under key 180 so the inserts below do not clash.
		TestDb.deleteDocuments(180, null);
		// The Used row's influencer and influencee both hold key 180: entity 180 is "input" and
		// activity 180 is "job", so the printed XML shows influencer="input" influencee="job".
		TestDb.update("provman", new Object[0], "insert into Document (DocumentKey, DocumentId) values (180, 'given')",
				"insert into Activity (ActivityKey, ActivityId, DocumentKey) values (180, 'job', 180)",
				"insert into Entity (EntityKey, EntityId, DocumentKey) values (180, 'input', 180)",
				"insert into Relation (RelationType, RelationId, Influencer, Influencee, DocumentKey) "
						+ "values ('nl.welrirel.sys.provman.methods.Used', 'Input', 180, 180, 180)");
		// Removes the old image, so the length check proves this run wrote it.
		new File("images", "given.svg").delete();
		String out = TestDb.printed(() -> ProvmanSample.main(new String[] { "svg" }));
		assertTrue(out.contains("<used id=\"Input\" influencer=\"input\" influencee=\"job\">"), out);
		assertTrue(new File("images", "given.svg").length() > 0);
		assertTrue(new File("images", "sample2.pdf").length() > 0);
		// Deletes both key 180 and the document whose id is sample2, since the sample program
		// stored its own copy.
		TestDb.deleteDocuments(180, "sample2");
	}

	@Test
	void everyRelationTypeLoadsBackWithBothEnds() throws Exception {
		// Builds one relation of each of 14 types, so each type's ends go through a save and load.
		Activity a1 = f.newActivity("a1"), a2 = f.newActivity("a2");
		Entity e1 = f.newEntity("e1"), e2 = f.newEntity("e2");
		Agent g1 = f.newAgent("g1"), g2 = f.newAgent("g2");
		Used used = f.newUsed("used", a1, e1);
		WasGeneratedBy generated = f.newWasGeneratedBy("generated", e2, a1);
		WasDerivedFrom derived = f.newWasDerivedFrom("derived", e1, e2);
		// The derived relation points at other relations, which loading must rebuild as links to
		// the same loaded objects.
		derived.setActivity(a1);
		derived.setUsage(used);
		derived.setGeneration(generated);
		HadMember member = new HadMember();
		member.setCollection(e1);
		member.setEntity(e2);
		SpecializationOf special = new SpecializationOf();
		special.setGeneralEntity(e1);
		special.setSpecificEntity(e2);
		WasEndedBy ended = new WasEndedBy();
		ended.setTrigger(e1);
		ended.setActivity(a1);
		ended.setEnder(a2);
		WasInfluencedBy influenced = new WasInfluencedBy();
		influenced.setInfluencer(g1);
		influenced.setInfluencee(g2);
		WasInformedBy informed = new WasInformedBy();
		informed.setInformant(a1);
		informed.setInformed(a2);
		WasInvalidatedBy invalidated = new WasInvalidatedBy();
		invalidated.setInvalidater(a2);
		invalidated.setInvalidatedEntity(e1);
		WasStartedBy started = f.newWasTriggeredBy("started", a2, e2);
		started.setStarter(a1);
		// The index lookups after loading rely on relations coming back in this order.
		Relation[] relations = { used, generated, derived, f.newAlternateOf("alt", e1, e2),
				f.newWasAssociatedWith("assoc", a1, g1, e1), f.newActedOnBehalfOf(g1, g2, a2, "deputy"),
				f.newWasAttributedTo(e2, g1), member, special, ended, influenced, informed, invalidated, started };
		Document doc = f.newProvGraph("relations", new Activity[] { a1, a2 }, new Entity[] { e1, e2 },
				new Agent[] { g1, g2 }, relations, null);
		pm.toDB(doc);

		Document loaded = pm.executeQuery("from Document where DocumentKey=" + doc.getDbId()).get(0);
		// Comparing the whole XML catches any end or attribute that did not survive the round
		// trip.
		assertEquals(ProvmanPersistence.toXML(doc), ProvmanPersistence.toXML(loaded));
		Relation[] back = loaded.getRelations().toArray(new Relation[0]);
		assertEquals(14, back.length);
		WasDerivedFrom derivedBack = (WasDerivedFrom) back[2];
		assertEquals("a1", derivedBack.getActivity().getId());
		// assertSame requires the very object at index 0, not an equal copy.
		assertSame(back[0], derivedBack.getUsage());
		assertSame(back[1], derivedBack.getGeneration());
		assertEquals("e1", ((WasAssociatedWith) back[4]).getPlan().getId());
		assertEquals("a2", ((ActedOnBehalfOf) back[5]).getActivity().getId());
		// The role string given to newActedOnBehalfOf comes back as the relation's first attribute
		// value.
		assertEquals("deputy", back[5].getAttributes().iterator().next().getValue());
		assertEquals("a2", ((WasEndedBy) back[9]).getEnder().getId());
		assertEquals("a1", ((WasStartedBy) back[13]).getStarter().getId());
		assertEquals("g2", ((WasInfluencedBy) back[10]).getInfluencee().getId());
		TestDb.deleteDocuments(doc.getDbId(), null);
	}

	/**
	 * Two activities with different statuses, one entity with an attribute, and one used relation
	 * with a role attribute, held only in memory.
	 */
	private Document workflow() {
		Activity job = f.newActivity("job", "binary", "job.sh");
		job.setStatus("Done");
		Activity failed = f.newActivity("failed");
		failed.setStatus("Failed");
		Entity in = f.newEntity("in", "intname", "in.txt");
		Relation used = f.newUsed("used", job, in, "role", "input");
		return f.newProvGraph("wf", new Activity[] { job, failed }, new Entity[] { in }, new Agent[0],
				new Relation[] { used }, null);
	}

	@Test
	void executedWorkflowViewFollowsTheDataAndColoursTheStatus(@TempDir Path dir) throws Exception {
		Document doc = workflow();
		String ew = ProvmanPersistence.toDot_EW(doc, "");
		// In this view the used edge runs from the entity n2 to the activity n0, and statuses set
		// fill colours.
		assertTrue(ew.contains("n2 -> n0 [label=\"used\"]"), ew);
		assertTrue(ew.contains("fillcolor=\"green\", label=\"job\""), ew);
		assertTrue(ew.contains("fillcolor=\"red\", label=\"failed\""), ew);

		assertTrue(pm.toGraph(doc, dir.toString(), "canon", "", null));
		String prov = new String(Files.readAllBytes(dir.resolve("wf.canon")), "UTF-8");
		// The plain provenance graph draws the same relation from activity to entity and has no
		// status colours.
		assertTrue(prov.contains("n0 -> n2"), prov);
		assertFalse(prov.contains("n2 -> n0"), prov);
		assertFalse(prov.contains("green"), prov);
	}

	@Test
	void partsPickWhoseAttributesShow() {
		Document doc = workflow();
		String activities = ProvmanPersistence.toDot_EW(doc, "A");
		// "A" shows only activity attributes as "key: value"; entity and relation attributes stay
		// hidden.
		assertTrue(activities.contains("binary: job.sh") && !activities.contains("intname") && !activities.contains("role:"));
		String entities = ProvmanPersistence.toDot_EW(doc, "E");
		assertTrue(entities.contains("intname: in.txt") && !entities.contains("binary"));
		String relations = ProvmanPersistence.toDot_EW(doc, "R");
		// Relation attributes go on the edge label after a DOT newline escape.
		assertTrue(relations.contains("used\\nrole: input") && !relations.contains("binary"));
	}

	@Test
	void xmlEscapesText() {
		Document doc = f.newProvGraph("a<b & \"c\"", new Activity[] { f.newActivity("x", "note", "1 < 2 > 0 'q'") },
				new Entity[0], new Agent[0], new Relation[0], null);
		String xml = ProvmanPersistence.toXML(doc);
		// Each of <, &, ", > and ' becomes its XML entity, in the document id and in attribute
		// values alike.
		assertTrue(xml.contains("<document id=\"a&lt;b &amp; &quot;c&quot;\">"), xml);
		assertTrue(xml.contains("value=\"1 &lt; 2 &gt; 0 &apos;q&apos;\""), xml);
	}

	@Test
	void toGraphIsFalseForAFormatDotDoesNotKnow(@TempDir Path dir) {
		// An unknown output format gives false instead of an exception.
		assertFalse(pm.toGraph(workflow(), dir.toString(), "nosuchformat", "", null));
	}
}
