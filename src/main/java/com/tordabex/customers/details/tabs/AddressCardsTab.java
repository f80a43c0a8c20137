/*
 * Renders each entry of an "addresses" JSON array as its own card in a vertical LinearLayout, or
 * shows the empty view when there is nothing to render. On creation it stores itself in a
 * CustomerDetailsFragment parent so the parent can reach it. onCreateView caches the container and
 * empty view, and bindData needs both, so binding must happen after the view is created.
 */
package com.tordabex.customers.details.tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.ServerSettings;
import com.tordabex.base2.DataFragment;
import com.tordabex.customers.CustomerInfoParser;
import com.tordabex.customers.details.CustomerDetailsFragment;
import com.tordabex.util.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressCardsTab extends DataFragment {
	LinearLayout container;
	View tabView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registration only happens when the host is a CustomerDetailsFragment; this instance goes
		// into the parent's messagesTab field.
		if (getParentFragment() instanceof CustomerDetailsFragment) {
			((CustomerDetailsFragment) getParentFragment()).messagesTab = this;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		tabView = inflater.inflate(R.layout.info_tab_fragment, container, false);
		this.container = (LinearLayout) tabView.findViewById(R.id.main_layout);
		emptyView = (TextView) tabView.findViewById(R.id.empty_view);
		return tabView;
	}

	public void clearCards(){
		// The null check lets the parent call this before onCreateView has run.
		if(this.container != null) {
			container.removeAllViews();
		}
	}

	@Override
	protected void bindData(Object data) {
		JSONObject jsonData = (JSONObject) data;
		JSONArray addresses = null;
		// Old cards are removed first so that repeated binds replace the cards instead of stacking
		// them.
		container.removeAllViews();
		CustomerInfoParser parser = new CustomerInfoParser(context);

		if (jsonData.has("addresses")) {

			try {
				// A value under "addresses" that is not an array is logged and leaves addresses
				// null, so the code falls through to the empty view.
				addresses = jsonData.getJSONArray("addresses");
			} catch (JSONException e) {
				Logger.logException(e);
			}
		}
		if (addresses != null && addresses.length() > 0) {
			setEmptyVisible(false);

			//loop all addresses
			for(int i = 0; i < addresses.length(); i++) {
				JSONObject jsonAddress = null;
				try {
					jsonAddress = addresses.getJSONObject(i);
				} catch (JSONException e) {
					Logger.logException(e);
				}
				// An entry that is not an object is logged and skipped, and the remaining entries
				// still render.
				if (jsonAddress != null) {
					ArrayList<ServerSettings> info = parser.parseAddressInfo(jsonAddress);
					// An address that parses to an empty list produces no card; if every entry
					// does this, the container stays empty while the empty view stays hidden.
					if(info.size()>0) {
						View card = createCard(info, null);

						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						// setMargins takes pixels, so these are raw pixel margins with a slightly
						// larger bottom gap.
						params.setMargins(4, 4, 4, 6);
						container.addView(card, params);
					}
				}
			}
		} else {
			setEmptyVisible(true);
		}

	}
}
