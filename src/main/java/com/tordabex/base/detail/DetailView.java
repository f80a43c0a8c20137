/*
 * Marker type for detail screens; it adds nothing to BaseView.
 */
package com.tordabex.base.detail;

import com.tordabex.base.BaseView;

public interface DetailView extends BaseView {
}
