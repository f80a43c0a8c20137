/*
 * Wraps the children declared for it in layout XML in a titled section whose body can be collapsed
 * by tapping the title. The constructor inflates a header and an empty body. onFinishInflate then
 * moves the layout's own children into that body, and updateState shows or hides the body and
 * swaps the arrow icon. The collapsed flag is saved to shared preferences under the current
 * connection joined with the title, so each section restores its state separately for each
 * connection.
 */
package com.tordabex.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;
import com.tordabex.AppStyles;
import com.tordabex.MainApp;

public class CollapseContainer extends RelativeLayout{
    private LinearLayout contentLayout;
    private View expandIcon;
    private boolean collapsed = false;
    private SharedPreferences preferences;
    private String title = "";

    public CollapseContainer(Context context) {
        super(context);
        initViews(context);
    }

    public CollapseContainer(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // The title is read from the first attribute of the CollapseContainer styleable before
        // initViews runs, because initViews writes it into the header and builds the preference
        // key from it. The other two constructors keep the empty title, so their key ends in a
        // bare underscore.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, AppStyles.Styleable.CollapseContainer, 0, 0);
        title = a.getString(0);
        a.recycle();
        initViews(context);
    }

    public CollapseContainer(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.collapse_container, this, true);
        ((TextView) root.findViewById(R.id.title)).setText(title);
        View sectionTitleView = root.findViewById(R.id.main_section_title);
        contentLayout = (LinearLayout) root.findViewById(R.id.container);
        expandIcon = root.findViewById(R.id.section_main_expand_collapse_icon);

        // In the layout editor preview the app singleton and preferences are skipped, so the
        // section stays expanded and the title gets no click handler; updateState must not run
        // there, because preferences stays null.
        if(!isInEditMode()) {
            preferences = MainApp.getInstance().getSharedPreferences("collapse_conteiner", Context.MODE_PRIVATE);

            // Example: connection "conn" and title "Prices" read key "conn_Prices"; a missing key
            // gives false, which means expanded.
            collapsed = preferences.getBoolean(MainApp.getInstance().getCurrentConnection() + "_" + title, false);
            updateState();

            sectionTitleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    collapsed = !collapsed;
                    updateState();
                }
            });
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        //move other subviews to content container
        for (int i = 0; ; i++) {
            View subview = getChildAt(1);
            if (subview == null) break;
            removeView(subview);
            contentLayout.addView(subview);
        }
    }

    private void updateState(){
        if(collapsed) {
            expandIcon.setBackgroundResource(R.drawable.ic_expand_grey600);
            contentLayout.setVisibility(GONE);
        } else {
            contentLayout.setVisibility(VISIBLE);
            expandIcon.setBackgroundResource(R.drawable.ic_collapse_grey600);
        }
        // Every state change, including the initial load, writes the flag back, so the next
        // instance with the same connection and title starts the same way.
        preferences.edit().putBoolean(MainApp.getInstance().getCurrentConnection() + "_" + title, collapsed).apply();
    }
}
