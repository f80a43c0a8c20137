/*
 * Turns the store statuses saved for the current connection into spinner items, in the DAO's
 * order, and finds an item's position by its code.
 */
package com.tordabex.util;

import android.content.ContentValues;
import android.content.Context;
import android.support.annotation.NonNull;

import com.tordabex.MainApp;
import com.tordabex.database.StoreStatusDao;
import com.tordabex.products.SpinnerItem;

import java.util.List;

public class WidgetItemHelper {

    public static SpinnerItem[] loadWidgetItems(Context context){
        List<ContentValues> list = (new StoreStatusDao(context)).getStoreStatuses(MainApp.getInstance().getCurrentConnection().id);
        SpinnerItem[] statuses = new SpinnerItem[list.size()];
        for (int i = 0; i < statuses.length; i++) {
            ContentValues contentValues = list.get(i);
            // toString is called on both values, so each row needs non-null "code" and "name"
            // entries.
            statuses[i] = new SpinnerItem(contentValues.get("code").toString(), contentValues.get("name").toString());
        }
        return statuses;
    }

    /**
     * Returns the first index whose code equals value. If nothing matches, or the array is empty,
     * it returns 0, the same result as a match at the first position.
     */
    public static int indexOfCode(@NonNull String value, SpinnerItem[] items){
        for (int i = 0; i < items.length; i++) {
            if(value.equals(items[i].getCode())){
                return i;
            }
        }
        return 0;
    }
}
