/*
 * Receives checkMessages results: the list of messages on success, or the exception on failure.
 */
package galnofen.android.core.plugin.Listeners;

import java.util.List;

import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.messages.Message;

public interface MessagesListener {
	void onMessagesReceived(List<Message> messages);

	void onMessagesFailed(GalnofenException e);
}
