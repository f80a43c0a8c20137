/*
 * Base for banners refreshed on a timer. attach stores the container and starts a Timer that fires
 * almost at once and then every 30 seconds. Each tick posts the subclass's refresh to the main
 * thread so it can touch views. detach cancels the timer. The pause flag is static, so pausing
 * through any instance pauses every banner.
 */
package com.tordabex.ads;

import android.os.Handler;
import android.widget.RelativeLayout;

import com.tordabex.MainApp;

import java.util.Timer;
import java.util.TimerTask;

abstract class PeriodicBanner {
  private Timer timer;
  private RefreshTask refreshTask;

  RelativeLayout container;
  private static boolean refreshPaused;

  void attach(RelativeLayout container) {
    this.container = container;
    startTimer();
  }

  void detach() {
    if (timer != null) {
      timer.cancel();
    }
  }

  void setRefreshPaused(boolean paused) {
    refreshPaused = paused;
  }

  private void startTimer() {
    // Cancels any earlier timer so that attaching again does not leave two timers running.
    detach();
    refreshTask = new RefreshTask();
    timer = new Timer();
    timer.scheduleAtFixedRate(refreshTask, 1, 1000 * 30);// refresh every 30 seconds
  }

  abstract void refresh();

  private class RefreshTask extends TimerTask {
    @Override
    public void run() {
      if (refreshPaused) {
          return;
      }
      try {
        if (container == null) {
          cancel();
          return;
        }
      } catch (Exception e) {
        cancel();
        return;
      }
      try {
        Handler refreshHandler = new Handler(MainApp.getInstance().getMainLooper());
        refreshHandler.post(new Runnable() {
          @Override
          public void run() {
            refresh();
          }
        });

      } catch (Exception e) {
        return;
      }
    }

    @Override
    public boolean cancel() {
      return super.cancel();
    }
  }
}
