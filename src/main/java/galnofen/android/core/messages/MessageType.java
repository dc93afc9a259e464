/*
 * Kinds of messages callers can ask checkMessages for; Credits is the only one.
 */
package galnofen.android.core.messages;

public enum MessageType {
	Credits
}
