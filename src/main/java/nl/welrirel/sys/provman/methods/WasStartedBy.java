/*
 * Records an activity (influencee) being started, with a triggering entity in influencer and the
 * starting activity held separately in starter, mirroring WasEndedBy.
 */
package nl.welrirel.sys.provman.methods;

import java.io.Serializable;

public class WasStartedBy extends Relation implements Serializable{
	/**
	 * A fixed id keeps serialized forms readable after compatible edits to this class.
	 */
	private static final long serialVersionUID = 1L;
	private Activity influencee;
	private Activity starter;
	private Entity influencer;
	public WasStartedBy() {
		super();
	}
	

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


	public Activity getStarter() {
		return starter;
	}


	public void setStarter(Activity starter) {
		this.starter = starter;
	}
}
