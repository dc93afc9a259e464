/*
 * Wraps the W3i publisher so the framework can show offer walls and featured offers as takeovers,
 * redeem earned currency as credits messages and pass on install referrals. The publisher is built
 * once in init from envars, and its session follows onCreate and onDestroy. The current activity
 * is tracked through onCreate and onResume for message checks. The offer screens report no events,
 * so a takeover counts as dismissed the next time the host activity resumes: loadTakeover records
 * listeners, and onResume notifies and clears them.
 */
package galnofen.android.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.w3i.advertiser.ReferralReceiver;
import com.w3i.offerwall.ApplicationInputs;
import com.w3i.offerwall.W3iCurrencyListener;
import com.w3i.offerwall.W3iPublisher;
import com.w3i.offerwall.business.Balance;

import java.util.ArrayList;
import java.util.List;

import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.messages.CreditsMessage;
import galnofen.android.core.messages.Message;
import galnofen.android.core.messages.MessageType;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.Listeners.MessagesListener;
import galnofen.android.core.plugin.Listeners.TakeoverListener;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.interfaces.InstallReferralPlugin;
import galnofen.android.core.plugin.interfaces.MessagesPlugin;
import galnofen.android.core.plugin.interfaces.TakeoverPlugin;
import galnofen.android.core.services.EnvarsListener;
import galnofen.android.util.Logger;
import galnofen.android.util.WindowsInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

@Plugin(preload = true, version = "1.1")
public class W3iPlugin extends BasePlugin implements TakeoverPlugin,  MessagesPlugin, EnvarsListener, InstallReferralPlugin {
	private static final Logger log = new Logger(W3iPlugin.class);
	
	private W3iPublisher w3iInstance;

	private WindowsInterceptor windowsInterceptor = new WindowsInterceptor();
	
	
	private Activity activity;
	
	/**
	 * When the ignoreMessage envar is true, every message check fails at once.
	 */
	private boolean ignoreMessage = false;
	
	/**
	 * Listeners of takeovers that were shown and are waiting for the next onResume to hear of
	 * their dismissal.
	 */
	private ArrayList<TakeoverListener> takeoverListeners = new ArrayList<TakeoverListener>();

	@Override
	public void init() {
		w3iInstance = getW3iPublisher();
	}
	
	private W3iPublisher getW3iPublisher () {
		ignoreMessage = getEnvars().optBoolean("ignoreMessage", false);
		
		ApplicationInputs inputs = new ApplicationInputs(); 
		int appId = getEnvars().optInt("appId", 0);
		String publisherId = getEnvars().optString("publisherId", null);
		String applicationName = getEnvars().optString("offerwallName", null);
		String packageName = getGalnofenContext().getPackageName();  

		// An appId of 0, or a missing publisherId, offerwallName or package name, makes init throw
		// a RuntimeException, so w3iInstance is not assigned.
		if (appId == 0 || publisherId == null || applicationName == null || packageName == null)
			throw new RuntimeException("W3iPlugin Json Parse Error");

		inputs.setAppId(appId);
		inputs.setPublisherUserId(publisherId);
		inputs.setApplicationName(applicationName);	
		inputs.setPackageName(packageName);
		W3iPublisher w3iPublisher = new W3iPublisher(getGalnofenContext().getContext(),inputs);	
		w3iPublisher.enableLogging(getEnvars().optBoolean("debug", false));
		
		return w3iPublisher;
	}
	
	
	@Override
	public void onEnvarsChange() {
		// NA
	}

	@Override
	public void checkMessages(final MessagesListener messagesListener, MessageType... type) {
				
		// Without a live activity, redemption cannot run, so the listener gets a failure rather
		// than no answer.
		if (ignoreMessage || activity==null|| activity.isFinishing()) {
			messagesListener.onMessagesFailed(new GalnofenException("[W3iPlugin]Messages ignored"));
			return;
		}
		
		boolean creditsTypeFound = false; 
		// Only the Credits type is served here; a request without it receives an empty list.
		for (MessageType msgType: type){			
			if (msgType == MessageType.Credits){
				creditsTypeFound = true;
				break;
			}
		}
		
		if (creditsTypeFound){
			w3iInstance.redeemCurrency(this.activity,		
					new W3iCurrencyListener() {		
						@Override
						public void onRedeem(List<Balance> balances) {
							// Redemption results arrive later through this callback, and each
							// balance becomes one credits message.
							messagesListener.onMessagesReceived(buildW3iPointsMessages("",balances));
							log.d("w3i message received.");
						}			
					});
			log.d("w3i message requested.");
		}
		else{
			messagesListener.onMessagesReceived(new ArrayList<Message>());
		}

	}

	@Override
	public void loadTakeover(String zone, String feature, TakeoverListener takeoverListener, Activity activity) {
//		no events to listen.
		takeoverListener.didFinishedLoadingTakeover();
		
		// Loading is reported finished before anything is shown. Only the feature "featured" opens
		// the featured offer; any other feature, including the "offerwall" default, opens the
		// offer wall. A listener is recorded only when it agrees to show, so only takeovers
		// actually shown get a dismissal in onResume.
		if (feature.equals("featured")){
			if (takeoverListener.shouldShowTakeover()){
				w3iInstance.showFeaturedOffer(activity);
				takeoverListeners.add(takeoverListener);	
			}
		} else {
			if (takeoverListener.shouldShowTakeover()){
				w3iInstance.showOfferWall();
				takeoverListeners.add(takeoverListener);	
			}
		}
	}

	@Override
	public void loadTakeover(String zone, TakeoverListener takeoverListener, Activity activity) {
		// Calls that give only a zone default to the offer wall.
		loadTakeover(zone, "offerwall", takeoverListener, activity);
	}
	
	

	@Override
	public boolean isAvailable(String zone, String feature) {
		// Zone and feature are ignored; availability depends only on connectivity and on init
		// having built a publisher.
		return getGalnofenContext().isOnline() && w3iInstance!=null;
	}
	
	private List<Message> buildW3iPointsMessages(String receiptId, List<Balance> balances) {
		ArrayList<Message> msgs = new ArrayList<Message>();
		if (balances != null){
		    for (int i=0;i<balances.size();i++) {
		    	
		        // Builds one CreditsMessage per balance, with the receipt id stored under the key
		        // "recieptId". The amount string must be an integer or Integer.parseInt throws;
		        // for example, "25" gives an amount of 25.
		        Message msg = new CreditsMessage(W3iPlugin.class.getName(), "W3iBalance", new JSONObject(){{
		        	try {
						put("recieptId", receiptId);
					} catch (JSONException e) {
						log.d("error inputing receiptId", e);
					}
		        }},Integer.parseInt(balances.get(i).getAmount()), "W3iBalance", 100, 200);
		        msgs.add(msg);
		}
		}
		return msgs;
		
	}

	@Override
	public void onCreate(Activity activity) {
		super.onCreate(activity);
		// A session starts only if init built a publisher.
		if (w3iInstance!=null){
			w3iInstance.createSession();
		}
		
		this.activity = activity;
	}


	@Override
	public void onResume(Activity activity) {
		this.activity = activity;
		super.onResume(activity);
		
		// Returning to the activity is taken as the offer screen closing. Each recorded listener
		// gets onDismissTakeover once, and the list is then cleared so no listener is told twice.
		if (takeoverListeners.size() != 0){ 
			log.d("[ dismiss detection ] should dismiss");
			for (int i=0;i<takeoverListeners.size();i++){
				takeoverListeners.get(i).onDismissTakeover();
			}
			takeoverListeners.clear();
		} else {
			log.d("[ dismiss detection ] no takeoverlistener");
		}
	}
	
	@Override
	public void onDestroy(Activity activity) {
		if (w3iInstance!=null){
			w3iInstance.endSession();
		}
		super.onDestroy(activity);
	}

	@Override
	public void onInstall(Context context, Intent intent) {
		// The install referral intent is handed straight to W3i's ReferralReceiver.
		ReferralReceiver referralReceiver = new ReferralReceiver();
		referralReceiver.onReceive(context, intent);
	}
}
