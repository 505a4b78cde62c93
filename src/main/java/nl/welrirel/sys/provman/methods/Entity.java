package nl.welrirel.sys.provman.methods;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class Entity implements Serializable {
	private Long dbId;
	private String id;
	private String value;
	private Collection<EntityAttributes> attributes = new ArrayList<EntityAttributes>();

	public Entity() {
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

	public Collection<EntityAttributes> getAttributes() {
		return attributes;
	}
}
