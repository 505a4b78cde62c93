/*
 * Builds provenance model objects (agents, activities, entities, the relations between them, and
 * documents that group them) and attaches key/value attributes to them. Most constructors come as
 * overloads: the shorter ones pass null for any missing id, plan, key or value and call the
 * fullest variant, which sets the fields and adds one attribute only when the key is non-null.
 * Only Used, WasGeneratedBy and WasStartedBy are also added to their activity's relation
 * collection. The other relations are linked only through their own fields. The factory keeps no
 * state of its own, so calls can be made in any order.
 */
package nl.welrirel.sys.provman.interfaces;

import java.util.Arrays;
import java.util.Collection;

import nl.welrirel.sys.provman.methods.ActedOnBehalfOf;
import nl.welrirel.sys.provman.methods.Activity;
import nl.welrirel.sys.provman.methods.ActivityAttributes;
import nl.welrirel.sys.provman.methods.Agent;
import nl.welrirel.sys.provman.methods.AgentAttributes;
import nl.welrirel.sys.provman.methods.AlternateOf;
import nl.welrirel.sys.provman.methods.Document;
import nl.welrirel.sys.provman.methods.DocumentAttributes;
import nl.welrirel.sys.provman.methods.Entity;
import nl.welrirel.sys.provman.methods.EntityAttributes;
import nl.welrirel.sys.provman.methods.Relation;
import nl.welrirel.sys.provman.methods.RelationAttributes;
import nl.welrirel.sys.provman.methods.Used;
import nl.welrirel.sys.provman.methods.WasAssociatedWith;
import nl.welrirel.sys.provman.methods.WasAttributedTo;
import nl.welrirel.sys.provman.methods.WasDerivedFrom;
import nl.welrirel.sys.provman.methods.WasGeneratedBy;
import nl.welrirel.sys.provman.methods.WasStartedBy;

/**
 * Factory methods used to instantiate the class objects.
 * <p>
 * The methods work on the given objects or create related objects.
 * 
 * The objects created by this factory:
 * <ul>
 * <li>{@link nl.welrirel.sys.provman.methods.Activity}
 * <li>{@link nl.welrirel.sys.provman.methods.ActivityAttributes}
 * <li>{@link nl.welrirel.sys.provman.methods.Agent}
 * <li>{@link nl.welrirel.sys.provman.methods.AgentAttributes}
 * <li>{@link nl.welrirel.sys.provman.methods.Document}
 * <li>{@link nl.welrirel.sys.provman.methods.DocumentAttributes}
 * <li>{@link nl.welrirel.sys.provman.methods.Entity}
 * <li>{@link nl.welrirel.sys.provman.methods.EntityAttributes}
 * <li>{@link nl.welrirel.sys.provman.methods.Relation}
 * <li>{@link nl.welrirel.sys.provman.methods.RelationAttributes}
 * </ul>
 */
public class ProvmanFactory {
	public static final String packageList=null;

	/**
	 * Builds a document-level attribute that is attached to no object here, unlike the agent,
	 * activity and relation helpers, which append theirs.
	 */
	public DocumentAttributes newAttribute(String key,String value) {
		DocumentAttributes res = new DocumentAttributes();
		res.setKey(key);
		res.setValue(value);
		//no document link
		return res;
	}
	/**
	 * Constructs an Agent object without attributes.
	 * @see #newAgent(String, String, String)
	 */
	public Agent newAgent(String id) {
		// Passing nulls for key and value takes the no-attribute branch of the three-argument
		// form.
		return newAgent(id, null, null);
	}
	/**
	 * Constructs an Agent object and sets an optional attribute.
	 * @param id
	 * @return an Agent with the attribute, if a key was given
	 */
	public Agent newAgent(String id,String key,String value) 
	{
		Agent agent = new Agent();
		agent.setId(id);
		// A null key skips the attribute entirely, while a non-null key with a null value still
		// adds an attribute whose value is null.
		if (key != null) {
			addAgentAttributes(agent,key, value);  
		}
		return agent;
	}

	/**
	 * Appends to the agent's attribute collection and returns the same agent so calls can be
	 * chained; a repeated key adds a second attribute rather than replacing the first.
	 */
	public Agent addAgentAttributes(Agent agent,String key, String value) {
		AgentAttributes att = new AgentAttributes();
		att.setKey(key);
		att.setValue(value);
		//no document link
		agent.getAttributes().add(att);
		return agent;
	}
	/**
	 * Hands back whatever the agent's getter returns, with no copy made here.
	 */
	public Collection<AgentAttributes> getAgentAttributes(Agent agent) {
		return agent.getAttributes();
	}
	/**
	 * Shared by the relation constructors below for their optional attribute; as with agents,
	 * duplicate keys are appended, not merged.
	 */
	public Relation addRelationAttributes(Relation relation,String key, String value) {
		RelationAttributes att = new RelationAttributes();
		att.setKey(key);
		att.setValue(value);
		//no document link
		relation.getAttributes().add(att);
		return relation;
	}
	public Activity newActivity(String id) {
		return newActivity(id,null,null);
	}
	public Activity newActivity(String id,String key,String value) {
		Activity res = new Activity();
		res.setId(id);
		if (key != null) {
			// The return value of newActivityAttributes is not needed, since it has already
			// appended the attribute to the activity.
			newActivityAttributes(res,key, value);
		}
		return res;
	}
	public Entity newEntity(String id) {
		return newEntity(id,null,null);
	}
	public Entity newEntity(String id,String key,String value) {
		Entity res = new Entity();
		res.setId(id);
		// Same key rule as for agents and activities, but the attribute is built inline instead of
		// through a helper.
		if (key != null) {
			EntityAttributes att = new EntityAttributes();
			att.setKey(key);
			att.setValue(value);
			res.getAttributes().add(att);
		}
		return res;
	}
	
	public Used newUsed(String id,Activity activity,Entity entity) {
		return newUsed(id,activity,entity,null,null);
	}
	/**
	 * Constructs an Used object without id and sets an optional attribute.
	 * @see #newWasGeneratedBy(String, Entity, Activity, String, String)
	 */
	public Used newUsed(Activity activity, Entity entity,String key,String value) {
		return newUsed(null, activity, entity,key,value);
	}
	public Used newUsed(String id, Activity activity, Entity entity,String key,String value) {
		Used res = new Used();
		res.setId(id);
		res.setActivity(activity);
		res.setEntity(entity);
		// Registers the usage in the activity's own relation collection, so the activity must not
		// be null; the entity is only referenced.
		activity.getRelations().add(res);
		if (key != null) {
			addRelationAttributes(res, key, value);
		}

		return res;
	}

	public WasGeneratedBy newWasGeneratedBy(String id, Entity entity, Activity activity) {
		return newWasGeneratedBy(id, entity, activity,null,null);
	}
	public WasGeneratedBy newWasGeneratedBy(String id, Entity entity, Activity activity, String key, String value) {
		WasGeneratedBy res = new WasGeneratedBy();
		res.setId(id);
		res.setActivity(activity);
		res.setEntity(entity);
		// Registered on the activity just like Used; the generated entity gets no back link.
		activity.getRelations().add(res);
		if (key != null) {
			addRelationAttributes(res, key, value);
		}
		return res;
	}

	public WasDerivedFrom newWasDerivedFrom(String id, Entity usedEntity, Entity generatedEntity) {
		return newWasDerivedFrom(id,usedEntity,generatedEntity,null,null);
	}
	public WasDerivedFrom newWasDerivedFrom(String id,Entity usedEntity, Entity generatedEntity, String key, String value) {
		WasDerivedFrom res = new WasDerivedFrom();
		res.setId(id);
		// Not registered on either entity; the derivation exists only through these two fields.
		res.setgeneratedEntity(generatedEntity);
		res.setUsedEntity(usedEntity);
		if (key != null) {
			addRelationAttributes(res, key, value);
		}
		return res;
	}

	public AlternateOf newAlternateOf(String id, Entity source, Entity copy) {
		return newAlternateOf(id, source, copy,null,null);
	}
	public AlternateOf newAlternateOf(String id,Entity source, Entity copy, String key, String value) {
		AlternateOf res = new AlternateOf();
		res.setId(id);
		// The source becomes alternate1 and the copy alternate2, so swapping the arguments swaps
		// the roles.
		res.setAlternate2(copy);
		res.setAlternate1(source);
		if (key != null) {
			addRelationAttributes(res, key, value);
		}
		return res;
	}

	public WasAssociatedWith newWasAssociatedWith(Activity activity, Agent agent) {
		// Every shorter overload fills its missing id, plan, key and value with null and ends in
		// the six-argument form.
		return newWasAssociatedWith(null, activity, agent,null,null,null);
	}
	@SuppressWarnings("unused")
	public WasAssociatedWith newWasAssociatedWith(String id,Activity activity, Agent agent) {
		return newWasAssociatedWith(id, activity, agent, null,null,null);
	}
	@SuppressWarnings("unused")
	public WasAssociatedWith newWasAssociatedWith(String id,Activity activity, Agent agent,Entity plan) {
		return newWasAssociatedWith(id, activity, agent, plan,null,null);
	}
	@SuppressWarnings("unused")
	public WasAssociatedWith newWasAssociatedWith(Activity activity, Agent agent,Entity plan) {
		return newWasAssociatedWith(null, activity, agent, plan,null,null);
	}
	/**
	 * Constructs an WasAssociatedWith object without plan and sets an optional attribute.
	 * @see #newWasAssociatedWith(String, Activity, Agent, Entity, String, String)
	 */
	public WasAssociatedWith newWasAssociatedWith(String id, Activity activity, Agent agent,String key, String value) {
		return newWasAssociatedWith(id, activity, agent, null, key, value);
	}
	/**
	 * Constructs an WasAssociatedWith object and sets an optional attribute.
	 */
	public WasAssociatedWith newWasAssociatedWith(String id, Activity activity, Agent agent,Entity plan,String key, String value) {
		WasAssociatedWith res = new WasAssociatedWith();
		res.setId(id);
		res.setAgent(agent);
		res.setActivity(activity);
		// The plan may be null; unlike Used, this relation is not added to the activity's
		// relations.
		res.setPlan(plan);

		if (key != null) {
			addRelationAttributes(res, key, value);
		}

		return res;
	}

	public ActedOnBehalfOf newActedOnBehalfOf(String id, Agent delegate,Agent responsible) {
		return newActedOnBehalfOf(id, delegate, responsible, null, null); 
	}
	public ActedOnBehalfOf newActedOnBehalfOf(Agent delegate,Agent responsible,Activity activity) {
		return newActedOnBehalfOf(null, delegate, responsible,activity,null);
	}
	public ActedOnBehalfOf newActedOnBehalfOf(Agent delegate,Agent responsible,Activity activity,String role) {
		return newActedOnBehalfOf(null, delegate, responsible,activity,role);
	}
	/**
	 * @param delegate the delegated agent.
	 * @param responsible the responsible agent.
	 * @param activity this indicates the activity which the relationship applies to (optional).
	 * @param role the delegate's role, stored as the attribute "role" (optional).
	 * @return a relation of type <strong>prov:actedOnBehalfOf</strong>
	 */
	public ActedOnBehalfOf newActedOnBehalfOf(String id,Agent delegate, Agent responsible,Activity activity,String role) {
		ActedOnBehalfOf res = new ActedOnBehalfOf();
		res.setId(id);
		res.setResponsible(responsible);
		res.setDelegate(delegate);
		res.setActivity(activity);
		// The role is stored as an ordinary relation attribute with key "role", so role "editor"
		// gives the attribute role=editor; a null role adds nothing, and the activity may be null.
		if (role != null) {
			addRelationAttributes(res, "role", role);
		}
		return res;
	}
	public WasAttributedTo newWasAttributedTo(Entity entity, Agent agent) {
		return newWasAttributedTo(null, entity, agent); 
	}
	public WasAttributedTo newWasAttributedTo(String id,Entity entity, Agent agent) {
		// Carries no attributes and is registered on neither the entity nor the agent.
		WasAttributedTo res = new WasAttributedTo();
		res.setId(id);
		res.setAgent(agent);
		res.setEntity(entity);
		return res;
	}

	public WasStartedBy newWasTriggeredBy(Activity receiver, Entity trigger) {
		// Every relation made through this overload gets the same fixed id "wtb".
		return newWasTriggeredBy("wtb", receiver, trigger);
	}
	/**
	 * The activity is the receiver and the entity the trigger; the relation is also added to the
	 * receiver's relations, so the receiver must not be null.
	 */
	public WasStartedBy newWasTriggeredBy(String id, Activity receiver, Entity trigger) {
		WasStartedBy res = new WasStartedBy();
		res.setId(id);
		res.setActivity(receiver);
		res.setTrigger(trigger);
		receiver.getRelations().add(res);
		return res;
	}

	public Document newProvGraph(String id,Activity[] activity, Entity[] source, Agent[] agent,Relation[] relation, DocumentAttributes[] annotations) {
		// A null array stays null rather than becoming an empty list; a non-null array is wrapped
		// by Arrays.asList, a fixed-size view backed by that array, so later writes to the array
		// show through.
		return newProvGraph(id, activity==null ? null : Arrays.asList(activity),
				                source==null ? null : Arrays.asList(source),
				                agent==null ? null : Arrays.asList(agent),
				                relation==null ? null : Arrays.asList(relation));
	}
	public EntityAttributes newEntityAttributes(String key, Entity entity) {
		EntityAttributes res = new EntityAttributes();
		res.setKey(key);
		return res;
	}
	/**
	 * Constructs an ActivityAttributes object and adds it to the activity.
	 */
	public ActivityAttributes newActivityAttributes(Activity activity, String key,String value) {
		ActivityAttributes res = new ActivityAttributes();
		res.setKey(key);
		res.setValue(value);
		//no document link
		activity.getAttributes().add(res);
		// Returns the new attribute, not the activity, unlike addAgentAttributes, which returns
		// the owner.
		return res;
	}

	public Document newProvGraph(String id, Collection<Activity> activity, Collection<Entity> source, Collection<Agent> agent,Collection<Relation> relation) {
		// The collections are handed to the document as given, with no copy made here, and null
		// arguments pass straight through.
		Document doc = new Document();
		doc.setId(id);
		doc.setActivities(activity);
		doc.setEntities(source);
		doc.setAgents(agent);
		doc.setRelations(relation);
		return doc;
	}

}
