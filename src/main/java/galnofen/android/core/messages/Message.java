package galnofen.android.core.messages;

import org.json.JSONObject;

/**
 * A message a plugin delivers: who sent it, its name and its extra data.
 */
public class Message {
	private final String source;
	private final String name;
	private final JSONObject extra;

	/**
	 * The extra object is kept by reference, so a change made to it shows through getExtra.
	 */
	public Message(String source, String name, JSONObject extra) {
		this.source = source;
		this.name = name;
		this.extra = extra;
	}

	public String getSource() {
		return source;
	}

	public String getName() {
		return name;
	}

	public JSONObject getExtra() {
		return extra;
	}
}
