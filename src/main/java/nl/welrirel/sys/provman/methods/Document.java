package nl.welrirel.sys.provman.methods;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A provenance document: its activities, entities, agents and the relations between them.
 */
public class Document implements Serializable {
	private Long dbId;
	private String id;
	private Collection<DocumentAttributes> attributes = new ArrayList<DocumentAttributes>();
	private Collection<Activity> activities = new ArrayList<Activity>();
	private Collection<Entity> entities = new ArrayList<Entity>();
	private Collection<Agent> agents = new ArrayList<Agent>();
	private Collection<Relation> relations = new ArrayList<Relation>();

	public Document() {
		super();
	}

	public Long getDbId() {
		return dbId;
	}

	public void setDbId(Long dbId) {
		this.dbId = dbId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Collection<DocumentAttributes> getAttributes() {
		return attributes;
	}

	public Collection<Activity> getActivities() {
		return activities;
	}

	public void setActivities(Collection<Activity> activities) {
		this.activities = activities;
	}

	public Collection<Entity> getEntities() {
		return entities;
	}

	public void setEntities(Collection<Entity> entities) {
		this.entities = entities;
	}

	public Collection<Agent> getAgents() {
		return agents;
	}

	public void setAgents(Collection<Agent> agents) {
		this.agents = agents;
	}

	public Collection<Relation> getRelations() {
		return relations;
	}

	public void setRelations(Collection<Relation> relations) {
		this.relations = relations;
	}
}
