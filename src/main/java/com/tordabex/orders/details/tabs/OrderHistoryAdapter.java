/*
 * Binds each JSONObject in an array of order history entries to an order_history_item row showing
 * status, date added, notify flag and comment. onCreateViewHolder and onBindViewHolder delegate to
 * createHolder and bindHolder. The view holder caches its views and the status text's original
 * colours, so bindHolder can restore those colours when a status has no stored colour. Rows are
 * read by position from the held array, and its length is the item count.
 */
package com.tordabex.orders.details.tabs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.util.DateUtils;
import com.tordabex.util.SettingsHelper;
import com.tordabex.util.VersionUtils;

import com.tordabex.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Order history adapter class
 */

public class OrderHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Entries are read by position. An entry that is not an object is skipped at bind time but
     * still counted by getItemCount.
     */
    JSONArray items;
    Context context;

    public OrderHistoryAdapter(Context context, JSONArray items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder builds every holder this adapter receives.
        bindHolder((OrderHistoryViewHolder) holder, position);
    }

    public OrderHistoryViewHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_history_item, parent, false);

        return new OrderHistoryViewHolder(v);
    }

    public void bindHolder(OrderHistoryViewHolder holder, int position) {
        // optJSONObject returns null for a non-object entry or an out-of-range position. Such a
        // row keeps whatever its recycled holder last showed.
        JSONObject item = items.optJSONObject(position);
        if (item == null)
            return;

        Resources resources = context.getResources();

        try {
            // Both sections are made visible on each bind. Nothing in this adapter hides them.
            holder.statusView.setVisibility(View.VISIBLE);
            holder.notifyView.setVisibility(View.VISIBLE);

            String value = null;
            // Status text changes only when "status" is present, and its colour only when
            // "order_status_id" is also present. Otherwise a recycled row keeps its previous
            // values.
            if (item.has("status")) {
                value = item.getString("status");
                holder.statusValue.setText(VersionUtils.formatText(value));
                String statusId = null;
                if (item.has("order_status_id")) {
                    statusId = item.getString("order_status_id");
                    // TRANSPARENT is the fallback when no colour is stored for this status id; in
                    // that case the layout's own text colour is restored.
                    int color = SettingsHelper.getColor(statusId, Color.TRANSPARENT);
                    if (color != Color.TRANSPARENT)
                        holder.statusValue.setTextColor(color);
                    else
                        holder.statusValue.setTextColor(holder.defaultStatusColors);
                }
            }

            if (item.has("date_added")) {
                value = item.getString("date_added");
                holder.dateAddedValue.setText(DateUtils.formatDateTime(value));
            }

            if (item.has("notify")) {
                // Only a notify value of 1 reads as yes; 0, 2 or any other int reads as no. getInt
                // throws for a non-numeric value, and the catch then skips the comment field.
                value = item.getInt("notify") == 1 ? resources.getString(R.string.str_yes) : resources.getString(R.string.str_no);
                holder.notifyValue.setText(value);
            }

            if (item.has("comment")) {
                value = item.getString("comment");
                holder.commentValue.setText(VersionUtils.formatText(value));
            }

        } catch (JSONException e) {
            // A JSONException stops binding at the failing field. Fields set before it keep their
            // new values, and later fields keep those of the previous bind.
            Logger.error(e);
        }
    }

    @Override
    public int getItemCount() {
        // items must not be null. An empty array gives zero rows.
        return items.length();
    }

    public class OrderHistoryViewHolder extends RecyclerView.ViewHolder {

        LinearLayout notifyView;
        LinearLayout statusView;
        TextView commentTitle;
        TextView commentValue;
        TextView statusValue;
        TextView dateAddedValue;
        TextView notifyValue;
        ColorStateList defaultStatusColors;

        public OrderHistoryViewHolder(View itemView) {
            super(itemView);

            notifyView = (LinearLayout) itemView.findViewById(R.id.notify_view);
            statusView = (LinearLayout) itemView.findViewById(R.id.status_view);
            commentTitle = (TextView) itemView.findViewById(R.id.comment_title);
            commentValue = (TextView) itemView.findViewById(R.id.comment_value);
            statusValue = (TextView) itemView.findViewById(R.id.status_value);
            // The colours are captured right after inflation, before bindHolder applies any status
            // colour. So they are the layout's own colours that bindHolder restores.
            defaultStatusColors = statusValue.getTextColors();
            dateAddedValue = (TextView) itemView.findViewById(R.id.date_added_value);
            notifyValue = (TextView) itemView.findViewById(R.id.notify_value);
        }
    }
}
