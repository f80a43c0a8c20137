package com.tordabex.app_widget;

import com.tordabex.app_widget.widget.MobileAssistantWidgetMain;

/**
 * The home-screen widget provider under the name the app builds from application_package
 * (".app_widget.MobileAssistantWidget") to address its refresh, edit and open broadcasts.
 */
public class MobileAssistantWidget extends MobileAssistantWidgetMain {
}
