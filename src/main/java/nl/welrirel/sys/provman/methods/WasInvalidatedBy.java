/*
 * Records an entity (influencee) being invalidated by an activity (influencer); setInvalidater
 * takes the activity and setInvalidatedEntity the entity, each storing its argument.
 */
package nl.welrirel.sys.provman.methods;

import java.io.Serializable;

public class WasInvalidatedBy extends Relation implements Serializable {
	private Entity influencee;
	private Activity influencer;

	public WasInvalidatedBy() {
		super();
	}

	public Activity getInvalidater() {
		return influencer;
	}

	public void setInvalidater(Activity activity) {
		this.influencer = activity;
	}

	public Entity getInvalidatedEntity() {
		return influencee;
	}

	public void setInvalidatedEntity(Entity invalidatedEntity) {
		this.influencee = invalidatedEntity;
	}
}
