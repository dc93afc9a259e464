package galnofen.android.plugins;

/**
 * The customer support page, opened from the envars url (Galnofen.showCustomerSupport).
 */
public class CustomersupportPlugin extends UrlTakeoverPlugin {
}
