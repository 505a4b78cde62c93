/*
 * Relates two agents, and its getInfluencer and getInfluencee read the fields of the same names
 * directly rather than under role names.
 */
package nl.welrirel.sys.provman.methods;

import java.io.Serializable;

public class WasInfluencedBy extends Relation implements Serializable {
	private Agent influencee;
	private Agent influencer;

	public WasInfluencedBy() {
		super();
	}

	public Agent getInfluencer() {
		return influencer;
	}

	public void setInfluencer(Agent influencer) {
		this.influencer = influencer;
	}

	public Agent getInfluencee() {
		return influencee;
	}

	public void setInfluencee(Agent influencee) {
		this.influencee = influencee;
	}
}
