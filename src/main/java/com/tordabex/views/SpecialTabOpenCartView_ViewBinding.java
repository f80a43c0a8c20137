/*
 * Connects the row's four input fields to its handler methods and can detach them again. The
 * constructor finds each field by id. It gives the two date fields click listeners that call
 * clickDateStart and clickDateEnd, and gives all four fields text watchers that call the matching
 * changed handler from onTextChanged. It keeps a reference to each view and watcher, so unbind can
 * remove exactly the listeners it added.
 */
package com.tordabex.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.VirtueMart.MobileAssistant.R;

public class SpecialTabOpenCartView_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a second unbind is detected.
   */
  private SpecialTabOpenCartView target;

  private View dateStartView;
  private TextWatcher dateStartTextWatcher;
  private View dateEndView;
  private TextWatcher dateEndTextWatcher;
  private View priceView;
  private TextWatcher priceTextWatcher;
  private View priorityView;
  private TextWatcher priorityTextWatcher;

  @UiThread
  public SpecialTabOpenCartView_ViewBinding(final SpecialTabOpenCartView target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws with the given description when the id is missing, so the layout
    // must contain all four ids.
    view = Utils.findRequiredView(source, R.id.date_start, "method 'clickDateStart' and method 'onDateStartChanged'");
    dateStartView = view;
    // The debouncing listener ignores further clicks until the current one has been handled, so a
    // double tap opens one date picker.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickDateStart();
      }
    });
    // Only onTextChanged forwards to the row. It fires on every edit and on each setText,
    // including those in setSpecial.
    dateStartTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.onDateStartChanged();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(dateStartTextWatcher);
    view = Utils.findRequiredView(source, R.id.date_end, "method 'clickDateEnd' and method 'onDateEndChanged'");
    dateEndView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickDateEnd();
      }
    });
    dateEndTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.onDateEndChanged();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(dateEndTextWatcher);
    // Price and priority get only text watchers, no click listener.
    view = Utils.findRequiredView(source, R.id.price, "method 'onPriceChanged'");
    priceView = view;
    priceTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.onPriceChanged();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(priceTextWatcher);
    view = Utils.findRequiredView(source, R.id.priority, "method 'onPriorityChanged'");
    priorityView = view;
    priorityTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.onPriorityChanged();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(priorityTextWatcher);
  }

  @Override
  @CallSuper
  public void unbind() {
    // A second call throws because the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    // Each listener is removed and its reference dropped, so the fields stop calling into the row
    // and no longer hold the watchers.
    dateStartView.setOnClickListener(null);
    ((TextView) dateStartView).removeTextChangedListener(dateStartTextWatcher);
    dateStartTextWatcher = null;
    dateStartView = null;
    dateEndView.setOnClickListener(null);
    ((TextView) dateEndView).removeTextChangedListener(dateEndTextWatcher);
    dateEndTextWatcher = null;
    dateEndView = null;
    ((TextView) priceView).removeTextChangedListener(priceTextWatcher);
    priceTextWatcher = null;
    priceView = null;
    ((TextView) priorityView).removeTextChangedListener(priorityTextWatcher);
    priorityTextWatcher = null;
    priorityView = null;
  }
}
