/*
 * Lists what a presenter can ask of the product edit screen. It fills text fields and the language
 * list, adds images and their menus, shows and updates upload progress, confirms a save, toggles
 * the save action, and asks for camera or storage permission before a capture or pick.
 */
package com.tordabex.products.edit;

import android.app.Activity;
import android.os.IBinder;
import android.widget.ImageView;

import com.tordabex.base.detail.DetailView;
import com.tordabex.products.edit.model.ValueText;

import java.util.List;

/**
 * Product Edit View
 */
public interface ProductEditView extends DetailView {

    void showIsbn(String value);

    void showEan13OrJan(String value);

    void showUpc(String value);

    void showProductName(String value);

    void showQuantity(String value);

    void showPrice(String value);

    void showLanguages(List<ValueText> languages);

    Activity getHostActivity();

    void bindImageMenu(ImageView imageView);

    void addImageView(ImageView viewById);

    void hideAddImageProgress();

    void showAddImageProgress();

    IBinder getWindowToken();

    void confirmSave();

    void setSaveEnabled(boolean enabled);

    void showUploadProgress();

    /**
     * Expected after setUploadMax, on the same scale.
     */
    void setUploadProgress(int count);

    void setUploadMax(int count);

    void hideUploadProgress();

    /**
     * The flag is carried through the permission result so the capture resumes in the matching
     * variant.
     */
    void requestCaptureImagePermissions(boolean alternate);

    void requestStoragePermissions(boolean alternate);

    void showProductId();
}
