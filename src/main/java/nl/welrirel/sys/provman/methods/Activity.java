package nl.welrirel.sys.provman.methods;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class Activity implements Serializable {
	private Long dbId;
	private String id;
	private String value;
	private String status;
	private Collection<ActivityAttributes> attributes = new ArrayList<ActivityAttributes>();
	/**
	 * The relations that ProvmanFactory registers on this activity; they are not stored with it.
	 */
	private Collection<Relation> relations = new ArrayList<Relation>();

	public Activity() {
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

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Collection<ActivityAttributes> getAttributes() {
		return attributes;
	}

	public Collection<Relation> getRelations() {
		return relations;
	}
}
