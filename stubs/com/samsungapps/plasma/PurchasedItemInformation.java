/*
 * Stand-in for Samsung Apps' in-app purchase library (Plasma) purchased-item record, used because
 * that library isn't served by any registry; callers read none of its fields.
 */
package com.samsungapps.plasma;

public class PurchasedItemInformation extends ItemInformation {
}
