/*
 * Stand-in for the W3i offer wall SDK's ApplicationInputs, used because that SDK isn't served by
 * any registry: what identifies the app to the offer wall.
 */
package com.w3i.offerwall;

public class ApplicationInputs {
	int appId;
	String publisherUserId;
	String applicationName;
	String packageName;

	public void setAppId(int appId) {
		this.appId = appId;
	}

	public void setPublisherUserId(String publisherUserId) {
		this.publisherUserId = publisherUserId;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
}
