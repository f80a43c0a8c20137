package com.tordabex.gcm;

/**
 * One push message as ParentActivity's push receiver reads it from the message JSON: the push type
 * (push_notif_type) in title, the order and customer ids, store url, customer name, e-mail, new
 * status name and code, order total, group id, and the app connection id it is meant for.
 */
public class PushData {
    public String title;
    public String iconUrl;
    public String actionUrl;
    public String soundName;
    public String orderNumber;
    public String orderStatus;
    public String channelId;
    public String tag;
    public String customerName;
    public int customerId = -1;
    public int notificationId = -1;
}
