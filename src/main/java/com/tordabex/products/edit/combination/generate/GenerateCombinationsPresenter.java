/*
 * Backs the screen that edits a single combination. It fills the CombinationEditView from a
 * Combination, writes edited fields back onto that same object, and tracks which product images
 * are assigned to it. The setters must supply the combination, the image list and the combination
 * model before load, toggleImage or updateDefaultCombination use them. load first blanks the
 * fields with refresh, then fills them through populateView, or shows the empty view when no
 * combination is set. saveCombination checks the input before anything is written or submitted.
 */
package com.tordabex.products.edit.combination.generate;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.tordabex.base.detail.DetailPresenter;
import com.tordabex.base.detail.DetailView;
import com.tordabex.products.edit.combination.adapter.CombinationPresenter;
import com.tordabex.products.edit.combination.model.Combination;
import com.tordabex.products.edit.combination.model.CombinationImage;
import com.tordabex.products.edit.model.ImageModel;
import com.tordabex.util.DateUtils;
import com.tordabex.util.VersionUtils;

import java.util.Iterator;
import java.util.List;

public class GenerateCombinationsPresenter extends DetailPresenter {

    private CombinationEditView editView;
    private Combination combination;
    private List<ImageModel> images;
    private CombinationPresenter combinationModel;

    public GenerateCombinationsPresenter(DetailView view) {
        super(view);

        // The view must also implement CombinationEditView, or this cast throws
        // ClassCastException.
        editView = (CombinationEditView) view;
    }

    @Override
    public void load() {
        refresh();
        populateView();
    }

    @Override
    public void refresh() {
        // Each text field is reset to a single space, and the default flag is reset to false.
        editView.setTitle(" ");
        editView.setAvailabilityDate(" ");
        editView.setDefaultCombination(false);
        editView.setMinimumQuantity(" ");
        editView.setReference(" ");
        editView.setImpactOnPrice(" ");
        editView.setImpactOnPricePerUnit(" ");
        editView.setCombinationQuantity(" ");
        editView.setEan13(" ");
        editView.setIsbn(" ");
        editView.setUpc(" ");
        editView.setCostPrice(" ");
    }

    public void populateView() {
        // Both the empty view and the content are hidden while loading. With no combination, only
        // the empty view is shown and the fields keep their blanks.
        editView.setEmptyViewVisible(false);
        editView.setContentVisible(false);
        editView.setLoading(true);

        if (combination == null) {
            editView.setLoading(false);
            editView.setEmptyViewVisible(true);
            return;
        }

        editView.setTitle(combination.getCombinationName());
        editView.setAvailabilityDate(DateUtils.formatTimestamp(combination.getAvailableDate()));
        editView.setDefaultCombination(combination.isDefaultOn());
        editView.setMinimumQuantity(String.valueOf(combination.getMinimalQuantity()));
        editView.setReference(combination.getReference());
        editView.setCostPrice(combination.getWholesalePrice());
        editView.setImpactOnPrice(combination.getImpactOnPrice());
        editView.setImpactOnPricePerUnit(combination.getImpactOnUnitPrice());
        editView.setCombinationQuantity(String.valueOf(combination.getQuantity()));
        editView.setEan13(combination.getEan13());

        // the ISBN field only exists from version 1.7 on
        if ((VersionUtils.compareVersions(MainApp.getInstance().getCurrentConnection().getCartVersion(), "1.7") >= 0)
                && editView.getIsbn() != null) {
            editView.setIsbn(combination.getIsbn());
        }

        editView.setUpc(combination.getUpc());
        editView.setImpactOnWeight(combination.getImpactOnWeight());

        editView.setContentVisible(true);
        editView.setLoading(false);
        // Listeners are attached only after every field has been filled.
        editView.bindListeners();

        // images must be set by now; an empty list shows the no-images placeholder.
        if (images.size() == 0) {
            editView.setNoImagesVisible(true);
        } else {
            editView.setNoImagesVisible(false);
        }
    }

    public void setCombination(Combination combination) {
        this.combination = combination;
    }

    public void setImages(List<ImageModel> images) {
        this.images = images;
    }

    public void setCombinationModel(CombinationPresenter combinationModel) {
        this.combinationModel = combinationModel;
    }

    public void saveCombination() {

        // These defaults survive for any field left null or empty, so a blank price saves as "0"
        // and a blank reference saves as "".
        int combinationQuantity = 0;
        long availabilityDate = 0L;
        int minQuantity = 0;
        String reference = "";
        String costPrice = "0";
        String impactOnPrice = "0";
        String impactOnPricePerUnit = "0";
        String isbn = "";
        String ean13 = "";
        String upc = "";
        String impactOnWeight = "0";


        if (editView.getCombinationQuantity() != null && !editView.getCombinationQuantity().isEmpty()) {
            // Integer.parseInt throws NumberFormatException if the field holds anything that is
            // not an integer.
            combinationQuantity = Integer.parseInt(editView.getCombinationQuantity());
        }
        if (editView.getAvailabilityDate() != null && !editView.getAvailabilityDate().equals("")) {
            availabilityDate = DateUtils.parseToTimestamp(editView.getAvailabilityDate());
        }
        if (editView.getMinimumQuantity() != null && !editView.getMinimumQuantity().isEmpty()) {
            minQuantity = Integer.parseInt(editView.getMinimumQuantity());
        }
        if (editView.getReference() != null && !editView.getReference().isEmpty()) {
            reference = editView.getReference();
        }
        if (editView.getImpactOnPrice() != null && !editView.getImpactOnPrice().isEmpty()) {
            impactOnPrice = editView.getImpactOnPrice();
        }
        if (editView.getImpactOnPricePerUnit() != null && !editView.getImpactOnPricePerUnit().isEmpty()) {
            impactOnPricePerUnit = editView.getImpactOnPricePerUnit();
        }
        // The ISBN is read only from 1.7 on. Unlike the other fields, an empty ISBN string is kept
        // as it is.
        if ((VersionUtils.compareVersions(MainApp.getInstance().getCurrentConnection().getCartVersion(), "1.7") >= 0)
                && editView.getIsbn() != null) {
            isbn = editView.getIsbn();
        }
        if (editView.getEan13() != null && !editView.getEan13().isEmpty()) {
            ean13 = editView.getEan13();
        }
        if (editView.getUpc() != null && !editView.getUpc().isEmpty()) {
            upc = editView.getUpc();
        }
        if (editView.getCostPrice() != null && !editView.getCostPrice().isEmpty()) {
            costPrice = editView.getCostPrice();
        }
        if (editView.getImpactOnWeight() != null && !editView.getImpactOnWeight().isEmpty()) {
            impactOnWeight = editView.getImpactOnWeight();
        }

        // For example, a minimum of 5 against a quantity of 3 shows the error and writes nothing.
        // A blank quantity counts as 0, so any positive minimum then fails.
        if (minQuantity > combinationQuantity) {
            editView.setMinimumQuantityError(true);
            return;
        }
        // Values with a leading dot, such as ".5", are rejected with a snackbar and nothing is
        // saved.
        if (costPrice.startsWith(".") || costPrice.equals("0.") ||
                impactOnPrice.startsWith(".") || impactOnPrice.equals(".") ||
                impactOnPricePerUnit.startsWith(".") || impactOnPrice.equals(".") ||
                impactOnWeight.startsWith(".") || impactOnWeight.equals(".")) {
            editView.showSnackbar(editView.hostActivity().getString(R.string.msg_error_decimal_input));
        } else {
            // Writes onto the Combination passed to setCombination, so anyone holding that object
            // sees the changes.
            combination.setQuantity(combinationQuantity);
            combination.setMinimalQuantity(String.valueOf(minQuantity));
            combination.setAvailableDate(availabilityDate);
            combination.setReference(reference);
            combination.setWholesalePrice(costPrice);
            combination.setImpactOnPrice(impactOnPrice);
            combination.setImpactOnUnitPrice(impactOnPricePerUnit);
            combination.setIsbn(isbn);
            combination.setEan13(ean13);
            combination.setUpc(upc);
            combination.setImpactOnWeight(impactOnWeight);
            combination.setSelected(true);

            editView.submitCombination();
            // Submit stays disabled until enableSubmit, toggleImage or updateDefaultCombination
            // turns it back on.
            editView.setSubmitEnabled(false);

            // Goes back only when the app is not in two-pane mode. Otherwise the screen stays open with
            // submit disabled.
            if (!MainApp.getInstance().isTwoPane()) {
                editView.goBack();
            }
        }
    }

    public void enableSubmit() {
        editView.setSubmitEnabled(true);
    }

    /**
     * Matches by imageId equality, in a linear scan over the assigned images.
     */
    public boolean isImageSelected(ImageModel image) {
        for (CombinationImage combinationImage : combination.getImagesAssigned()) {
            if (combinationImage.getImageId().equals(image.getImageId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Toggles the image at position by id: it removes the first assigned entry with that id, or
     * otherwise appends a new CombinationImage.
     */
    public void toggleImage(int position) {
        ImageModel image = images.get(position);

        if (isImageSelected(image)) {

            Iterator<CombinationImage> it = combination.getImagesAssigned().iterator();

            while (it.hasNext()) {
                CombinationImage combinationImage = it.next();

                if ((combinationImage.getImageId().equals(image.getImageId()))) {
                    combination.getImagesAssigned().remove(combinationImage);
                    // The loop stops right after the removal, so the iterator is not advanced over
                    // the changed list.
                    break;
                }
            }


        } else {
            combination.getImagesAssigned().add(new CombinationImage(image.getImageId()));
        }

        editView.notifyImageChanged(position);
        editView.setSubmitEnabled(true);
    }

    /**
     * The edited combination flips its default flag and every other combination is cleared. For
     * example, with A as default, editing B makes B 1 and A 0; editing A instead makes A 0 and
     * leaves no default.
     */
    public void updateDefaultCombination() {

        List<Combination> combinations = combinationModel.getCombinations();

        for (Combination comb : combinations) {

            if (comb.getCombinationId() == combination.getCombinationId() && !comb.isDefaultOn()) {
                comb.setDefaultOn(1);
            } else {
                comb.setDefaultOn(0);
            }
        }

        // The combination list's adapter is redrawn so every row shows the new default.
        combinationModel.getView().getAdapter().notifyDataSetChanged();

        combination.setSelected(true);
        editView.setSubmitEnabled(true);
    }

}
