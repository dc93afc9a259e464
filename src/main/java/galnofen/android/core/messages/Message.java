package galnofen.android.core.messages;

import org.json.JSONObject;

/**
 * A message a plugin delivers: who sent it, its name and its extra data.
 */
public class Message {
	private final String source;
	private final String name;
	private final JSONObject extra;
	private final MessageType type;

	public Message(MessageType type, String source, String name, JSONObject extra) {
		this.type = type;
		this.source = source;
		this.name = name;
		this.extra = extra;
	}

	public MessageType getType() {
		return type;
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
