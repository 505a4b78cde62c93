/*
 * Records that a generated entity (influencee) came from a used entity (influencer), optionally
 * naming the activity and the Used and WasGeneratedBy records behind it. Nothing here checks that
 * those records refer to the same entities or activity.
 */
package nl.welrirel.sys.provman.methods;

import java.io.Serializable;

public class WasDerivedFrom extends Relation implements Serializable {
	private Entity influencee;
	private Entity influencer;
	private Activity activity;
	/**
	 * Holds a reference to a separate Used object, so later changes to that object show through
	 * here.
	 */
	private Used usage;
	private WasGeneratedBy generation;

	public WasDerivedFrom() {
		super();
	}

	public Entity getUsedEntity() {
		return influencer;
	}

	public void setUsedEntity(Entity usedentity) {
		this.influencer = usedentity;
	}

	public Entity getgeneratedEntity() {
		return influencee;
	}

	public void setgeneratedEntity(Entity generatedentity) {
		this.influencee = generatedentity;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public Used getUsage() {
		return usage;
	}

	public void setUsage(Used usage) {
		this.usage = usage;
	}

	public WasGeneratedBy getGeneration() {
		return generation;
	}

	public void setGeneration(WasGeneratedBy generation) {
		this.generation = generation;
	}

}
