/*
 * Links a generated entity, stored as influencee, to the activity that produced it, stored as
 * influencer; WasDerivedFrom can hold an instance of this.
 */
package nl.welrirel.sys.provman.methods;

import java.io.Serializable;

public class WasGeneratedBy extends Relation implements Serializable {
	private Entity influencee;
	private Activity influencer;
	public WasGeneratedBy() {
		super();
	}
	
	
	public Activity getActivity() {
		return influencer;
	}




	public void setActivity(Activity activity) {
		this.influencer = activity;
	}




	public Entity getEntity() {
		return influencee;
	}




	public void setEntity(Entity entity) {
		this.influencee = entity;
	}

}
