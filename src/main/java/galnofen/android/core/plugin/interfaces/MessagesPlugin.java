package galnofen.android.core.plugin.interfaces;

import galnofen.android.core.messages.MessageType;
import galnofen.android.core.plugin.Listeners.MessagesListener;

/**
 * A plugin that answers a message check once, through the listener.
 */
public interface MessagesPlugin extends Plugin {
	/**
	 * When called with no types, type is an empty array.
	 */
	void checkMessages(MessagesListener messagesListener, MessageType... type);
}
