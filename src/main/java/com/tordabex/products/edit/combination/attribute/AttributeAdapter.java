/*
 * Shows attribute groups and their values as one flat RecyclerView list of CombinationNode rows,
 * in which a group row expands in place to show its value rows directly beneath it. Each node's
 * ListItemType ordinal is its view type, which picks the layout and view holder; binding then
 * casts the node to GroupNode or ItemNode. Clicks on both kinds of row go to the shared
 * OnItemClickListener with the adapter position, and the caller routes them back into toggleGroup
 * or selectValue. Those two tell the presenter first and then change or refresh rows, so presenter
 * and adapter must agree on positions.
 */
package com.tordabex.products.edit.combination.attribute;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.base.list.DateFilterPresenter;
import com.tordabex.products.edit.combination.OnItemClickListener;
import com.tordabex.products.edit.combination.model.AttributeGroup;
import com.tordabex.products.edit.combination.model.AttributeValue;
import com.tordabex.products.edit.combination.model.CombinationNode;
import com.tordabex.products.edit.combination.model.GroupNode;
import com.tordabex.products.edit.combination.model.ItemNode;
import com.tordabex.products.edit.combination.model.ListItemType;
import com.bumptech.glide.Glide;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import java.util.List;

public class AttributeAdapter extends RecyclerSwipeAdapter<RecyclerView.ViewHolder> {

    private OnItemClickListener clickListener;
    /**
     * Ordered rows: a group node followed, while that group is expanded, by its value nodes. At
     * first this is the list returned by the presenter's getCombinations. A null list counts as
     * zero rows.
     */
    private List<CombinationNode> items;
    /**
     * Held under the CombinationListController type but always built from a CombinationPresenter.
     * It owns the selection state that the toggle methods change.
     */
    private CombinationListController presenter;

    AttributeAdapter(DateFilterPresenter presenter, OnItemClickListener clickListener) {
        // The presenter must be a CombinationPresenter, or this cast fails. items starts as the
        // presenter's getCombinations result.
        this.presenter = (CombinationPresenter) presenter;
        this.items = this.presenter.getCombinations();
        this.clickListener = clickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Only GROUP gets the group layout. Every other node type is shown as a value row.
        if (viewType == ListItemType.GROUP.ordinal()) {
            View groupView = LayoutInflater.from(parent.getContext()).inflate(R.layout.atribute_group_item, parent, false);
            return new AttributeGroupViewHolder(groupView, clickListener);
        } else {
            View valueView = LayoutInflater.from(parent.getContext()).inflate(R.layout.atribute_item, parent, false);
            return new AttributeValueViewHolder(valueView, clickListener);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // Dispatch is by holder class, which onCreateViewHolder chose from the same view type, so
        // each row runs exactly one bind method.
        if (holder instanceof AttributeGroupViewHolder) {
            bindGroupViewHolder((AttributeGroupViewHolder) holder, i);
        }
        if (holder instanceof AttributeValueViewHolder) {
            bindValueViewHolder((AttributeValueViewHolder) holder, i);
        }
    }

    /**
     * Replaces the whole list and redraws every row, with no per-row animation.
     */
    public void setItems(List<CombinationNode> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The ordinal returned here is what onCreateViewHolder compares against GROUP.ordinal().
        return items.get(position).getType().ordinal();
    }

    /**
     * The group's isSelected flag serves as its expanded state. The row at position must be a
     * GroupNode, or the cast throws ClassCastException.
     */
    public void toggleGroup(int position) {
        if (!((GroupNode) items.get(position)).isSelected()) {
            expandGroup(position);
        } else {
            collapseGroup(position);
        }
    }

    /**
     * The presenter toggles first, and then the group's children are spliced in directly after the
     * header. For example, a header at 3 with 4 values inserts rows 4 to 7, and the header itself
     * is rebound so its arrow flips.
     */
    private void expandGroup(int position) {
        presenter.toggleGroup(position);
        GroupNode group = (GroupNode) items.get(position);
        items.addAll(position + 1, group.getItems());
        notifyItemChanged(position);
        notifyItemRangeInserted(position + 1, group.getItems().size());
    }

    /**
     * removeAll drops every node equal to one of the group's items, wherever it sits. The change
     * is reported as the block just after the header, which is where expandGroup put those nodes.
     */
    private void collapseGroup(int position) {
        presenter.toggleGroup(position);
        GroupNode group = (GroupNode) items.get(position);
        items.removeAll(group.getItems());
        notifyItemChanged(position);
        notifyItemRangeRemoved(position + 1, group.getItems().size());
    }

    /**
     * The arrow points up for a selected (expanded) group and down otherwise. The row's selected
     * state follows the same flag.
     */
    private void bindGroupViewHolder(AttributeGroupViewHolder holder, int position) {
        GroupNode groupNode = (GroupNode) items.get(position);
        AttributeGroup group = groupNode.getAttributeGroup();
        holder.nameText.setText(group.getGroupName());

        if (groupNode.isSelected()) {
            holder.arrowImage.setImageResource(R.drawable.ic_arrow_drop_up);
        } else {
            holder.arrowImage.setImageResource(R.drawable.ic_arrow_drop_down);
        }

        holder.groupView.setSelected(groupNode.isSelected());

        // getIndex is shown as the header's count badge. Zero hides the badge with GONE, so it
        // takes no space.
        if (groupNode.getIndex() != 0) {
            holder.countText.setVisibility(View.VISIBLE);
            holder.countText.setText(String.valueOf(groupNode.getIndex()));
        } else {
            holder.countText.setVisibility(View.GONE);
        }
    }

    /**
     * Only values in a color group show the swatch image. The checkbox mirrors
     * isUsedByCombination, so it is re-set on every bind of a recycled row.
     */
    private void bindValueViewHolder(AttributeValueViewHolder holder, int position) {
        AttributeValue attributeValue = ((ItemNode) items.get(position)).getAttributeValue();
        holder.valueText.setText(attributeValue.getValueName());

        if (attributeValue.isColorGroup()) {
            holder.valueImage.setVisibility(View.VISIBLE);
            // bindImage looks up the node again through the presenter, using the holder's adapter
            // position rather than the position passed to this bind.
            holder.bindImage();
        } else {
            holder.valueImage.setVisibility(View.GONE);
        }

        boolean isSelected = attributeValue.isUsedByCombination();
        holder.checkBox.setChecked(isSelected);
    }

    /**
     * The presenter toggles the value, and then the value row is rebound. Every header whose group
     * id matches the value's group id is rebound too, so its count badge updates. The scan walks
     * the whole list.
     */
    public void selectValue(int position) {
        presenter.toggleValue(position);
        notifyItemChanged(position);

        ItemNode attributeValue = (ItemNode) items.get(position);

        // refresh the group header so its selected count is updated
        for (CombinationNode node : items) {
            if (node.getType() == ListItemType.GROUP) {
                GroupNode item = (GroupNode) node;
                if (item.getAttributeGroup().getAttributeGroupId() == attributeValue.getAttributeValue().getAttributeGroupId()) {
                    // indexOf returns the first row equal to this node, and that row is the one
                    // refreshed.
                    notifyItemChanged(items.indexOf(node));
                }
            }
        }
    }

    @Override
    public int getSwipeLayoutResourceId(int i) {
        // Every row uses the same swipe layout id, whatever its view type.
        return R.id.swipe;
    }

    /**
     * Static, because it needs nothing from the adapter. Only the group container carries the
     * click listener.
     */
    private static class AttributeGroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private OnItemClickListener listener;
        protected View groupView;
        protected TextView nameText;
        protected ImageView arrowImage;
        protected TextView countText;

        AttributeGroupViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            groupView = itemView.findViewById(R.id.attributeGroupItem);
            nameText = (TextView) itemView.findViewById(R.id.groupNameTextView);
            arrowImage = (ImageView) itemView.findViewById(R.id.showChildrenList);
            countText = (TextView) itemView.findViewById(R.id.countOfSelectedAttributesInGroup);
            this.listener = listener;
            groupView.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.attributeGroupItem) {
                int position = getAdapterPosition();
                // getAdapterPosition is NO_POSITION while the row is being removed or not yet laid
                // out, so such clicks are dropped.
                if (position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(groupView, position);
                }
            }
        }
    }

    /**
     * An inner (non-static) class, because bindImage reaches the adapter's presenter.
     */
    private class AttributeValueViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private OnItemClickListener listener;
        View valueView;
        protected CheckBox checkBox;
        protected TextView valueText;
        protected ImageView valueImage;
        ProgressBar loadingSpinner;

        AttributeValueViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            valueView = itemView.findViewById(R.id.attributeValueViewItem);
            checkBox = (CheckBox) itemView.findViewById(R.id.selected_attribute);
            valueText = (TextView) itemView.findViewById(R.id.attributeValueTextView);
            valueImage = (ImageView) itemView.findViewById(R.id.imageAttributeImageView);
            loadingSpinner = (ProgressBar) itemView.findViewById(R.id.loading_spinner);
            this.listener = listener;
            valueView.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.attributeValueViewItem) {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(valueView, position);
                }
            }
        }

        void bindImage() {
            int position = getAdapterPosition();

            // With no valid position the image is left as it was, which may still show a recycled
            // row's swatch.
            if (position != RecyclerView.NO_POSITION) {
                CombinationNode combinationNode = presenter.getCombination(position);

                if (combinationNode instanceof ItemNode) {
                    ItemNode itemNode = (ItemNode) combinationNode;

                    // A color takes precedence over a texture. Color.parseColor throws
                    // IllegalArgumentException for an unparsable string. With neither set, the
                    // image view is cleared.
                    if (itemNode.getAttributeValue().getColor() != null) {
                        valueImage.setImageDrawable(null);
                        valueImage.setBackgroundColor(Color.parseColor(itemNode.getAttributeValue().getColor()));
                    } else if (itemNode.getAttributeValue().getTexture() != null) {
                        valueImage.setBackgroundColor(Color.TRANSPARENT);

                        Glide.with(itemView.getContext())
                                .load(itemNode.getAttributeValue().getTexture())
                                .into(valueImage);
                    } else {
                        valueImage.setImageDrawable(null);
                        valueImage.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }
        }
    }
}
