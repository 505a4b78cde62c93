/*
 * Attributes an entity, kept as influencee, to an agent, kept as influencer; the getters expose
 * these two fields under role names.
 */
package nl.welrirel.sys.provman.methods;

import java.io.Serializable;

public class WasAttributedTo extends Relation implements Serializable {
	private Entity influencee;
	private Agent influencer;

	public WasAttributedTo() {
		super();
	}

	public Agent getAgent() {
		return influencer;
	}

	public void setAgent(Agent agent) {
		this.influencer = agent;
	}

	public Entity getEntity() {
		return influencee;
	}

	public void setEntity(Entity entity) {
		this.influencee = entity;
	}
}
