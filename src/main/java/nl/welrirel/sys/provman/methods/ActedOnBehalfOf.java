/*
 * Records that one agent acted for another, optionally within an activity. The delegate is kept in
 * influencee and the responsible agent in influencer, and all three fields stay null until set.
 */
package nl.welrirel.sys.provman.methods;

import java.io.Serializable;

public class ActedOnBehalfOf extends Relation implements Serializable {
	private Agent influencee;
	private Agent influencer;
	private Activity activity;

	public ActedOnBehalfOf() {
		super();
	}

	/**
	 * Reads influencer, which setResponsible fills; the delegate is kept apart in influencee.
	 */
	public Agent getResponsible() {
		return influencer;
	}

	public void setResponsible(Agent responsible) {
		this.influencer = responsible;
	}

	public Agent getDelegate() {
		return influencee;
	}

	public void setDelegate(Agent delegate) {
		this.influencee = delegate;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

}
