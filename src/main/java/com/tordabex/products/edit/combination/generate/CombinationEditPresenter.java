/*
 * Adapts a list of ImageModel objects to a horizontal image strip: each row loads its image URL
 * with Glide and shows a selection icon when GenerateCombinationsPresenter.isImageSelected accepts
 * that image. Tapping a row passes its adapter position to toggleImage on the same presenter, and
 * the selection is checked again every time a row is bound.
 */
package com.tordabex.products.edit.combination.generate;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.products.edit.model.ImageModel;
import com.bumptech.glide.Glide;

import java.util.List;

public class CombinationEditPresenter extends RecyclerView.Adapter {
    /**
     * Stored by reference from the constructor, so it is the fragment's own list; getItemCount and
     * bindHolder read it on every call.
     */
    private List<ImageModel> images;
    private GenerateCombinationsPresenter listener;

    /**
     * The framework callbacks forward to the typed createHolder and bindHolder, and createHolder
     * only builds ImageViewHolder instances, so this cast holds.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        bindHolder((ImageViewHolder) viewHolder, i);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    CombinationEditPresenter(List<ImageModel> images, GenerateCombinationsPresenter listener) {
        this.images = images;
        this.listener = listener;
    }

    @NonNull
    public ImageViewHolder createHolder(@NonNull ViewGroup viewGroup, int i) {
        return new ImageViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.image_selected_list_item, viewGroup, false));
    }

    public void bindHolder(@NonNull ImageViewHolder holder, int position) {
        ImageModel image = images.get(position);
        Glide.with(holder.itemView.getContext()).load(image.getImageUrl()).into(holder.image);
        // The icon state is recomputed on every bind, so calling notifyItemChanged for a row after
        // a toggle is enough to redraw it.
        if (listener.isImageSelected(image)) {
            holder.selectedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.selectedIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private View imageItem;
        private ImageView image;
        private ImageView selectedIcon;

        ImageViewHolder(View itemView) {
            super(itemView);
            imageItem = itemView.findViewById(R.id.imageItem);
            image = itemView.findViewById(android.support.design.R.id.image);
            selectedIcon = itemView.findViewById(R.id.selected_icon);
            imageItem.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.imageItem) {

                // NO_POSITION means the holder is no longer tied to a row, for example while it is
                // being removed, so the tap is dropped.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    listener.toggleImage(position);
                }

            }
        }
    }
}
