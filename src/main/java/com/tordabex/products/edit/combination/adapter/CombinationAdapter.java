/*
 * Shows a product's combinations as swipeable rows in a RecyclerView, where a null list entry
 * becomes an indeterminate progress row instead of a combination. Each row shows the name, an
 * editable quantity, a default marker and an image, and quantity edits go back through the
 * presenter's updateCombinationQuantity. The combination list and gallery images are read from the
 * presenter once, in the constructor. Clicks on the row, its default action or its delete action
 * go to the OnItemClickListener with the adapter position. A default or delete click also puts
 * that row into a busy state, which lasts until the row is bound again. openCombination opens the
 * edit screen for a position in the pane layout that is active.
 */
package com.tordabex.products.edit.combination.adapter;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.OnePaneActivity;
import com.tordabex.TwoPaneActivity;
import com.tordabex.base.list.DateFilterPresenter;
import com.tordabex.products.edit.combination.OnItemClickListener;
import com.tordabex.products.edit.combination.generate.CombinationEditFragment;
import com.tordabex.products.edit.combination.model.Combination;
import com.tordabex.products.edit.combination.model.CombinationImage;
import com.tordabex.products.edit.combination.model.CombinationItemParcelableObject;
import com.tordabex.products.edit.model.ImageModel;
import com.bumptech.glide.Glide;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import java.util.List;

public class CombinationAdapter extends RecyclerSwipeAdapter<RecyclerView.ViewHolder> {

    private CombinationPresenter fragment;
    private Activity activity;
    private List<Combination> combinations;
    /**
     * Combination rows use view type 1 and progress rows use 0; getItemViewType chooses between
     * them by whether the list entry is null.
     */
    private final int itemViewType = 1, progressViewType = 0;
    private OnItemClickListener listener;
    /**
     * Gallery images of the edited product; bindImage matches against them and openCombination
     * passes them on to the edit screen.
     */
    private List<ImageModel> images;


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == itemViewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.combination_item, parent, false);
            vh = new CombinationViewHolder(v, listener);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.progressbar_item, parent, false);
            vh = new CombinationAdapter.ProgressViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // A progress row only needs its bar spinning, because it has no data to bind.
        if (viewHolder instanceof CombinationAdapter.ProgressViewHolder) {
            ((ProgressViewHolder) viewHolder).progressBar.setIndeterminate(true);
        } else {
            Combination combination = combinations.get(position);
            CombinationViewHolder combinationViewHolder = (CombinationViewHolder) viewHolder;
            // Holders are recycled, so both swipe actions are reset to idle and the swipe is
            // closed without animation; otherwise a spinner started by a click on one row would
            // show on whatever combination reuses the holder.
            setDefaultState(combinationViewHolder, false, false);
            setDeleteState(combinationViewHolder, false,false);

            combinationViewHolder.nameTextView.setText(combination.getCombinationName());
            // The watcher is kept in the EditText's tag so each holder owns exactly one. On rebind
            // only its position is updated, because adding a second listener would make one edit
            // report quantities for several positions.
            QuantityWatcher currentWatcher = (QuantityWatcher) combinationViewHolder.quantityEdit.getTag();
            if (currentWatcher == null) {
                QuantityWatcher watcher = new QuantityWatcher(combinationViewHolder, position);
                combinationViewHolder.quantityEdit.setTag(watcher);
                combinationViewHolder.quantityEdit.addTextChangedListener(watcher);
            } else {
                currentWatcher.position = position;
            }
            // The watcher is attached before this setText, so binding itself triggers
            // afterTextChanged and reports this combination's current quantity to the presenter.
            combinationViewHolder.quantityEdit.setText(String.valueOf(combination.getQuantity()));
            // The default action is hidden for the row that is already default. Its visibility is
            // set only when the app is in one-pane mode.
            if (!MainApp.getInstance().isTwoPane()) {
                if (combination.isDefaultOn())
                    combinationViewHolder.defaultLayout.setVisibility(View.GONE);
                else
                    combinationViewHolder.defaultLayout.setVisibility(View.VISIBLE);
            }
            if (combination.isDefaultOn())
                combinationViewHolder.defaultTextView.setVisibility(View.VISIBLE);
            else
                combinationViewHolder.defaultTextView.setVisibility(View.GONE);

            // In two-pane mode the quantity field loses its drawables and cannot be clicked or
            // focused.
            if (MainApp.getInstance().isTwoPane())
                combinationViewHolder.quantityEdit.setCompoundDrawables(null, null, null, null);

            if (MainApp.getInstance().isTwoPane()) {
                combinationViewHolder.quantityEdit.setClickable(false);
                combinationViewHolder.quantityEdit.setFocusable(false);
            }

            // Images load only when the connection's show_product_thumb (showProductThumb) equals 1. A combination with no
            // assigned image falls back to the product image.
            if (MainApp.getInstance().getCurrentConnection().showProductThumb == 1) {
                if (combination.getImagesAssigned().size() == 0) {
                    Glide.with(viewHolder.itemView.getContext())
                            .load(fragment.getProduct().getProductModel().getProduct_image())
                            .into(combinationViewHolder.image);
                } else
                    bindImage(combination, combinationViewHolder);
            }

            // Lets the swipe library's item manager track this row's swipe layout by position, so
            // the open or closed state follows the position rather than the recycled view.
            mItemManger.bindView(viewHolder.itemView, position);

            // The bound combination is kept on the row view, so code that only has the view can
            // get back the data behind it.
            combinationViewHolder.itemView.setTag(combination);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty; this happens when the constructor returned early because
        // the presenter was null.
        return combinations != null ? combinations.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // combinations must hold an entry at every position up to getItemCount, so a loading
        // placeholder has to be a null element, not a missing one.
        return combinations.get(position) != null ? itemViewType : progressViewType;
    }

    /**
     * With a null presenter, every field stays null and getItemCount returns 0, so no bind ever
     * runs. Otherwise the presenter must be the adapter-package CombinationPresenter, or the cast
     * throws ClassCastException.
     */
    CombinationAdapter(DateFilterPresenter presenter, Activity activity, OnItemClickListener listener) {
        super();
        if (presenter == null) return;
        this.fragment = (CombinationPresenter) presenter;
        this.activity = activity;
        combinations = fragment.getCombinations();

        this.listener = listener;
        images = fragment.getProduct().getEditObject().getImages();
    }

    /**
     * In two-pane mode, the details open in a TwoPaneActivity. Otherwise the edit fragment is shown in
     * a OnePaneActivity. The activity must match, or the cast throws.
     */
    public void openCombination(int position) {
        // In both branches the position, combination, presenter and gallery images are packed into
        // one CombinationItemParcelableObject for the edit screen.
        Combination combination = combinations.get(position);
        if (MainApp.getInstance().isTwoPane()) {
            ((TwoPaneActivity) activity).openDetails(777, new CombinationItemParcelableObject(position, combination, fragment, images));
        } else {
            // In one-pane mode the new edit fragment gets its item through bindItem before the
            // activity shows it under the tag ProductCombinationEditFragment.
            CombinationEditFragment mFragment = new CombinationEditFragment();
            mFragment.bindItem(new CombinationItemParcelableObject(position, combination, fragment, images));
            ((OnePaneActivity) activity).showFragment("ProductCombinationEditFragment", mFragment);
        }
    }

    /**
     * Shows the first gallery image whose id matches any assigned id. If none match, the image
     * view is left empty.
     */
    private void bindImage(Combination combination, CombinationViewHolder holder) {
        // The image is cleared first so that a recycled row whose assigned ids match nothing does
        // not keep the previous combination's picture.
        holder.image.setImageDrawable(null);
        // The outer loop walks the gallery, so the earliest gallery image wins, not the first
        // assigned id. For example, with gallery A (id 5) then B (id 7) and assigned ids [7, 5],
        // image A is shown.
        for (ImageModel image : images) {
            for (CombinationImage assignedImage : combination.getImagesAssigned()) {
                if (assignedImage.getImageId().equals(image.getImageId())) {
                    holder.image.setImageDrawable(null);
                    Glide.with(holder.itemView.getContext())
                            .load(image.getImageUrl())
                            .into(holder.image);
                    return;
                }
            }
        }
    }

    /**
     * When state is true the default action turns busy: the spinner replaces the label and icon,
     * clicks are blocked against repeat requests and the swipe is held open. When false, all of
     * this is undone and the swipe closes.
     */
    private void setDefaultState(CombinationViewHolder combinationViewHolder, boolean state, boolean withAnim) {
        if (state) {
            combinationViewHolder.defaultProgress.setVisibility(View.VISIBLE);
            combinationViewHolder.defaultLabel.setVisibility(View.GONE);
            combinationViewHolder.defaultIcon.setVisibility(View.GONE);
            combinationViewHolder.defaultLayout.setClickable(false);
            combinationViewHolder.swipeLayout.open(withAnim);
        } else {
            combinationViewHolder.defaultProgress.setVisibility(View.GONE);
            combinationViewHolder.defaultLabel.setVisibility(View.VISIBLE);
            combinationViewHolder.defaultIcon.setVisibility(View.VISIBLE);
            combinationViewHolder.defaultLayout.setClickable(true);
            combinationViewHolder.swipeLayout.close(withAnim);
        }
    }

    /**
     * Works like setDefaultState, but for the delete action's spinner, icon, label and
     * clickability.
     */
    private void setDeleteState(CombinationViewHolder combinationViewHolder, boolean state, boolean withAnim) {
        if (state) {
            combinationViewHolder.deleteProgress.setVisibility(View.VISIBLE);
            combinationViewHolder.deleteIcon.setVisibility(View.GONE);
            combinationViewHolder.deleteTextView.setVisibility(View.GONE);
            combinationViewHolder.deleteLayout.setClickable(false);
            combinationViewHolder.swipeLayout.open(withAnim);
        } else {
            combinationViewHolder.deleteProgress.setVisibility(View.GONE);
            combinationViewHolder.deleteTextView.setVisibility(View.VISIBLE);
            combinationViewHolder.deleteIcon.setVisibility(View.VISIBLE);
            combinationViewHolder.deleteLayout.setClickable(true);
            combinationViewHolder.swipeLayout.close(withAnim);
        }
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every row uses the same swipe id, which must match the SwipeLayout the holder looks up
        // in combination_item.
        return R.id.swipe;
    }



    class CombinationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View container;
        ImageView image;
        TextView nameTextView;
        EditText quantityEdit;
        SwipeLayout swipeLayout;
        LinearLayout deleteLayout, defaultLayout;
        TextView defaultTextView, deleteTextView, defaultLabel;
        ProgressBar defaultProgress, deleteProgress;
        ImageView defaultIcon, deleteIcon;
        private OnItemClickListener listener;

        CombinationViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            container = itemView.findViewById(R.id.itemCombinationContainer);
            image = (ImageView) itemView.findViewById(R.id.itemCombinationImageView);
            nameTextView = (TextView) itemView.findViewById(R.id.combinationNameTextView);
            quantityEdit = (EditText) itemView.findViewById(R.id.combinationQuantityEditText);
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe);
            deleteLayout = (LinearLayout) itemView.findViewById(R.id.deleteCombinationLayout);
            defaultLayout = (LinearLayout) itemView.findViewById(R.id.defaultCombinationLayout);
            defaultTextView = (TextView) itemView.findViewById(R.id.defaultCombinationTextView);
            deleteTextView = (TextView) itemView.findViewById(R.id.textCombinationDelete);
            defaultLabel = (TextView) itemView.findViewById(R.id.textCombinationDefault);
            defaultProgress = (ProgressBar) itemView.findViewById(R.id.defaultItemProgress);
            deleteProgress = (ProgressBar) itemView.findViewById(R.id.deleteItemProgress);
            defaultIcon = (ImageView) itemView.findViewById(R.id.imgCombinationDefault);
            deleteIcon = (ImageView) itemView.findViewById(R.id.imgCombinationDelete);

            // Both spinners get a white tint through SRC_IN, which recolours the drawable while
            // keeping its shape.
            defaultProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(itemView.getContext(), R.color.white), PorterDuff.Mode.SRC_IN);
            deleteProgress.getIndeterminateDrawable().setColorFilter( ContextCompat.getColor(itemView.getContext(),R.color.white), PorterDuff.Mode.SRC_IN);

            this.listener = listener;
            // The row body, the delete action and the default action all share onClick, which
            // tells them apart by view id.
            container.setOnClickListener(this);
            deleteLayout.setOnClickListener(this);
            defaultLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // NO_POSITION means the holder is no longer tied to an adapter item, for example
            // during a removal, so the click is dropped rather than reporting -1.
            if (position == RecyclerView.NO_POSITION) return;
            switch (v.getId()) {
                case R.id.itemCombinationContainer:
                    listener.onItemClick(container, position);
                    break;
                case R.id.defaultCombinationLayout:
                    listener.onItemClick(defaultLayout, position);
                    // The listener is told first, and the row then shows the animated busy state
                    // until onBindViewHolder resets it.
                    setDefaultState(this, true, true);
                    break;
                case R.id.deleteCombinationLayout:
                    listener.onItemClick(deleteLayout, position);
                    setDeleteState(this, true, true);
                    break;
            }
        }
    }


    /**
     * Belongs to one holder for its whole life; position can be changed because rebinding reuses
     * the watcher for another item.
     */
    private class QuantityWatcher implements TextWatcher {
        private CombinationViewHolder holder;
        private int position;

        QuantityWatcher(CombinationViewHolder holder, int position) {
            this.holder = holder;
            this.position = position;
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
            String newQuantity = s.toString();
            // One leading zero is dropped when the text is longer than one character, so "05"
            // becomes "5". The setText re-enters this method with the shorter text, and the cursor
            // is then moved to the end.
            if (s.length() > 1 && s.toString().startsWith("0")) {
                holder.quantityEdit.setText(newQuantity.substring(1));
                holder.quantityEdit.setSelection(holder.quantityEdit.getText().length());
            }
            // An empty field is reported as "0", while the field itself stays empty so the user
            // can keep typing.
            if (newQuantity.isEmpty()) {
                newQuantity = "0";
            }
            fragment.updateCombinationQuantity(newQuantity, position);
        }
    }

    /**
     * Static because it needs nothing from the adapter; it only holds the bar that
     * onBindViewHolder spins.
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {

        ProgressBar progressBar;

        ProgressViewHolder(View itemView) {
            super(itemView);

            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar1);
        }
    }


}
