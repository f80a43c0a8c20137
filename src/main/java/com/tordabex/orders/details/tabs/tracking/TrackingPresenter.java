/*
 * Declares the tracking tab's actions: load carriers, load order statuses, and save a tracking
 * number.
 */
package com.tordabex.orders.details.tabs.tracking;

interface TrackingPresenter {
    void loadCarriers();
    void saveTrackingNumber(String orderId, String trackingNumber, String revertStatus, boolean sendNotification, boolean revertOrderStatus);
    void loadOrderStatuses();
}
