/*
 * Lets the user pick a colour by touching a generated palette, dragging an alpha bar or typing a
 * code, and keeps the choice as an opaque colour plus a separate alpha. Each input writes color or
 * alpha and then calls showColor, which redraws the indicator, the bar, the code field and the
 * ARGB text from those two fields. The updating flag stops the code field's watcher from reacting
 * to showColor's own writes. The starting colour comes from the arguments or, after recreation,
 * from the saved state, and the result goes to the listener found in onAttach.
 */
package com.alvivex;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * The colour picker dialog: a palette of hues from white through the pure colours to black, an
 * alpha bar, the colour's hex code (editable) and its ARGB values. OK hands the colour and its
 * alpha, with the id the picker was opened with, to the OnColorPickedListener of the target
 * fragment, or else of the activity; Cancel calls its onPickCancelled().
 */
public class ColorPickerDialog extends DialogFragment {

    /**
     * Receives the picker's result.
     */
    public interface OnColorPickedListener {
        /**
         * The picked colour (opaque), its alpha (0-255) and the picker's id.
         */
        void onColorPicked(int color, int alpha, int id);

        /**
         * The picker was closed without a colour.
         */
        void onPickCancelled();
    }

    /**
     * Bundle key shared by the arguments and the saved state, so a recreated dialog reads the last
     * shown colour with its alpha instead of the one it was opened with.
     */
    private static final String ARG_COLOR = "color";
    private static final String ARG_ID = "id";
    /**
     * Size of the palette bitmap in pixels; the ImageView scales it, and the touch handler maps
     * view coordinates back onto this grid.
     */
    private static final int PALETTE_WIDTH = 90;
    private static final int PALETTE_HEIGHT = 40;

    private OnColorPickedListener callback;
    /**
     * Kept with alpha 0xff at every assignment; the chosen alpha lives only in the alpha field,
     * and the two are joined for display and saving.
     */
    private int color;
    private int alpha;
    /**
     * True only while showColor writes the views, so the code field's watcher ignores the text
     * that showColor sets itself.
     */
    private boolean updating;
    private Bitmap palette;
    private View indicator;
    private SeekBar alphaBar;
    private EditText codeField;
    private TextView paramsText;

    /**
     * A picker whose result goes to the activity.
     */
    public static ColorPickerDialog newInstance(int color) {
        return newInstance(null, color, 0);
    }

    /**
     * A picker whose result goes to the target fragment, with the given id.
     */
    public static ColorPickerDialog newInstance(Fragment target, int color, int id) {
        ColorPickerDialog picker = new ColorPickerDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_COLOR, color);
        args.putInt(ARG_ID, id);
        picker.setArguments(args);
        if (target != null) {
            picker.setTargetFragment(target, 0);
        }
        return picker;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The target fragment takes precedence over the activity; if neither implements the
        // listener, attaching fails at once rather than when OK is pressed.
        if (getTargetFragment() instanceof OnColorPickedListener) {
            callback = (OnColorPickedListener) getTargetFragment();
        } else if (context instanceof OnColorPickedListener) {
            callback = (OnColorPickedListener) context;
        } else {
            throw new IllegalStateException(context.getString(Resources2.StringRes.callback_implement_msg_alvivex));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int initial = savedInstanceState != null ? savedInstanceState.getInt(ARG_COLOR) : getArguments().getInt(ARG_COLOR);
        // For example, an initial value of 0x80ff0000 gives color 0xffff0000 and alpha 128.
        color = initial | 0xff000000;
        alpha = Color.alpha(initial);

        View view = View.inflate(getActivity(), Resources2.LayoutRes2.dialog_alvivex, null);
        ImageView paletteView = (ImageView) view.findViewById(Resources2.IdRes.view_color_picker);
        indicator = view.findViewById(Resources2.IdRes.view_color_indicater);
        alphaBar = (SeekBar) view.findViewById(Resources2.IdRes.seek_bar_alpha);
        codeField = (EditText) view.findViewById(Resources2.IdRes.edit_text_color_code);
        paramsText = (TextView) view.findViewById(Resources2.IdRes.text_color_code_params);

        palette = createPalette();
        paletteView.setImageBitmap(palette);
        paletteView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Before layout the view has no size to scale the touch by, so the touch is not
                // consumed.
                if (v.getWidth() <= 0 || v.getHeight() <= 0) {
                    return false;
                }
                // Scales the touch to a palette column and clamps it, so touches past an edge pick
                // the edge column; for example, x=225 on a 450-pixel-wide view gives 225*90/450 =
                // 45, which is hue 180.
                int x = Math.max(0, Math.min(PALETTE_WIDTH - 1, (int) (event.getX() * PALETTE_WIDTH / v.getWidth())));
                int y = Math.max(0, Math.min(PALETTE_HEIGHT - 1, (int) (event.getY() * PALETTE_HEIGHT / v.getHeight())));
                color = palette.getPixel(x, y) | 0xff000000;
                showColor(true);
                return true;
            }
        });

        alphaBar.setMax(255);
        alphaBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Ignores the progress changes that showColor makes through setProgress, which
                // report fromUser as false.
                if (fromUser) {
                    alpha = progress;
                    showColor(true);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        codeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Skips text written by showColor and a blank field, so clearing the field keeps
                // the last colour.
                if (updating || s.toString().trim().length() == 0) {
                    return;
                }
                try {
                    // Color.parseColor throws IllegalArgumentException on text it cannot read, and
                    // the catch below swallows it while the user is still typing.
                    int typed = Color.parseColor(s.toString().trim());
                    color = typed | 0xff000000;
                    // Only text longer than seven characters, such as the nine of #80FF0000,
                    // changes the alpha; a seven-character #FF0000 keeps the current alpha.
                    alpha = s.toString().trim().length() > 7 ? Color.alpha(typed) : alpha;
                    // Leaves the field's text as typed, so the user's input is not replaced by the
                    // reformatted code.
                    showColor(false);
                } catch (IllegalArgumentException e) {
                    // not a colour yet: the last valid colour stays
                }
            }
        });
        // Fills every view once from the starting colour before the dialog is shown.
        showColor(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The id is read from the arguments, where newInstance stored it.
                callback.onColorPicked(color, alpha, getArguments().getInt(ARG_ID));
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onPickCancelled();
            }
        });
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Reached by back or by a touch outside the dialog, so the listener learns of the cancel
        // in these cases as well as from the Cancel button.
        callback.onPickCancelled();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Joins the alpha back into the colour, so a single int restores both.
        outState.putInt(ARG_COLOR, ColorUtils.withAlpha(color, alpha));
    }

    private void showColor(boolean writeCode) {
        int argb = ColorUtils.withAlpha(color, alpha);
        // Set before the writes below, because setText would otherwise re-enter afterTextChanged
        // and parse the code back.
        updating = true;
        indicator.setBackgroundColor(argb);
        alphaBar.setProgress(alpha);
        if (writeCode) {
            codeField.setText(getString(Resources2.StringRes.color_fmt, argb));
        }
        paramsText.setText(getString(Resources2.StringRes.color_param_fmt,
                Color.alpha(argb), Color.red(argb), Color.green(argb), Color.blue(argb)));
        updating = false;
    }

    /**
     * Hue from left to right; from the top row down the colours go from white to the pure hue,
     * then to black.
     */
    private static Bitmap createPalette() {
        // Row-major: pixel (x, y) is at y*90 + x, with a stride equal to the width.
        int[] pixels = new int[PALETTE_WIDTH * PALETTE_HEIGHT];
        float[] hsv = new float[3];
        // Rows 0-19 fade from white to the pure hue, and rows 20-39 fade from the pure hue to
        // black.
        int half = PALETTE_HEIGHT / 2;
        for (int y = 0; y < PALETTE_HEIGHT; y++) {
            for (int x = 0; x < PALETTE_WIDTH; x++) {
                // Each column steps 4 degrees: x=0 is 0 and x=89 is 356, so the hue never wraps to
                // 360.
                hsv[0] = 360f * x / PALETTE_WIDTH;
                // Saturation is y/20: row 0 is 0 (white) and row 19 is 0.95.
                hsv[1] = y < half ? (float) y / half : 1f;
                // Brightness falls from 1 at row 20 to 0 at row 39, since the divisor is 39 - 20 =
                // 19.
                hsv[2] = y < half ? 1f : 1f - (float) (y - half) / (PALETTE_HEIGHT - 1 - half);
                pixels[y * PALETTE_WIDTH + x] = Color.HSVToColor(hsv);
            }
        }
        return Bitmap.createBitmap(pixels, PALETTE_WIDTH, PALETTE_HEIGHT, Bitmap.Config.ARGB_8888);
    }
}
