package nl.welrirel.sys.provman.methods;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The base of the relation classes. Each subclass keeps its two ends in the fields influencer and
 * influencee.
 */
public abstract class Relation implements Serializable {
	private Long dbId;
	private String id;
	private Collection<RelationAttributes> attributes = new ArrayList<RelationAttributes>();

	public Relation() {
		super();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Collection<RelationAttributes> getAttributes() {
		return attributes;
	}
}
