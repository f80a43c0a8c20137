/*
 * Shows connection test results in a dialog, one row for each ContentValues in the public results
 * list, which must be assigned before the dialog is created. Each row shows a title, an optional
 * HTML description, and a verdict whose wording depends on the row's type and whose color depends
 * on its success flag. Rows of type 11 open this app's system settings page when tapped. Unless
 * hideInstructions is set, a button opens MainApp.helpUrl through an ACTION_VIEW intent.
 */
package com.tordabex.connection;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.MainApp;
import com.google.android.gms.analytics.HitBuilders;

import java.util.List;

public class TestConnectionDialog  extends DialogFragment {

    private Context context;
    /**
     * Each row needs "title", "success" and "type", and may carry "description" and "auto_link". A
     * null list shows as empty because getCount returns zero.
     */
    public List<ContentValues> results;
    public boolean testPending = false;
    /**
     * When true, the installation-instructions button is left out of the dialog.
     */
    public boolean hideInstructions = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.context = getContext();
    }


    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {

        View rootView = View.inflate(context, R.layout.test_connection_result, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setView(rootView)
                .setTitle(context.getString(R.string.test_dialog_title));

        ListView lvResult = (ListView) rootView.findViewById(R.id.lvResult);

        TestResultAdapter adapter = new TestResultAdapter(context, R.layout.test_connection_result_item, results);

        lvResult.setAdapter(adapter);


        if(!hideInstructions) {
            builder.setNegativeButton(R.string.view_installation_instructions_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    try {
                        // Any exception from analytics is swallowed, so it does not stop the help
                        // link from opening.
                        MainApp.getInstance().getTracker().send(new HitBuilders.EventBuilder()
                                .setCategory("Tap button")
                                .setAction("Installation instructions")
                                .build());
                    }
                    catch(Exception ex){
                        // SKIP: tracker not initialized
                    }

                    Uri weblink = Uri.parse(MainApp.helpUrl);

                    Intent callIntent = new Intent(Intent.ACTION_VIEW, weblink);
                    context.startActivity(callIntent);

                }
            });

            if (!testPending) {
            }
        }

        AlertDialog dialog = builder.create();

        dialog.show();

        return dialog;
    }


    public class TestResultAdapter extends ArrayAdapter {

        private Context context;
        private int layoutRes;
        private List<ContentValues> items;

        @Override
        public Object getItem(int position) {

            return getValues(position);
        }

        TestResultAdapter(Context context, int layoutRes, List<ContentValues> data) {

            super(context, layoutRes, data);

            this.context = context;
            this.layoutRes = layoutRes;

            items = data;
        }

        @Override
        public int getCount() {

            if(items == null) {
                return 0;
            }
            else {
                return items.size();
            }
        }

        public ContentValues getValues(int id) {

            return items.get(id);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public @NonNull
        View getView(final int position, View convertView, @NonNull ViewGroup parent) {

            TestResultViewHolder holder = null;

            // A new row caches its three TextViews in a holder stored as the view's tag, and a
            // recycled row reads them back from the tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(layoutRes, null);

                holder = new TestResultViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.result_title);
                holder.valueView = (TextView) convertView.findViewById(R.id.result_value);
                holder.descriptionView = (TextView) convertView.findViewById(R.id.result_description);

                convertView.setTag(holder);

            }
            else {
                holder = (TestResultViewHolder) convertView.getTag();
            }

            ContentValues values = getValues(position);

            holder.titleView.setText(values.getAsString("title"));

            if(values.containsKey("description")) {

                // With auto_link, links written as HTML anchors are kept, and plain web, email,
                // phone and map text is linked as well. Linkify.addLinks removes existing
                // URLSpans, so the anchors' ranges are saved first and the same spans are put back
                // afterwards.
                if(values.containsKey("auto_link")) {
                    Spannable spannable = new SpannableString(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                    ? Html.fromHtml(values.getAsString("description"), Html.FROM_HTML_MODE_LEGACY)
                                    : Html.fromHtml(values.getAsString("description")));

                    URLSpan[] anchors = spannable.getSpans(0, spannable.length(), URLSpan.class);
                    int[] starts = new int[anchors.length];
                    int[] ends = new int[anchors.length];
                    for (int i = 0; i < anchors.length; i++) {
                        starts[i] = spannable.getSpanStart(anchors[i]);
                        ends[i] = spannable.getSpanEnd(anchors[i]);
                    }

                    Linkify.addLinks(spannable, Linkify.ALL);
                    for (int i = 0; i < anchors.length; i++) {
                        spannable.setSpan(anchors[i], starts[i], ends[i], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    holder.descriptionView.setText(spannable);
                    // LinkMovementMethod lets taps inside the TextView reach the spans. Without it
                    // the links would not respond.
                    holder.descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
                    holder.descriptionView.setLinksClickable(true);
                }
                else {
                    // Here the HTML is only rendered; no movement method is set in this branch.
                    holder.descriptionView
                            .setText(Html.fromHtml(values.getAsString("description")));
                }
                holder.descriptionView.setVisibility(View.VISIBLE);
            }
            else {
                holder.descriptionView.setVisibility(View.GONE);
            }

            // getAsBoolean and getAsInteger return boxed values. A row without "success" or "type"
            // fails on unboxing here or at the switch.
            boolean isPositive = values.getAsBoolean("success");

            // Clears any listener left on a recycled view, so a row that is not type 11 does not
            // open settings.
            convertView.setOnClickListener(null);

            // type 11: app permission check, type 22: server check
            switch (values.getAsInteger("type")) {
                case 11: {
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // The settings page is the details screen for the application package
                            // named in this URI.
                            Uri uri = Uri.parse("package:com.VirtueMart.MobileAssistant");
                            intent.setData(uri);
                            startActivity(intent);

                        }
                    });

                    holder.valueView.setText(isPositive
                            ? R.string.str_allowed
                            : R.string.str_not_allowed);
                    break;
                }
                case 22:
                    holder.valueView.setText(isPositive
                            ? R.string.str_succes
                            : R.string.str_fail);
                    break;
                default:
                    holder.valueView.setText(isPositive
                            ? R.string.str_yes
                            : R.string.str_no);
            }

            // The verdict color follows the success flag alone, whatever the type: true gives
            // R.color.succes and false gives R.color.fail.
            int color = ContextCompat.getColor(context, isPositive ? R.color.succes : R.color.fail);
            holder.valueView.setTextColor(color);

            return convertView;
        }


        @Override
        public boolean isEnabled(int position) {

            ContentValues values = getValues(position);

            // Only type 11 rows are enabled, so the list shows press feedback and takes taps just
            // for them. Other rows are display-only.
            return values.getAsInteger("type") == 11;
        }

        private class TestResultViewHolder {

            private TextView titleView;
            private TextView valueView;
            private TextView descriptionView;
        }
    }

}
