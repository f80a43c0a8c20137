/*
 * Draws a list of status rows as single text lines, each showing the row's "name" in the color
 * given by its "color" string. Each row is inflated from the given layout, and the TextView under
 * android.R.id.text1 is kept in a view holder stored as the row's tag, so recycled rows skip the
 * lookup.
 */
package com.tordabex.connection;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class StatusColorAdapter extends ArrayAdapter {

	Context context;
	int layoutRes;
	List<ContentValues> statuses;
	
	public StatusColorAdapter(Context context, int layoutResourceId, List statuses) {
		super(context, layoutResourceId, statuses);
		
		this.statuses = statuses;
		layoutRes = layoutResourceId;
		this.context = context;
	}

    @Override
    public Object getItem(int position) {

        return getValues(position);
    }
	@Override
	public int getCount() {

		return statuses.size();
	}

	/**
	 * Returns the list's own ContentValues at that index, so a caller can change its "color" and
	 * call notifyDataSetChanged to repaint the row.
	 */
	public ContentValues getValues(int id) {

		return statuses.get(id);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		StatusViewHolder holder = null;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(layoutRes, null);
			
			holder = new StatusViewHolder();
			holder.nameView = (TextView)convertView.findViewById(android.R.id.text1);
			
			convertView.setTag(holder);
		}
		else {
			holder = (StatusViewHolder) convertView.getTag();
		}
		
		ContentValues status = statuses.get(position);
		holder.nameView.setText(status.get("name").toString());
		
		int color = Color.BLACK;
		// parseColor accepts strings such as "#RRGGBB" or "#AARRGGBB". Catching every Exception
		// also covers a row with no "color" key, so such rows stay black like rows with unparsable
		// strings.
		try {
			color = Color.parseColor(status.get("color").toString());
		} catch (Exception e) {
			// invalid color string: keep black
		}
		
		holder.nameView.setTextColor(color);
		return convertView;
	}
	
    private class StatusViewHolder {

        TextView nameView;
    }

}
