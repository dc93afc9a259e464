/*
 * Abstract receiver of billing callbacks, which subclasses fill in through the four abstract
 * methods. Purchase-state changes reach onPurchaseStateChange by being posted to the handler given
 * at construction, so they run on that handler's thread. startBuyPageActivity opens the buy page
 * from a PendingIntent. It prefers the activity's startIntentSender, found by reflection, and
 * falls back to PendingIntent.send when that lookup fails or there is no activity. The lookup is
 * repeated on every launch because setmActivity can replace the activity at any time.
 */
package galnofen.android.plugins.googleiap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * A {@link PurchaseObserver} is used to get callbacks when Android Market sends messages to this
 * application so that we can update the UI.
 */
public abstract class PurchaseObserver {
    private static final String TAG = "PurchaseObserver";
    /**
     * May be null or swapped through setmActivity. A null activity makes the reflected method null
     * and suppresses the fallback send.
     */
    protected Activity mActivity;
    /**
     * Thread target for postPurchaseStateChange; it must be non-null before that method is called.
     */
    private final Handler mHandler;

    public PurchaseObserver(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
        initCompatibilityLayer();
    }

    public abstract void onBillingSupported(boolean supported);
    /**
     * Invoked on the handler's thread when delivered through postPurchaseStateChange.
     */
    public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
            int quantity, long purchaseTime, String developerPayload);
    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode, long requestId);
    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode, long requestId);

    /**
     * This is the compatibility layer which allows the application to call the
     * startIntentSender method through reflection when the activity provides it.
     */
    private Method mStartIntentSender;
    /**
     * A single argument array kept for the life of the observer and refilled in place before each
     * reflective call.
     */
    private Object[] mStartIntentSenderArgs = new Object[5];
    /**
     * Parameter types of Activity.startIntentSender: the sender, the fill-in intent, then
     * flagsMask, flagsValues and extraFlags.
     */
    private static final Class[] START_INTENT_SENDER_SIG = new Class[] {
            IntentSender.class, Intent.class, int.class, int.class, int.class
    };

    /**
     * Any failure (no activity, a SecurityException, or no such public method) leaves
     * mStartIntentSender null, which selects the send branch in startBuyPageActivity.
     */
    private void initCompatibilityLayer() {
        try {
            if(mActivity != null){
                mStartIntentSender = mActivity.getClass().getMethod("startIntentSender", START_INTENT_SENDER_SIG);
            } else {
                mStartIntentSender = null;
            }
        } catch (SecurityException e) {
            mStartIntentSender = null;
        } catch (NoSuchMethodException e) {
            mStartIntentSender = null;
        }
    }
    
    void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
        // Resolved again here because the activity may have changed since construction.
        initCompatibilityLayer();

        if (mStartIntentSender != null) {
            // The in-app buy page activity must be on the activity stack of the application.
            try {
                // Calls mActivity.startIntentSender(pendingIntent.getIntentSender(),
                // intent, 0, 0, 0) through reflection.
                mStartIntentSenderArgs[0] = pendingIntent.getIntentSender();
                mStartIntentSenderArgs[1] = intent;
                // The three int arguments (flagsMask, flagsValues, extraFlags) are all zero, so
                // the intent's flags are left as they are.
                mStartIntentSenderArgs[2] = Integer.valueOf(0);
                mStartIntentSenderArgs[3] = Integer.valueOf(0);
                mStartIntentSenderArgs[4] = Integer.valueOf(0);
                // Any exception, including one thrown inside startIntentSender and wrapped by
                // invoke, is logged rather than rethrown.
                mStartIntentSender.invoke(mActivity, mStartIntentSenderArgs);
            } catch (Exception e) {
                Log.e(TAG, "error starting activity", e);
            }
        } else {
            // startIntentSender is not available: send the pending intent directly.
            try {
            	// When there is no activity, nothing is sent and nothing is logged.
            	if(mActivity != null){
            		pendingIntent.send(mActivity, 0 /* code */, intent);
            	}
            } catch (PendingIntent.CanceledException e) {
                Log.e(TAG, "error starting activity", e);
            }
        }
    }

    void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final String itemId,
            final int quantity, final long purchaseTime, final String developerPayload) {
        // Arguments are captured as finals so the runnable carries them to the handler's thread;
        // the callback runs later, not during this call.
        mHandler.post(new Runnable() {
            public void run() {
                onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime,
                        developerPayload);
            }
        });
    }
    
	/**
	 * The getter and setter synchronize on this observer.
	 */
	public synchronized Activity getmActivity() {
		return mActivity;
	}

	public synchronized void setmActivity(Activity mActivity) {
		this.mActivity = mActivity;
	}
}
