/*
 * Links two entities as alternates, storing the first in influencer and the second in influencee;
 * both are null until their setters run.
 */
package nl.welrirel.sys.provman.methods;

import java.io.Serializable;

public class AlternateOf extends Relation implements Serializable {
	private Entity influencee;
	private Entity influencer;

	public AlternateOf() {
		super();
	}

	public Entity getAlternate1() {
		return influencer;
	}

	public void setAlternate1(Entity e1) {
		this.influencer = e1;
	}

	public Entity getAlternate2() {
		return influencee;
	}

	public void setAlternate2(Entity e2) {
		this.influencee = e2;
	}
}
