// Stand-in for AndroidSwipeLayout (not served): a RecyclerView adapter of SwipeLayout rows that keeps their open state.
package com.daimajia.swipe.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.util.Attributes;

import java.util.HashSet;
import java.util.Set;

/**
 * Subclasses name the SwipeLayout id of a row (getSwipeLayoutResourceId) and hand each bound row
 * to mItemManger, which restores the row's open state and, in Single mode, closes the other rows
 * when one opens.
 */
public abstract class RecyclerSwipeAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected final ItemManager mItemManger = new ItemManager();

    public abstract int getSwipeLayoutResourceId(int position);

    public void setMode(Attributes.Mode mode) {
        mItemManger.setMode(mode);
    }

    public Attributes.Mode getMode() {
        return mItemManger.mode;
    }

    public void closeAllItems() {
        mItemManger.closeAllItems();
    }

    /** The open positions and the rows now bound to them. */
    public class ItemManager {
        private Attributes.Mode mode = Attributes.Mode.Multiple;
        private final Set<Integer> openPositions = new HashSet<>();
        private final Set<SwipeLayout> boundLayouts = new HashSet<>();

        public void setMode(Attributes.Mode mode) {
            this.mode = mode;
            openPositions.clear();
            closeAllItems();
        }

        public void bind(View itemView, int position) {
            bindView(itemView, position);
        }

        public void bindView(View itemView, final int position) {
            View found = itemView.findViewById(getSwipeLayoutResourceId(position));
            if (!(found instanceof SwipeLayout)) {
                return;
            }
            final SwipeLayout layout = (SwipeLayout) found;
            boundLayouts.add(layout);
            layout.setSwipeListener(null);
            if (openPositions.contains(position)) {
                layout.open(false);
            } else {
                layout.close(false);
            }
            layout.setSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onOpen(SwipeLayout opened) {
                    if (mode == Attributes.Mode.Single) {
                        openPositions.clear();
                        for (SwipeLayout other : boundLayouts) {
                            if (other != opened && other.isOpen()) {
                                other.close(true);
                            }
                        }
                    }
                    openPositions.add(position);
                }

                @Override
                public void onClose(SwipeLayout closed) {
                    openPositions.remove(position);
                }
            });
        }

        public void closeAllItems() {
            openPositions.clear();
            for (SwipeLayout layout : boundLayouts) {
                layout.close(true);
            }
        }
    }
}
