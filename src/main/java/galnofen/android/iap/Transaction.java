/*
 * Serializable record of one purchase attempt: the transaction ID, the caller's and the store's
 * SKU, its state and timestamp, plus the listener and activity to notify. Only the state changes
 * after construction.
 */
package galnofen.android.iap;

import android.app.Activity;

import java.io.Serializable;
import java.util.Date;

import galnofen.android.core.plugin.Listeners.IapListener;

public class Transaction implements Serializable {

    /**
     * Lookups by ID in the base plugin only match REQUEST, so moving a transaction to FAILED or
     * SUCCESS hides it from them.
     */
    public enum TransactionState {
        REQUEST,
        FAILED,
        SUCCESS
    };

    private String transactionId;
    private String userSku;
    private String marketSku;
    private TransactionState transactionState;
    private Date date;
    /**
     * Transient, so after deserialization the listener and activity are null and only the data
     * fields survive.
     */
    private transient IapListener iapListener;
    private transient Activity activity;

    public Transaction(String transactionId, String userSku, String marketSku, TransactionState transactionState, Date date, IapListener iapListener, Activity activity) {
        this.transactionId = transactionId;
        this.userSku = userSku;
        this.marketSku = marketSku;
        this.transactionState = transactionState;
        this.date = date;
        this.iapListener = iapListener;
        this.activity = activity;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getUserSku() {
        return userSku;
    }

    public String getMarketSku() {
        return marketSku;
    }

    public TransactionState getTransactionState() {
        return transactionState;
    }

    public Date getDate() {
        return date;
    }

    public IapListener getIapListener() {
        return iapListener;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setTransactionState(TransactionState transactionState) {
        this.transactionState = transactionState;
    }

}
