/*
 * Records an activity using an entity, with the activity as influencee and the entity as
 * influencer, so getEntity reads influencer.
 */
package nl.welrirel.sys.provman.methods;

import java.io.Serializable;

public class Used extends Relation implements Serializable {
	private Activity influencee;
	private Entity influencer;

	public Used() {
		super();
	}

	public Entity getEntity() {
		return influencer;
	}

	public void setEntity(Entity entity) {
		this.influencer = entity;
	}

	public Activity getActivity() {
		return influencee;
	}

	public void setActivity(Activity activity) {
		this.influencee = activity;
	}
}
