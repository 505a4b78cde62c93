/*
 * Pairs a general entity, held in influencer, with a more specific entity, held in influencee;
 * either getter returns null if its setter has not been called.
 */
package nl.welrirel.sys.provman.methods;

import java.io.Serializable;

public class SpecializationOf extends Relation implements Serializable {
	private Entity influencee;
	private Entity influencer;

	public SpecializationOf() {
		super();
	}

	public Entity getGeneralEntity() {
		return influencer;
	}

	public void setGeneralEntity(Entity generalEntity) {
		this.influencer = generalEntity;
	}

	public Entity getSpecificEntity() {
		return influencee;
	}

	public void setSpecificEntity(Entity specificEntity) {
		this.influencee = specificEntity;
	}

}
