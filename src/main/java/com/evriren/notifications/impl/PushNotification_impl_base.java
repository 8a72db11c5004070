/*
 * Abstracts push registration so the activity can supply the implementation.
 */
package com.evriren.notifications.impl;

public interface PushNotification_impl_base {

	public boolean register(final long listener);
}
