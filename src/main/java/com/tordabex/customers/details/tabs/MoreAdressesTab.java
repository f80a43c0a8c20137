/*
 * Shows a customer's billing and shipping addresses in two RecyclerViews, each under a header
 * whose tap collapses or expands the list with a height animation. The expanded flags are loaded
 * from SharedPreferences named after the current server address when the view is built, flipped on
 * each tap, and written back in onDestroyView. bindAddresses parses JSON into Address objects with
 * Gson, swaps in new lists and installs fresh adapters; clearAddresses empties the lists and hides
 * both headers. A CustomerDetailsFragment parent gets a reference through addressesTab, and data
 * bound before the view exists is kept in the list fields until onCreateView builds adapters from
 * them.
 */
package com.tordabex.customers.details.tabs;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.activity.RequestPermissionPinCompatActivity;
import com.tordabex.customers.details.CustomerDetailsFragment;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the customer's billing and shipping addresses
 * inside the {@link com.tordabex.customers.details.CustomerDetailsFragment} container
 */

public class MoreAdressesTab extends Fragment {
	private RecyclerView billingList, shippingList;
	private View shippingHeader, billingHeader;
	private ImageView shippingCollapseIcon, billingCollapseIcon;
	/**
	 * Per-store preferences that hold the "shipping" and "billing" booleans; they are assigned in
	 * onCreateView and used again in onDestroyView.
	 */
	private SharedPreferences prefs;
	/**
	 * These flags track what each list is turning into; every header tap flips one of them, and
	 * both are persisted when the view is destroyed.
	 */
	private boolean shippingExpanded, billingExpanded;
	private AddressAdapter shippingAdapter, billingAdapter;

	/**
	 * bindAddresses replaces these lists wholesale, while clearAddresses empties them in place,
	 * which also empties any adapter still holding the same instance.
	 */
	private List<Address> billingAddresses = new ArrayList<Address>();
	private List<Address> shippingAddresses = new ArrayList<Address>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getParentFragment() instanceof CustomerDetailsFragment) {
			((CustomerDetailsFragment) getParentFragment()).addressesTab = this;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_more_adresses_tab, container, false);

		billingHeader = view.findViewById(R.id.billing_address);
		shippingHeader = view.findViewById(R.id.shipping_address);

		billingList = (RecyclerView) view.findViewById(R.id.billing_list);
		shippingList = (RecyclerView) view.findViewById(R.id.shipping_list);

		billingCollapseIcon = (ImageView) view.findViewById(R.id.billing_collapse);
		shippingCollapseIcon = (ImageView) view.findViewById(R.id.shipping_collapse);

		//collapse 'expanded' parameters
		prefs = getActivity().getSharedPreferences("Collapse_" + MainApp.getInstance().getCurrentConnection().serverAddress.replace("/", "") , Context.MODE_PRIVATE);
		// Both sections default to expanded when nothing has been stored yet.
		shippingExpanded = prefs.getBoolean("shipping", true);
		billingExpanded = prefs.getBoolean("billing", true);
		// The saved state is applied directly through visibility, with no animation, so the view
		// opens already in its last state.
		if (billingExpanded) {
			billingList.setVisibility(View.VISIBLE);
			billingCollapseIcon.setImageResource(R.drawable.ic_collapse_grey600);
		} else {
			billingList.setVisibility(View.GONE);
			billingCollapseIcon.setImageResource(R.drawable.ic_expand_grey600);
		}

		if (shippingExpanded) {
			shippingList.setVisibility(View.VISIBLE);
			shippingCollapseIcon.setImageResource(R.drawable.ic_collapse_grey600);
		} else {
			shippingList.setVisibility(View.GONE);
			shippingCollapseIcon.setImageResource(R.drawable.ic_expand_grey600);
		}

		billingHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The flag is flipped before the animation is chosen, so it already describes the
				// target state when the branch tests it.
				billingExpanded = !billingExpanded;
				if (!billingExpanded) {
					collapse(billingList);
					billingCollapseIcon.setImageResource(R.drawable.ic_expand_grey600);
				} else {
					expand(billingList);
					billingCollapseIcon.setImageResource(R.drawable.ic_collapse_grey600);
				}
			}
		});

		shippingHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				shippingExpanded = !shippingExpanded;
				if (!shippingExpanded) {
					collapse(shippingList);
					shippingCollapseIcon.setImageResource(R.drawable.ic_expand_grey600);
				} else {
					expand(shippingList);
					shippingCollapseIcon.setImageResource(R.drawable.ic_collapse_grey600);
				}
			}
		});

		/*
		 * Setup billing adapter
		 */
		RecyclerView.LayoutManager billingLayout = new LinearLayoutManager(getActivity());
		billingList.setLayoutManager(billingLayout);
		// Each adapter holds the list instance that is in the field at this moment; later binds
		// install new adapters instead of notifying this one.
		billingAdapter = new AddressAdapter(billingAddresses);
		billingList.setAdapter(billingAdapter);

		/*
		 * Setup shipping adapter
		 */
		RecyclerView.LayoutManager shippingLayout = new LinearLayoutManager(getActivity());
		shippingList.setLayoutManager(shippingLayout);
		shippingAdapter = new AddressAdapter(shippingAddresses);
		shippingList.setAdapter(shippingAdapter);

		return view;
	}

	/**
	 * Show all elements
	 */
	public void expandAll() {
		// This only runs once both lists exist; it animates both lists open but leaves the
		// expanded flags and icons as they were.
		if (shippingList != null && billingList != null) {
			expand(billingList);
			expand(shippingList);
		}
	}

	public void clearAddresses(){
		shippingAddresses.clear();
		billingAddresses.clear();

		if(shippingList != null && shippingList != null) {
			// New adapters over the now-empty lists make both RecyclerViews show no rows.
			billingAdapter = new AddressAdapter(billingAddresses);
			billingList.setAdapter(billingAdapter);

			shippingAdapter = new AddressAdapter(shippingAddresses);
			shippingList.setAdapter(shippingAdapter);

			// Both headers are hidden so that no empty section titles show until the next
			// bindAddresses makes them visible again.
			billingHeader.setVisibility(View.GONE);
			shippingHeader.setVisibility(View.GONE);
		}
	}

	public void bindAddresses(JSONObject addresses) {
		// A null argument leaves both current lists and adapters untouched.
		if (addresses == null) {
			return;
		}
		Gson gson = new Gson();
		String b;
		try {
			// Each side is read as text with getString and parsed again as an array; if a key is
			// absent, that side keeps its previous list.
			if (addresses.has("addresses")) {
				JSONObject addressObject = addresses.getJSONObject("addresses");
				if (addressObject.has("billing_address")) {
					b = addressObject.getString("billing_address");
					JSONArray billingArray = new JSONArray(b);

					// This local list shadows the billingList RecyclerView field, so inside this
					// block the name refers to the parsed addresses.
					List<Address> billingList = new ArrayList<>();

					for (int i = 0, count = billingArray.length(); i < count; i++) {
						JSONObject address = billingArray.getJSONObject(i);
						// Gson fills Address fields whose names exactly match the JSON keys, for
						// example "first_name" fills first_name; unmatched keys are ignored and
						// absent ones stay null.
						billingList.add(gson.fromJson(address.toString(), Address.class));
					}

					// The field is swapped only after the whole array has parsed, so a
					// JSONException midway keeps the old list for that side, although billing may
					// already have been replaced when shipping fails.
					billingAddresses = billingList;
				}

				if (addressObject.has("shipping_address")) {
					b = addressObject.getString("shipping_address");
					JSONArray shippingArray = new JSONArray(b);

					List<Address> shippingList = new ArrayList<>();

					for (int i = 0, count = shippingArray.length(); i < count; i++) {
						JSONObject address = shippingArray.getJSONObject(i);
						shippingList.add(gson.fromJson(address.toString(), Address.class));
					}

					shippingAddresses = shippingList;
				}
			}
		} catch (JSONException e) {
			// After the error is printed, execution still falls through and refreshes the adapters
			// with whatever lists the fields hold.
			e.printStackTrace();
		}

		// Before the view exists this step is skipped; the new lists wait in the fields for
		// onCreateView.
		if (billingList != null && shippingList != null) {
			billingList.setAdapter(new AddressAdapter(billingAddresses));

			shippingList.setAdapter(new AddressAdapter(shippingAddresses));

			// Both headers are made visible even when their list is empty.
			billingHeader.setVisibility(View.VISIBLE);
			shippingHeader.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Measures the view for its target height, makes it visible at 1px, and grows its height frame
	 * by frame up to that target. On the last frame the height switches to WRAP_CONTENT so that
	 * later content changes still resize the view. The duration in milliseconds equals the height
	 * in dp, for example 300px at density 2.0 gives 150ms.
	 */
	public static void expand(final View v) {
		v.measure(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		final int targetHeight = v.getMeasuredHeight();

		// Height is forced to 1 before the view becomes visible so that it does not show at full
		// height before the first animation frame.
		v.getLayoutParams().height = 1;
		v.setVisibility(View.VISIBLE);
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				v.getLayoutParams().height = interpolatedTime == 1
						? RelativeLayout.LayoutParams.WRAP_CONTENT
						: (int)(targetHeight * interpolatedTime);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		float density = v.getContext().getResources().getDisplayMetrics().density;
		animation.setDuration((int)(targetHeight / density));

		v.startAnimation(animation);
	}

	/**
	 * Shrinks the view from its current measured height toward 0 and sets it GONE on the final
	 * frame, leaving the layout height at its last animated value. expand sets the height again,
	 * so the two must be used as a pair. The duration rule is the same as in expand, for example
	 * 240px at density 3.0 gives 80ms, and a view with zero height gets zero duration.
	 */
	public static void collapse(final View v) {
		final int initialHeight = v.getMeasuredHeight();

		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (interpolatedTime == 1) {
					v.setVisibility(View.GONE);
				} else {
					v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
					v.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		float density = v.getContext().getResources().getDisplayMetrics().density;
		animation.setDuration((int)(initialHeight / density));

		v.startAnimation(animation);
	}

	/**
	 * Writing the flags here lets a recreated view reopen with the same sections collapsed or
	 * expanded; prefs is only assigned in onCreateView.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("shipping", shippingExpanded);
		editor.apply();
		editor.putBoolean("billing", billingExpanded);
		editor.apply();
	}

	/**
	 * Inflates item_adress for each row and copies one Address's fields into its text views, with
	 * the row count taken from the list it was constructed with.
	 */
	class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.AddressViewHolder> {
		private List<Address> addresses;
		
		AddressAdapter(List<Address> addresses) {
			this.addresses = addresses;
		}
		
		class  AddressViewHolder extends RecyclerView.ViewHolder {
			TextView firstNameView;
			TextView lastNameView;
			TextView address1View;
			TextView address2View;
			TextView postcodeView;
			TextView cityView;
			TextView countryView;
			TextView stateView;
			TextView phoneView;
			TextView phoneMobileView;
			
			AddressViewHolder(View view) {
				super(view);
				firstNameView = (TextView) view.findViewById(R.id.first_name);
				lastNameView = (TextView) view.findViewById(R.id.last_name);
				address1View = (TextView) view.findViewById(R.id.address1);
				address2View = (TextView) view.findViewById(R.id.address2);
				postcodeView = (TextView) view.findViewById(R.id.postcode);
				cityView = (TextView) view.findViewById(R.id.city);
				countryView = (TextView) view.findViewById(R.id.country);
				stateView = (TextView) view.findViewById(R.id.state);
				phoneView = (TextView) view.findViewById(R.id.phone);
				// The phone number is underlined and made clickable; tapping it passes the shown
				// text to the hosting activity, which must be a RequestPermissionPinCompatActivity
				// or the cast fails.
				phoneView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
				phoneView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The text is read at tap time, so a recycled holder sends the number of
						// whichever address it is currently bound to.
						String phone= phoneView.getText().toString();
						((RequestPermissionPinCompatActivity) getActivity()).showFragmentMessage(phone);
					}
				});
				phoneMobileView = (TextView) view.findViewById(R.id.phone_mobile);
			}
		}
		
		@Override
		public AddressViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_adress, viewGroup, false);
			return new AddressViewHolder(view);
		}

		@Override
		public void onBindViewHolder(AddressViewHolder holder, int position) {
			// Fields that Gson left null are passed straight to setText, which shows them as empty
			// text.
			Address address = addresses.get(position);
			holder.firstNameView.setText(address.first_name);
			holder.lastNameView.setText(address.last_name);
			holder.address1View.setText(address.address1);
			holder.address2View.setText(address.address2);
			holder.postcodeView.setText(address.postcode);
			holder.cityView.setText(address.city);
			holder.countryView.setText(address.country);
			holder.stateView.setText(address.state);
			holder.phoneView.setText(address.phone);
			holder.phoneMobileView.setText(address.phone_mobile);
		}

		@Override
		public int getItemCount() {
			return addresses.size();
		}

		@Override
		public void onAttachedToRecyclerView(RecyclerView recyclerView) {
			super.onAttachedToRecyclerView(recyclerView);
		}
	}

	/**
	 * Gson maps JSON objects onto this class by field name, so renaming a field stops that key
	 * from being filled; the adapter only reads these fields.
	 */
	private class Address {
		@SuppressWarnings("unused")
		private String first_name;
		@SuppressWarnings("unused")
		private String last_name;
		@SuppressWarnings("unused")
		private String city;
		@SuppressWarnings("unused")
		private String address1;
		@SuppressWarnings("unused")
		private String address2;
		@SuppressWarnings("unused")
		private String postcode;
		@SuppressWarnings("unused")
		private String country;
		@SuppressWarnings("unused")
		private String state;
		@SuppressWarnings("unused")
		private String phone;
		@SuppressWarnings("unused")
		private String phone_mobile;
	}
}
