/*
 * Shows a searchable list of carriers as a dialog. When a carrier is tapped, it reports that
 * carrier's rank and the current search text to the target fragment, then closes. The arguments
 * supply the tracking code used to build the carrier list, the order's carrier shown in a custom
 * title, and the starting search text. Typing runs a filter that matches names case-insensitively
 * and replaces the list's adapter with one over the matches. The item click therefore reads from
 * whichever adapter is current. Tapping the title shows the order's carrier as a toast.
 */
package com.tordabex.tracking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.ToastDialogFragment;
import com.tordabex.util.DebugLog;

import java.util.ArrayList;

public class CarrierListDialog extends ToastDialogFragment {

  private Activity activity;
  private Context context;
  private ArrayList<Carrier> carriers;
  private EditText searchEdit;
  private ListView carrierList;
  private CarrierAdapter carrierAdapter;
  private OnCarrierSelectedListener listener;

  /**
   * The listener comes from the target fragment, not the activity. A target that does not
   * implement the interface makes attach throw ClassCastException.
   */
  @Override public void onAttach(Activity activity) {
    super.onAttach(activity);
    this.activity = activity;
    this.context = activity;
    try {
      this.listener = (OnCarrierSelectedListener) getTargetFragment();
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement ClickCarrierListener");
    }
  }

  /**
   * Expects arguments holding the three keys that CarrierSpinner puts in its bundle.
   */
  @NonNull @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    LayoutInflater inflater = activity.getLayoutInflater();
    Bundle args = getArguments();
    String trackingCode = args.getString("bundle_tracking_code");
    final String orderCarrier = args.getString("bundle_order_carrier");
    String searchName = args.getString("bundle_search_text");

    // Every filter pass searches this full list, even while a filtered adapter is showing.
    carriers = CarrierUtils.getCarriers(trackingCode);

    carrierAdapter = new CarrierAdapter(R.layout.carrier_list_item, carriers);

    final View carrierListView = inflater.inflate(R.layout.dialog_carrier_list, null);
    carrierList = (ListView) carrierListView.findViewById(R.id.dialog_carrier_lvCarriers);
    carrierList.setAdapter(carrierAdapter);
    carrierList.setOnItemClickListener(new ListView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the carrier through the parent's current adapter, so the tapped row is resolved
        // correctly after filtering has swapped adapters.
        Carrier clickedItem = (Carrier) parent.getItemAtPosition(position);
        // searchEdit is assigned further down, which works because this listener reads it only
        // when a row is tapped.
        listener.onCarrierSelected(clickedItem.getRank(), searchEdit.getText().toString());
        CarrierListDialog.this.dismiss();
      }
    });

    // Set search filter
    searchEdit = (EditText) carrierListView.findViewById(R.id.dialog_carrier_etSearch);
    // Registered before setText below, so the starting search text is filtered at once.
    searchEdit.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override public void afterTextChanged(Editable s) {
        // Filtering is asynchronous: performFiltering runs on a worker thread and publishResults
        // on the UI thread.
        carrierAdapter.getFilter().filter(s.toString());
      }
    });
    searchEdit.setText(searchName);
    View customTitleView = inflater.inflate(R.layout.dialog_tracking_title, null);
    TextView orderCarrierTextView = (TextView) customTitleView.findViewById(R.id.tvSubtitleValue);
    orderCarrierTextView.setText(orderCarrier);
    RelativeLayout relativeLayout =
        (RelativeLayout) customTitleView.findViewById(R.id.rlTitleContainer);
    relativeLayout.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        showToast(orderCarrier);
      }
    });
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setCustomTitle(customTitleView).setView(carrierListView);

    return builder.create();
  }

  /**
   * Shows one given list of carriers; the dialog builds a new instance for each filter result.
   */
  private class CarrierAdapter extends ArrayAdapter<Carrier> implements Filterable {

    private ArrayList<Carrier> carriers;
    private ArrayList<Carrier> filteredCarriers;

    public CarrierAdapter(int resource, ArrayList<Carrier> carriers) {
      super(CarrierListDialog.this.context, resource, carriers);
      this.carriers = carriers;
    }

    @Override public View getView(final int position, View convertView, ViewGroup parent) {

      CarrierItemViewHolder holder;

      if (convertView == null) {
        convertView = getActivity().getLayoutInflater().inflate(R.layout.carrier_list_item, null);
        holder = new CarrierItemViewHolder();
        holder.carrierText = (TextView) convertView.findViewById(R.id.carrier_list_item_tvCarrier);
        holder.logoImage = (ImageView) convertView.findViewById(R.id.carrier_list_item_ivLogo);
        convertView.setTag(holder);
      } else {
        holder = (CarrierItemViewHolder) convertView.getTag();
      }

      holder.carrierText.setText(carriers.get(position).getName());

      // A carrier without a usable logo resource, such as the default id 0, throws
      // NotFoundException. That case is only logged, and the image view is not changed.
      try {
        Drawable carrierDrawable =
            ContextCompat.getDrawable(CarrierListDialog.this.context, carriers.get(position).getLogoResId());
        holder.logoImage.setImageDrawable(carrierDrawable);
      } catch (Resources.NotFoundException ex) {
        DebugLog.log("Carrier " + carriers.get(position).getName() + " does not have logo");
      }

      // Background priority: the list's selected position first, then carriers flagged as
      // selected, otherwise transparent.
      if (position == carrierList.getSelectedItemPosition()) {
        convertView.setBackgroundColor(ContextCompat.getColor(CarrierListDialog.this.context, R.color.selected_item));
      } else if (carriers.get(position).isSelected()) {
        convertView.setBackgroundColor(ContextCompat.getColor(CarrierListDialog.this.context, R.color.char_orders_fill));
      } else
        convertView.setBackgroundColor(ContextCompat.getColor(CarrierListDialog.this.context, R.color.transparent));

      return convertView;
    }

    /**
     * Each call builds a new Filter object.
     */
    @Override public Filter getFilter() {
      Filter filter = new Filter() {
        @SuppressWarnings("unchecked") @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
          // Instead of updating this adapter, the dialog's field and the list are both pointed at
          // a new adapter over the results.
          filteredCarriers = (ArrayList<Carrier>) results.values;
          carrierAdapter =
              new CarrierAdapter(R.layout.carrier_list_item, filteredCarriers);
          carrierList.setAdapter(carrierAdapter);
        }

        @Override protected FilterResults performFiltering(CharSequence constraint) {
          // The passed constraint is replaced by the edit text's current text in lower case.
          // Typing "Ex" keeps every carrier whose lowercased name contains "ex".
          constraint = searchEdit.getText().toString().toLowerCase();
          FilterResults result = new FilterResults();
          if (constraint.length() > 0) {
            ArrayList<Carrier> filteredArrayName = new ArrayList<Carrier>();
            for (Carrier carrier : CarrierListDialog.this.carriers) {
              if (carrier.getName().toLowerCase().contains(constraint)) {
                filteredArrayName.add(carrier);
              }
            }

            result.count = filteredArrayName.size();
            result.values = filteredArrayName;
          } else {
            result.count = CarrierListDialog.this.carriers.size();
            result.values = CarrierListDialog.this.carriers;
          }
          return result;
        }
      };
      return filter;
    }
  }

  /**
   * Receives the chosen carrier's rank and the search text at the moment of the tap.
   */
  public interface OnCarrierSelectedListener {
    void onCarrierSelected(int carrierRank, String carrierFoundByName);
  }

  /**
   * Caches a carrier row's text and logo views in the row's tag.
   */
  private static class CarrierItemViewHolder {
    TextView carrierText;
    ImageView logoImage;
  }
}
