/*
 * Binds the scanner's product list to rows that show the barcode, name, image and status controls,
 * and lets the user remove a row or retry a lookup. The list object is the one the activity fills,
 * so changes from either side appear after notifyDataSetChanged. Each row's look depends on the
 * product name. An empty name means the lookup is pending, and "Not found" or "No connection"
 * shows a localized message with a refresh button. Any other name counts as a found product, and
 * its image is loaded.
 */
package com.tordabex.products.scanner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.products.ProductModel;
import com.tordabex.util.DebugLog;
import com.tordabex.util.ImageLoader;
import com.koushikdutta.async.future.FutureCallback;

import java.util.List;

class ProductListAdapter extends BaseAdapter {

  private List<ProductModel> products;
  private Context context;
  private LayoutInflater inflater;

  /**
   * Holds a row's child views in the row's tag, so recycled rows skip findViewById.
   */
  static class ViewHolder {
    TextView barcodeText;
    TextView nameText;
    ImageButton removeButton;
    ImageView productImage;
    ImageView refreshImage;
    ProgressBar refreshLoader;
    ProgressBar loadingSpinner;
  }

  ProductListAdapter(Context context, List<ProductModel> products) {
    this.context = context;
    this.products = products;
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override public int getCount() {
    return products.size();
  }

  @Override public Object getItem(int position) {
    return products.get(position);
  }

  @Override public long getItemId(int position) {
    // Ids are list positions, so they shift when rows are removed or inserted.
    return position;
  }

  @Override public View getView(final int position, View convertView, ViewGroup parent) {
    ViewHolder holder;

    // A null convertView means no recycled row is available, so one is inflated and gets a new
    // holder. Otherwise the holder stored in its tag is reused.
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.item_barcode_list, parent, false);
      holder = new ViewHolder();
      holder.barcodeText = (TextView) convertView.findViewById(R.id.barcode);
      holder.nameText = (TextView) convertView.findViewById(R.id.name);
      holder.removeButton = (ImageButton) convertView.findViewById(R.id.remove);
      holder.productImage = (ImageView) convertView.findViewById(R.id.product_image);
      holder.loadingSpinner = (ProgressBar) convertView.findViewById(R.id.loading_spinner);
      holder.refreshLoader = (ProgressBar) convertView.findViewById(R.id.refresh_loader);
      holder.refreshImage = (ImageView) convertView.findViewById(R.id.refresh_image);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    holder.barcodeText.setText(products.get(position).getBarcode());

    // Captures the position at bind time. Removing a row shifts later rows up, and
    // notifyDataSetChanged rebinds them with their new positions.
    holder.removeButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        products.remove(position);
        notifyDataSetChanged();
      }
    });

    final ViewHolder clickHolder = holder;

    final String productName = products.get(position).getProduct_name();
    // The context is cast to BarcodeScannerActivity, so the adapter must be built with that
    // activity. The icon is swapped for the spinner until the lookup result rebinds the row.
    final View.OnClickListener refreshListener = new View.OnClickListener() {
      @Override public void onClick(View v) {
        ((BarcodeScannerActivity) context).getProductLookup()
            .lookupProduct(products.get(position).getBarcode());
        clickHolder.refreshLoader.setVisibility(View.VISIBLE);
        clickHolder.refreshImage.setVisibility(View.INVISIBLE);
      }
    };
    // Lookup pending: show the spinner and clear any image left over from a recycled row.
    if (productName.isEmpty()) {
      holder.nameText.setText("");
      holder.refreshLoader.setVisibility(View.VISIBLE);
      holder.refreshImage.setVisibility(View.INVISIBLE);
      holder.productImage.setImageDrawable(null);
    } else if (productName.equals("Not found")) {
      holder.nameText.setText(context.getResources().getString(R.string.product_not_found));
      holder.refreshImage.setVisibility(View.VISIBLE);
      holder.refreshLoader.setVisibility(View.INVISIBLE);
      holder.refreshImage.setOnClickListener(refreshListener);
      holder.productImage.setImageDrawable(null);
    } else if (productName.equals("No connection")) {
      holder.nameText.setText(context.getResources().getString(R.string.conn_error_no_internet));
      holder.refreshImage.setVisibility(View.VISIBLE);
      holder.refreshLoader.setVisibility(View.INVISIBLE);
      holder.refreshImage.setOnClickListener(refreshListener);
      holder.productImage.setImageDrawable(null);
    } else {
      // Found product: both status views are hidden and the product image is loaded.
      holder.nameText.setText(productName);
      holder.barcodeText.setText(products.get(position).getBarcode());
      holder.refreshLoader.setVisibility(View.INVISIBLE);
      holder.refreshImage.setVisibility(View.INVISIBLE);
      loadProductImage(products.get(position).getProduct_image(), holder.productImage,
          holder.loadingSpinner);
    }
    return convertView;
  }

  /**
   * A null URL shows the placeholder drawable at once. Otherwise ImageLoader fills the view, and
   * the callback hides the spinner and shows the image whether or not an exception was passed.
   */
  private void loadProductImage(String imageUrl, final ImageView productImage,
      final ProgressBar loadingSpinner) {
    DebugLog.log("Load Image");
    if (imageUrl == null) {
      loadingSpinner.setVisibility(View.GONE);
      productImage.setImageResource(R.drawable.ic_image_holder);
    } else {
      ImageLoader.loadImage(context, imageUrl, loadingSpinner, productImage, new FutureCallback<ImageView>() {
        @Override public void onCompleted(Exception e, ImageView result) {
          loadingSpinner.setVisibility(View.GONE);
          productImage.setVisibility(View.VISIBLE);
        }
      });
    }
  }
}
