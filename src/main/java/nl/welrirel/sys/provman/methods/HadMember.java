/*
 * Ties a collection entity to one member entity: the collection sits in influencer and the member
 * in influencee, so one instance holds a single membership.
 */
package nl.welrirel.sys.provman.methods;

import java.io.Serializable;

public class HadMember extends Relation implements Serializable {
	private Entity influencee;
	private Entity influencer;

	public HadMember() {
		super();
	}

	public Entity getCollection() {
		return influencer;
	}

	public void setCollection(Entity collection) {
		this.influencer = collection;
	}

	public Entity getEntity() {
		return influencee;
	}

	public void setEntity(Entity entity) {
		this.influencee = entity;
	}
}
