/*
 * Actions the widget edit screen asks for: starting, setting the store connection and loading
 * stats.
 */
package com.tordabex.app_widget.preferences;

import com.tordabex.connection.QueryParams;
import com.tordabex.connection.ServerConfig;

interface WidgetEditPresenter {
  void start();

  void setConnection(ServerConfig config);

  void loadStats(QueryParams params);
}
