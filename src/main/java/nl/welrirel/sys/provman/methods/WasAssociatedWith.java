/*
 * Associates an agent (influencer) with an activity (influencee), plus an optional plan entity
 * kept outside the influencer/influencee pair.
 */
package nl.welrirel.sys.provman.methods;

import java.io.Serializable;

public class WasAssociatedWith extends Relation implements Serializable {
	private Activity influencee;
	private Agent influencer;
	private Entity plan;

	public WasAssociatedWith() {
		super();
	}
	public Agent getAgent() {
		return influencer;
	}

	public void setAgent(Agent agent) {
		this.influencer = agent;
	}

	public Activity getActivity() {
		return influencee;
	}

	public void setActivity(Activity activity) {
		this.influencee = activity;
	}

	/**
	 * Returns null when no plan was set.
	 */
	public Entity getPlan() {
		return plan;
	}

	public void setPlan(Entity plan) {
		this.plan = plan;
	}
}
