package nl.welrirel.sys.provman.methods;

import java.io.Serializable;

/**
 * A key and value pair that describes an activity.
 */
public class ActivityAttributes implements Serializable {
	private String key;
	private String value;

	public ActivityAttributes() {
		super();
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
