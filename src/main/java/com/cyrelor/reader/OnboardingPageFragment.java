/*
 * Shows one onboarding page. newInstance stores an OnboardingPage in the arguments, and
 * onCreateView inflates the layout and caches the title, description, button and spinner views.
 * onActivityCreated then reads the page back, taking saved state before arguments, and fills those
 * views. A button click hands the fragment and its page to the listener given to setListener. The
 * two visibility setters let callers show or hide the button and spinner.
 */
package com.cyrelor.reader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.idw.transformers.reader.R;

/**
 * A single page of an Onboarding
 */
public class OnboardingPageFragment extends Fragment {

    /**
     * These are cached in onCreateView and stay null until it runs, which is why both visibility
     * setters check for null.
     */
    private TextView titleView;
    private TextView descriptionView;
    private Button pageButton;
    private ProgressBar spinner;

    /**
     * This page is restored in onActivityCreated, written back in onSaveInstanceState and passed
     * to the listener on each click.
     */
    private OnboardingFragment.OnboardingPage page;
    private OnPageActionListener listener;

    public interface OnPageActionListener {
        void onPageAction(OnboardingPageFragment fragment, OnboardingFragment.OnboardingPage page);
    }

    /**
     * Set the Button view visibility
     */
    public void setButtonVisible(boolean show) {
        // Before onCreateView has run the call is dropped, not remembered, so a later
        // onActivityCreated sets visibility from the page alone.
        if (pageButton != null) {
            pageButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Set the ProgressBar view visibility
     */
    public void setSpinnerVisible(boolean show) {
        if (spinner != null) {
            spinner.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Create a OnboardingPageFragment
     */
    public static OnboardingPageFragment newInstance(OnboardingFragment.OnboardingPage page) {

        Bundle args = new Bundle();
        // Stored under "page", the same key onActivityCreated(Bundle) reads back.
        args.putParcelable("page", page);

        OnboardingPageFragment fragment = new OnboardingPageFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // Saved state wins over the arguments, so a recreated fragment shows the page it last
        // saved. Both bundles hold the page under the same "page" key.
        if (savedInstanceState != null) {
            page = savedInstanceState.getParcelable("page");
        } else if (args != null) {
            page = args.getParcelable("page");
        }

        // If neither bundle yields a page, the views keep their layout defaults and button clicks
        // do nothing.
        if (page != null) {
            titleView.setText(getString(page.titleResId));
            descriptionView.setText(getString(page.descriptionResId));

            // A zero resource id means the page has no button. GONE also frees the button's layout
            // space.
            if (page.buttonTextResId != 0) {
                pageButton.setText(getString(page.buttonTextResId));
                setButtonVisible(true);
            } else {
                setButtonVisible(false);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("page", page);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_onboarding_page, container, false);

        titleView = rootView.findViewById(R.id.title);
        descriptionView = rootView.findViewById(R.id.description);

        pageButton = rootView.findViewById(R.id.page_button);
        pageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both must be present: without a listener there is no receiver, and without a
                // page nothing has been loaded yet.
                if (listener != null && page != null) {
                    listener.onPageAction(OnboardingPageFragment.this, page);
                }
            }
        });

        spinner = rootView.findViewById(R.id.spinner);

        return rootView;
    }

    /**
     * Set the action listener
     */
    public void setListener(OnPageActionListener l) {
        // The click handler reads this field on every click, so a new or null listener takes
        // effect on the next click. It is not part of the saved state, so a recreated fragment
        // needs it set again.
        listener = l;
    }
}
