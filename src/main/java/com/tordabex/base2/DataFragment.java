package com.tordabex.base2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.ServerSettings;
import com.tordabex.activity.RequestPermissionPinCompatActivity;
import com.tordabex.util.VersionUtils;

import java.util.List;

/**
 * A tab of a details screen that shows data handed to it by its parent: data given before the
 * tab's view exists is kept and bound once the view is made. It also builds the info cards the
 * tabs show: rows of a title and a value, where phone and e-mail rows call or write on a tap.
 */
public class DataFragment extends Fragment {

    private static final String CARD_PREFERENCES = "expanded_cards";

    public Context context;

    public Activity activity;

    protected View rootView;

    protected TextView emptyView;

    protected Object data;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        activity = getActivity();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Runs again for each new activity, including after a configuration change.
        this.context = getActivity();
        this.activity = getActivity();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (data != null) {
            bindData(data);
        }
    }

    /**
     * Keeps the data and shows it now when the view exists.
     */
    public void setData(Object data) {
        this.data = data;
        if (data != null && getView() != null) {
            bindData(data);
        }
    }

    public void bindItem(Object item) {
        setData(item);
    }

    /**
     * Fills the view from the data; subclasses read the type they are given.
     */
    protected void bindData(Object data) {
    }

    protected void setEmptyVisible(boolean visible) {
        if (emptyView != null) {
            emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    protected void showEmptyView(boolean visible) {
        setEmptyVisible(visible);
    }

    public void showToast(String message) {
        if (isAdded()) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A card of the rows, under the title when one is given. Phone and e-mail rows act on a tap.
     */
    protected View createCard(List<ServerSettings> items, String title) {
        View card = LayoutInflater.from(getActivity()).inflate(R.layout.info_card, null);
        TextView titleView = (TextView) card.findViewById(R.id.card_title);
        titleView.setText(title);
        card.findViewById(R.id.card_header).setVisibility(title == null ? View.GONE : View.VISIBLE);
        card.findViewById(R.id.card_icon).setVisibility(View.GONE);
        card.findViewById(R.id.card_expand_icon).setVisibility(View.GONE);
        addRows((LinearLayout) card.findViewById(R.id.card_rows), items, true);
        return card;
    }

    /**
     * A card with an icon and a title that opens and closes on a tap; whether it is open is kept
     * under preferenceKey (open at first). Phone and e-mail rows act on a tap when withActions.
     */
    protected View createExpandableCard(List<ServerSettings> items, String title, int iconResId,
                                        boolean withActions, final String preferenceKey) {
        View card = LayoutInflater.from(getActivity()).inflate(R.layout.info_card, null);
        ((TextView) card.findViewById(R.id.card_title)).setText(title);
        ((ImageView) card.findViewById(R.id.card_icon)).setImageResource(iconResId);
        final LinearLayout rows = (LinearLayout) card.findViewById(R.id.card_rows);
        final ImageView expandIcon = (ImageView) card.findViewById(R.id.card_expand_icon);
        addRows(rows, items, withActions);

        final SharedPreferences preferences =
                getActivity().getSharedPreferences(CARD_PREFERENCES, Context.MODE_PRIVATE);
        showExpanded(rows, expandIcon, preferences.getBoolean(preferenceKey, true));
        card.findViewById(R.id.card_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean expanded = rows.getVisibility() != View.VISIBLE;
                showExpanded(rows, expandIcon, expanded);
                preferences.edit().putBoolean(preferenceKey, expanded).apply();
            }
        });
        return card;
    }

    private static void showExpanded(View rows, ImageView expandIcon, boolean expanded) {
        rows.setVisibility(expanded ? View.VISIBLE : View.GONE);
        expandIcon.setImageResource(expanded ? R.drawable.ic_collapse_grey600 : R.drawable.ic_expand_grey600);
    }

    private void addRows(LinearLayout rows, List<ServerSettings> items, boolean withActions) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (ServerSettings item : items) {
            View row = inflater.inflate(R.layout.info_card_row, rows, false);
            ((TextView) row.findViewById(R.id.row_title)).setText(item.getUrl());
            TextView valueView = (TextView) row.findViewById(R.id.row_value);
            final String value = item.getVersion();
            valueView.setText(value);
            if (withActions && item.isSecure() && "phone_item".equals(item.getLabel())) {
                valueView.setTextColor(ContextCompat.getColor(getActivity(), R.color.info_card_action));
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getActivity() instanceof RequestPermissionPinCompatActivity) {
                            ((RequestPermissionPinCompatActivity) getActivity()).showFragmentMessage(value);
                        }
                    }
                });
            } else if (withActions && item.isSecure() && "email_item".equals(item.getLabel())) {
                valueView.setTextColor(ContextCompat.getColor(getActivity(), R.color.info_card_action));
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("message/rfc822");
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{value});
                        VersionUtils.launchIntent(getActivity(), getResources(), intent);
                    }
                });
            }
            rows.addView(row);
        }
    }
}
