/*
 * Shared presenter state: the view to drive, a loading flag, the background query task and a
 * position that starts at -1. Subclasses implement load and refresh, and screens call cancelTask
 * when they stop.
 */
package com.tordabex.base;

import android.os.AsyncTask;

import com.tordabex.connection.QueryParams;
import com.tordabex.connection.ServerSelection;

public abstract class BasePresenter {

    protected BaseView view;

    protected boolean loading;

    protected AsyncTask<QueryParams,Void,ServerSelection> task;

    public int position = -1;

    public BasePresenter(BaseView view) {
        this.view = view;
    }

    public abstract void load();

    public abstract void refresh();

    public void cancelTask(){
        if(task != null){
            // cancel(true) may interrupt the running thread; nothing happens when no task was
            // started.
            task.cancel(true);
        }
    }

}
