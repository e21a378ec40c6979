/*
 * Stand-in for the onboarding library com.ramotion.paperonboarding. It is served only as an AndroidX
 * build, whose fragment cannot go into the support FragmentTransaction that the station map uses.
 * The map shows its tutorial with it: pages of title, text, colour and icon, one at a time, swiped
 * on and back, and two listeners for leaving past either end.
 * The fragment builds its page view in code (a library has no layouts here): the current page's
 * icon, title and text on its colour. A horizontal swipe (finger moved at least 48dp, more across
 * than up or down) to the left shows the next page, to the right the previous one; on past the
 * last page calls the right-out listener, back past the first the left-out one.
 */
package com.ramotion.paperonboarding;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ramotion.paperonboarding.listeners.PaperOnboardingOnLeftOutListener;
import com.ramotion.paperonboarding.listeners.PaperOnboardingOnRightOutListener;

import java.util.ArrayList;

public class PaperOnboardingFragment extends Fragment {

    private static final String ELEMENTS_PARAM = "elements";
    private static final float SWIPE_DP = 48f;

    private ArrayList<PaperOnboardingPage> pages;
    private int current;
    private PaperOnboardingOnRightOutListener onRightOutListener;
    private PaperOnboardingOnLeftOutListener onLeftOutListener;

    private LinearLayout pageView;
    private ImageView icon;
    private TextView title;
    private TextView text;
    private float downX;
    private float downY;

    public static PaperOnboardingFragment newInstance(ArrayList<PaperOnboardingPage> pages) {
        PaperOnboardingFragment fragment = new PaperOnboardingFragment();
        Bundle args = new Bundle();
        args.putSerializable(ELEMENTS_PARAM, pages);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnRightOutListener(PaperOnboardingOnRightOutListener listener) {
        onRightOutListener = listener;
    }

    public void setOnLeftOutListener(PaperOnboardingOnLeftOutListener listener) {
        onLeftOutListener = listener;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pages = (ArrayList<PaperOnboardingPage>) getArguments().getSerializable(ELEMENTS_PARAM);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageView = new LinearLayout(getContext());
        pageView.setOrientation(LinearLayout.VERTICAL);
        pageView.setGravity(Gravity.CENTER);
        pageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        icon = new ImageView(getContext());
        pageView.addView(icon);
        title = new TextView(getContext());
        title.setGravity(Gravity.CENTER);
        title.setTextSize(22);
        pageView.addView(title);
        text = new TextView(getContext());
        text.setGravity(Gravity.CENTER);
        pageView.addView(text);

        final float swipe = SWIPE_DP * getResources().getDisplayMetrics().density;
        pageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    downX = event.getX();
                    downY = event.getY();
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    float dx = event.getX() - downX;
                    float dy = event.getY() - downY;
                    if (Math.abs(dx) >= swipe && Math.abs(dx) > Math.abs(dy)) {
                        if (dx < 0) {
                            next();
                        } else {
                            previous();
                        }
                    }
                }
                return true;
            }
        });

        showPage();
        return pageView;
    }

    private void next() {
        if (current == pages.size() - 1) {
            if (onRightOutListener != null) {
                onRightOutListener.onRightOut();
            }
        } else {
            current++;
            showPage();
        }
    }

    private void previous() {
        if (current == 0) {
            if (onLeftOutListener != null) {
                onLeftOutListener.onLeftOut();
            }
        } else {
            current--;
            showPage();
        }
    }

    private void showPage() {
        PaperOnboardingPage page = pages.get(current);
        pageView.setBackgroundColor(page.getBgColor());
        icon.setImageResource(page.getContentIconRes());
        title.setText(page.getTitleText());
        text.setText(page.getDescriptionText());
    }
}
