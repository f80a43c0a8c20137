/*
 * Binds a JSONArray of shipment tracking entries to track_list_item rows showing tracking number,
 * weight, carrier and creation date. Each field except weight accepts one of two alternative keys.
 * On a bind that completes, every field is either set or cleared, so a recycled row keeps no old
 * text. A tap goes from the view holder's onClick, through the OnTrackingClickListener made in
 * createHolder, to the fragment's showTrackingPopup with the row's adapter position.
 */
package com.tordabex.orders.details.tabs;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.orders.details.tabs.tracking.OrderTrackingFragment;
import com.tordabex.util.DateUtils;
import com.tordabex.util.VersionUtils;

import com.tordabex.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracking adapter class
 */

public class TrackingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    JSONArray items;
    Context context;
    /**
     * Receives every row tap through showTrackingPopup.
     */
    OrderTrackingFragment clickListener;

    public TrackingAdapter(Context context, JSONArray items, OrderTrackingFragment listener) {
        this.context = context;
        this.items = items;
        clickListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((TrackingViewHolder) holder, position);
    }

    public TrackingViewHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.track_list_item, parent, false);

        return new TrackingViewHolder(v, new TrackingViewHolder.OnTrackingClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // position comes from getAdapterPosition at tap time. It can be
                // RecyclerView.NO_POSITION (-1) while the row is being removed.
                clickListener.showTrackingPopup(view, position);
            }
        });
    }

    public void bindHolder(TrackingViewHolder holder, int position) {
        // A non-object or out-of-range entry leaves the row as it was last bound.
        JSONObject item = items.optJSONObject(position);
        if (item == null)
            return;

        Resources resources = context.getResources();

        try {
            String value = null;

            // "track_number" wins over "tracking_number". If neither key is present, the number
            // views are cleared.
            if (item.has("track_number"))
                value = item.getString("track_number");
            else if (item.has("tracking_number"))
                value = item.getString("tracking_number");

            if (value != null) {
                holder.trackNumberTitle.setText(resources.getString(R.string.str_tracking_number) + ":");
                holder.trackNumberValue.setText(value);
            } else {
                holder.trackNumberTitle.setText("");
                holder.trackNumberValue.setText("");
            }

            // The weight row is made visible on each bind. A missing "weight" shows an empty value
            // instead of hiding the row.
            holder.weightView.setVisibility(View.VISIBLE);
            value = null;
            if (item.has("weight")) {
                value = item.getString("weight");
            }

            if (value != null) {
                holder.weightValue.setText(value);
            } else {
                holder.weightValue.setText("");
            }

            value = null;
            // "title" wins over "carrier_name"; the carrier views are cleared when neither of them is
            // present.
            if (item.has("title"))
                value = item.getString("title");
            else if (item.has("carrier_name"))
                value = item.getString("carrier_name");

            if (value != null) {
                holder.titleTitle.setText(resources.getString(R.string.str_carrier) + ":");
                holder.titleValue.setText(VersionUtils.formatText(value));
            } else {
                holder.titleTitle.setText("");
                holder.titleValue.setText("");
            }

            // "date_add" takes precedence over "created_at", and the chosen value is formatted by
            // DateUtils.formatDateTime.
            value = null;
            if (item.has("date_add"))
                value = item.getString("date_add");
            else if (item.has("created_at"))
                value = item.getString("created_at");

            if (value != null)
                holder.createdAtValue.setText(DateUtils.formatDateTime(value));
            else
                holder.createdAtValue.setText("");

        } catch (JSONException e) {
            // A JSONException stops binding at the failing field. Later fields keep the text of
            // the previous bind.
            Logger.error(e);
        }
    }

    /**
     * Returns null for a non-object entry or a position outside the array.
     */
    public JSONObject getItem(int position) {
        return items.optJSONObject(position);
    }

    @Override
    public int getItemCount() {
        return items.length();
    }


    /**
     * Static, so the holder keeps no reference to the adapter. Taps reach the adapter only through
     * the listener passed in.
     */
    public static class TrackingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        RelativeLayout weightView;
        TextView trackNumberTitle;
        TextView trackNumberValue;
        TextView weightValue;
        TextView titleTitle;
        TextView titleValue;
        TextView createdAtValue;
        public OnTrackingClickListener listener;

        public TrackingViewHolder(View itemView, OnTrackingClickListener listener) {
            super(itemView);

            this.listener = listener;
            // The whole row is the click target, and this holder handles the click itself.
            itemView.setClickable(true);
            itemView.setOnClickListener(this);

            weightView = (RelativeLayout) itemView.findViewById(R.id.weight_view);
            trackNumberTitle = (TextView) itemView.findViewById(R.id.track_number_title);
            trackNumberValue = (TextView) itemView.findViewById(R.id.track_number_value);
            weightValue = (TextView) itemView.findViewById(R.id.weight_value);
            titleTitle = (TextView) itemView.findViewById(R.id.title_title);
            titleValue = (TextView) itemView.findViewById(R.id.title_value);
            createdAtValue = (TextView) itemView.findViewById(R.id.created_at_value);
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(v, getAdapterPosition());
        }

        public interface OnTrackingClickListener {
            void onItemClick(View view, int position);
        }
    }
}
