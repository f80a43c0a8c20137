/*
 * Detail presenter that also exposes a customer id, which stays 0 until a subclass sets it.
 */
package com.tordabex.base.detail;

import com.tordabex.base.BasePresenter;

public abstract class DetailPresenter extends BasePresenter {

    protected int customerId;

    public DetailPresenter(DetailView view) {
        super(view);
    }

    public int getCustomerId() {
        return customerId;
    }
}
