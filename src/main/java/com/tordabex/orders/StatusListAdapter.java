/*
 * Binds StatusModel entries to checkable list rows, keeping each row's check state and text colour
 * in step with its item. getView reuses rows through a ViewHolder kept in the view tag. It then
 * checks or unchecks the row on the ListView parent from isSelected and colours the label by
 * status code through the ServerConfig passed in.
 */
package com.tordabex.orders;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.connection.ServerConfig;
import com.tordabex.util.SettingsHelper;

import java.util.ArrayList;

public class StatusListAdapter extends ArrayAdapter<StatusModel> {

    Context context;
    ArrayList<StatusModel> statuses;
    private ServerConfig colorMap;
    public StatusListAdapter(Context context, int spinner_item_layout, ArrayList<StatusModel> statuses,
                             ServerConfig colorMap) {
        super(context, spinner_item_layout, statuses);
        this.statuses=statuses;
        this.context=context;
        this.colorMap = colorMap;
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder holder;

		// Inflate
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// The multichoice layout is fixed here, so the layout id given to the constructor does
			// not shape these rows.
			view = inflater.inflate(R.layout.my_select_dialog_multichoice, null);

			holder = new ViewHolder();
			holder.label = (CheckedTextView) view.findViewById(android.R.id.text1);

			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		
		// Set content
		
		StatusModel item = statuses.get(position);
		boolean selection = item.isSelected();
		
		((ListView)parent).setItemChecked(position, selection);

        int color = SettingsHelper.getColorWithConnection(item.code, Color.BLACK,colorMap);
        holder.label.setTextColor(color);
        holder.label.setText(item.getName());

		return view;
	}
	
	private class ViewHolder
	{
		CheckedTextView label;
	}
}
