package nl.welrirel.sys.provman.methods;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class Agent implements Serializable {
	private Long dbId;
	private String id;
	private Collection<AgentAttributes> attributes = new ArrayList<AgentAttributes>();

	public Agent() {
		super();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Collection<AgentAttributes> getAttributes() {
		return attributes;
	}
}
