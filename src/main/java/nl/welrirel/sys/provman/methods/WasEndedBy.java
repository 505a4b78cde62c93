/*
 * Records an activity (influencee) being ended, with a triggering entity in influencer and,
 * separately, the activity that did the ending in ender.
 */
package nl.welrirel.sys.provman.methods;

import java.io.Serializable;

public class WasEndedBy extends Relation implements Serializable {
	private Activity influencee;
	private Activity ender;
	private Entity influencer;

	public WasEndedBy() {
		super();
	}

	/**
	 * Returns the triggering entity, not the ending activity held in ender.
	 */
	public Entity getTrigger() {
		return influencer;
	}

	public void setTrigger(Entity trigger) {
		this.influencer = trigger;
	}

	public Activity getActivity() {
		return influencee;
	}

	public void setActivity(Activity activity) {
		this.influencee = activity;
	}

	public Activity getEnder() {
		return ender;
	}

	public void setEnder(Activity ender) {
		this.ender = ender;
	}
}
