package com.ma.flashsdk.services;

import android.service.notification.NotificationListenerService;

/**
 * Notification listener that the user enables in the system settings. CallMonitorService names it
 * to be allowed to follow the active media sessions, from which it takes the telecom one.
 */
public class NotificationReceiverService extends NotificationListenerService {
}
