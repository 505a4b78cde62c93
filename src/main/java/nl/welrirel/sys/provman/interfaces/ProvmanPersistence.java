package nl.welrirel.sys.provman.interfaces;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;

import nl.welrirel.sys.provman.methods.Activity;
import nl.welrirel.sys.provman.methods.Agent;
import nl.welrirel.sys.provman.methods.Document;
import nl.welrirel.sys.provman.methods.Entity;
import nl.welrirel.sys.provman.methods.Relation;

/**
 * Stores provenance documents with Hibernate in the provman database, loads them back, draws
 * them with Graphviz dot and prints them as XML.
 */
public class ProvmanPersistence {
	private static ProvmanPersistence instance;
	private SessionFactory sessionFactory;

	public ProvmanPersistence() {
		super();
	}

	/** The one instance that the programs share. */
	public static synchronized ProvmanPersistence instance() {
		if (instance == null)
			instance = new ProvmanPersistence();
		return instance;
	}

	/** Builds the session factory from hibernate.cfg.xml. */
	public void init() {
		if (sessionFactory == null || sessionFactory.isClosed())
			sessionFactory = new Configuration().configure().buildSessionFactory();
	}

	public void shutdown() {
		if (sessionFactory != null)
			sessionFactory.close();
	}

	/** Stores the document with all its elements and relations in one transaction. */
	public void toDB(Document doc) {
		Session session = sessionFactory.openSession();
		Transaction tx = session.beginTransaction();
		try {
			session.save(doc);
			tx.commit();
		} catch (RuntimeException e) {
			tx.rollback();
			throw e;
		} finally {
			session.close();
		}
	}

	public List<Document> getAll() {
		return executeQuery("from Document");
	}

	/** The documents that an HQL query returns, loaded whole. */
	public List<Document> executeQuery(String hql) {
		Session session = sessionFactory.openSession();
		try {
			return session.createQuery(hql, Document.class).list();
		} finally {
			session.close();
		}
	}

	/**
	 * Writes the graph of a document to dir/&lt;document id&gt;.&lt;format&gt; with Graphviz dot.
	 * @param parts whose attributes are shown: A activities, E entities, R relations
	 * @param style null for the PROV view, "EW" for the executed-workflow view
	 * @return true when dot succeeded
	 */
	public boolean toGraph(Document doc, String dir, String format, String parts, String style) {
		String dot = toDot(doc, parts, "EW".equals(style));
		File file = new File(dir, doc.getId().replaceAll("[^A-Za-z0-9._-]", "_") + "." + format);
		file.getParentFile().mkdirs();
		try {
			Process p = new ProcessBuilder("dot", "-T" + format, "-o", file.getPath())
					.redirectErrorStream(true).start();
			try (OutputStream in = p.getOutputStream()) {
				in.write(dot.getBytes(StandardCharsets.UTF_8));
			}
			String said;
			try (InputStream out = p.getInputStream()) {
				said = new String(out.readAllBytes(), StandardCharsets.UTF_8);
			}
			if (p.waitFor() == 0)
				return true;
			System.out.println("dot could not draw " + file + ": " + said);
		} catch (IOException e) {
			System.out.println("dot could not draw " + file + ": " + e.getMessage());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return false;
	}

	/** The DOT text of the executed-workflow view: data flows from influencer to influencee. */
	public static String toDot_EW(Document doc, String parts) {
		return toDot(doc, parts, true);
	}

	private static String toDot(Document doc, String parts, boolean executedWorkflow) {
		StringBuilder dot = new StringBuilder("digraph \"").append(escape(doc.getId())).append("\" {\n");
		Map<Object, String> nodes = new IdentityHashMap<Object, String>();
		for (Activity a : doc.getActivities()) {
			String fill = "#9FB1FC";
			if (executedWorkflow && "Done".equals(a.getStatus()))
				fill = "green";
			else if (executedWorkflow && "Failed".equals(a.getStatus()))
				fill = "red";
			node(dot, nodes, a, a.getId(), a.getValue(), parts.contains("A") ? a.getAttributes() : null, "box", fill);
		}
		for (Entity e : doc.getEntities())
			node(dot, nodes, e, e.getId(), e.getValue(), parts.contains("E") ? e.getAttributes() : null, "ellipse", "#FFFC87");
		for (Agent g : doc.getAgents())
			node(dot, nodes, g, g.getId(), null, null, "house", "#FED37F");
		for (Relation r : doc.getRelations()) {
			String influencer = nodes.get(field(r, "influencer"));
			String influencee = nodes.get(field(r, "influencee"));
			if (influencer == null || influencee == null)
				continue;
			String label = provName(r);
			if (parts.contains("R"))
				label += attributeLines(r.getAttributes());
			if (executedWorkflow)
				dot.append(influencer).append(" -> ").append(influencee);
			else
				dot.append(influencee).append(" -> ").append(influencer);
			dot.append(" [label=\"").append(escape(label)).append("\"];\n");
		}
		return dot.append("}\n").toString();
	}

	private static void node(StringBuilder dot, Map<Object, String> nodes, Object element, String id, String value,
			Collection<?> attributes, String shape, String fill) {
		String name = "n" + nodes.size();
		nodes.put(element, name);
		String label = id + (value == null ? "" : "\n" + value) + attributeLines(attributes);
		dot.append(name).append(" [shape=").append(shape).append(", style=filled, fillcolor=\"").append(fill)
				.append("\", label=\"").append(escape(label)).append("\"];\n");
	}

	/** The "key: value" lines of the attributes, each after a line break. */
	private static String attributeLines(Collection<?> attributes) {
		StringBuilder lines = new StringBuilder();
		if (attributes != null)
			for (Object attribute : attributes)
				lines.append("\n").append(field(attribute, "key")).append(": ").append(field(attribute, "value"));
		return lines.toString();
	}

	/** Escapes backslashes and quotes for a DOT string; line breaks become \n. */
	private static String escape(String text) {
		return String.valueOf(text).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
	}

	/** The PROV name of a relation: its class name with a lower-case first letter. */
	private static String provName(Relation r) {
		String name = r.getClass().getSimpleName();
		return Character.toLowerCase(name.charAt(0)) + name.substring(1);
	}

	/**
	 * A field of a model object by its name: every relation class keeps its ends in influencer and
	 * influencee, every element its id, every attribute its key and value.
	 */
	private static Object field(Object o, String name) {
		for (Class<?> c = o.getClass(); c != Object.class; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				return null;
			}
		}
		return null;
	}

	/** Returns the document as XML. */
	public static String toXML(Document doc) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<document").append(xmlAttribute("id", doc.getId())).append(">\n");
		xmlAttributes(xml, doc.getAttributes(), "\t");
		for (Activity a : doc.getActivities()) {
			xml.append("\t<activity").append(xmlAttribute("id", a.getId())).append(xmlAttribute("value", a.getValue()))
					.append(xmlAttribute("status", a.getStatus())).append(">\n");
			xmlAttributes(xml, a.getAttributes(), "\t\t");
			xml.append("\t</activity>\n");
		}
		for (Entity e : doc.getEntities()) {
			xml.append("\t<entity").append(xmlAttribute("id", e.getId())).append(xmlAttribute("value", e.getValue())).append(">\n");
			xmlAttributes(xml, e.getAttributes(), "\t\t");
			xml.append("\t</entity>\n");
		}
		for (Agent g : doc.getAgents()) {
			xml.append("\t<agent").append(xmlAttribute("id", g.getId())).append(">\n");
			xmlAttributes(xml, g.getAttributes(), "\t\t");
			xml.append("\t</agent>\n");
		}
		for (Relation r : doc.getRelations()) {
			xml.append("\t<").append(provName(r)).append(xmlAttribute("id", r.getId()))
					.append(xmlAttribute("influencer", idOf(field(r, "influencer"))))
					.append(xmlAttribute("influencee", idOf(field(r, "influencee")))).append(">\n");
			xmlAttributes(xml, r.getAttributes(), "\t\t");
			xml.append("\t</").append(provName(r)).append(">\n");
		}
		return xml.append("</document>\n").toString();
	}

	/** The id of a relation's end, or null when the end is missing. */
	private static String idOf(Object element) {
		return element == null ? null : (String) field(element, "id");
	}

	private static void xmlAttributes(StringBuilder xml, Collection<?> attributes, String indent) {
		for (Object attribute : attributes)
			xml.append(indent).append("<attribute").append(xmlAttribute("key", (String) field(attribute, "key")))
					.append(xmlAttribute("value", (String) field(attribute, "value"))).append("/>\n");
	}

	/** name="value", escaped; nothing when the value is not set. */
	private static String xmlAttribute(String name, String value) {
		if (value == null)
			return "";
		return " " + name + "=\"" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;") + "\"";
	}

	/**
	 * A small sample document made through ProvmanFactory: a script is run by a researcher on
	 * behalf of an institute, and its result is published.
	 */
	public static Document createSample2() {
		ProvmanFactory f = new ProvmanFactory();
		Activity run = f.newActivity("run", "command", "run.sh data.csv");
		Activity publish = f.newActivity("publish", "repository", "Zenodo");
		Entity script = f.newEntity("script", "language", "bash");
		Entity result = f.newEntity("result", "format", "csv");
		Entity published = f.newEntity("published-result", "doi", "10.5281/zenodo.0000000");
		Agent researcher = f.newAgent("researcher", "role", "analyst");
		Agent institute = f.newAgent("institute");
		Relation[] relations = {
				f.newUsed("u1", run, script, "role", "program"),
				f.newWasGeneratedBy("g1", result, run, "time", "2026-12-12T10:00:00"),
				f.newWasDerivedFrom("d1", script, result),
				f.newAlternateOf("alt1", result, published),
				f.newWasAssociatedWith("as1", run, researcher, script, "hadRole", "operator"),
				f.newActedOnBehalfOf("ob1", researcher, institute),
				f.newWasAttributedTo("at1", published, institute),
				f.newWasTriggeredBy("st1", publish, result)
		};
		Document doc = f.newProvGraph("sample2", new Activity[] { run, publish },
				new Entity[] { script, result, published }, new Agent[] { researcher, institute }, relations, null);
		doc.getAttributes().add(f.newAttribute("title", "sample 2"));
		return doc;
	}
}
