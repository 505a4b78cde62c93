/*
 * Links two activities: the informant goes in influencer and the informed activity in influencee,
 * so swapping the setters reverses the relation's direction.
 */
package nl.welrirel.sys.provman.methods;

import java.io.Serializable;

public class WasInformedBy extends Relation implements Serializable {
	private Activity influencee;
	private Activity influencer;

	public WasInformedBy(){
		super();
	}
	public Activity getInformant() {
		return influencer;
	}

	public void setInformant(Activity informant) {
		this.influencer = informant;
	}

	public Activity getInformed() {
		return influencee;
	}

	public void setInformed(Activity informed) {
		this.influencee = informed;
	}

}
