/*
 * Callbacks that update the widget edit screen: connection list, stats, update progress, errors,
 * loading dialog, toasts and closing.
 */
package com.tordabex.app_widget.preferences;

import com.tordabex.products.SpinnerItem;

interface WidgetEditView {
  void showConnections(SpinnerItem[] data);

  void showStats(String countOrders, String countCustomers, String totalSales);

  void setUpdating(boolean isUpdating);

  void showError(int resId);

  void close();

  void setLoading(boolean isLoading);

  void showToast(int resId);
}
