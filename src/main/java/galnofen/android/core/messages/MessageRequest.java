/*
 * Fans one message check out to every registered messages plugin and merges their answers into a
 * single callback. start() collects the plugins, and each plugin then reports back through this
 * object as a MessagesListener. Every success or failure bumps a shared counter. Once the counter
 * reaches the plugin count, the merged outcome is posted to the caller's listener on the context's
 * callback handler, and it counts as success if any one plugin delivered messages.
 */
package galnofen.android.core.messages;

import android.os.Handler;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import galnofen.android.core.Galnofen;
import galnofen.android.core.GalnofenContext;
import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.plugin.Listeners.MessagesListener;
import galnofen.android.core.plugin.interfaces.MessagesPlugin;
import galnofen.android.util.Logger;

public class MessageRequest implements MessagesListener{
	private MessagesListener listener;
	private GalnofenContext context;
	private MessageType[] messageTypes;
	private static Logger log = new Logger(MessageRequest.class);
	private List<MessagesPlugin> plugins;
	/**
	 * Counts successes and failures alike; callback() compares it with plugins.size() to know when
	 * every plugin has answered.
	 */
	private AtomicInteger noOfCallback = new AtomicInteger(0);
	/**
	 * Set by any single success, so one working plugin among three failing ones still yields a
	 * success callback carrying that plugin's messages.
	 */
	private boolean success;
	private List<Message> messages = new LinkedList<Message>();
	
	public MessageRequest(GalnofenContext context,MessagesListener listener, MessageType ... messageTypes) {
		this.listener = listener;
		this.messageTypes = messageTypes;
		this.context = context;
	}
	
	public void start() throws GalnofenException{
		plugins = new LinkedList<MessagesPlugin>();
		plugins.addAll(getPlugins());
		
		if(plugins.size()>0){
			for(MessagesPlugin p : plugins){
				try{
					p.checkMessages(this, messageTypes);
				}catch(Throwable e){
					onMessagesFailed(new GalnofenException(e));
					log.d(new GalnofenException(e));
				}
			}	
		}else{
			// With no plugins, plugins.size() is 0, so this one failure already satisfies the
			// count and the listener receives the failure.
			onMessagesFailed(new GalnofenException("No Plugin Avaiable"));
		}
	}
	
	public List<MessagesPlugin> getPlugins() throws GalnofenException{
		return Galnofen.INSTANCE.getPluginManager().getPlugins(MessagesPlugin.class); 
	}

	@Override
	public synchronized void onMessagesReceived(List<Message> messages) {
		success = true;
		noOfCallback.incrementAndGet();
		this.messages.addAll(messages);
		callback();
	}

	@Override
	public synchronized void onMessagesFailed(GalnofenException e) {
		noOfCallback.incrementAndGet();
		callback();
	}
	
	public void callback(){
		int no = noOfCallback.get();
		// Example: with two plugins, the first answer gives no = 1 and posts nothing; the second
		// gives 2 >= 2 and posts the merged result.
		if(no >= plugins.size()){
			Handler handler = context.getCallbackHandler();
			if(success){
				final List<Message> messages = this.messages;
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						try{
							listener.onMessagesReceived(messages);
						}catch(Exception e){ log.e(e);} 
					}
				});
				
			}else{
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						try{
						listener.onMessagesFailed(new GalnofenException("All messages plugin failed "+plugins.toString()));
						}catch(Exception e){ log.e(e); }
					}
				});
			}	
		}
	}

}
