/*
 * Builds a ViewPager of OnboardingPageFragment children from the static PAGES table and acts as
 * each child's OnPageActionListener. A child reports its page, and onPageAction carries out that
 * page's action: next page, open sign-in, or remove this fragment. The listener is attached both
 * to freshly made pages and to pages the child fragment manager restores.
 */
package com.cyrelor.reader;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.idw.transformers.reader.R;

/**
 * The onboarding after the intro: its pages in a ViewPager. A page's button moves to the next
 * page, opens the sign-in screen, or (on the last page) closes the onboarding over the main screen.
 */
public class OnboardingFragment extends Fragment implements OnboardingPageFragment.OnPageActionListener {

    /**
     * Stored in each OnboardingPage and switched on in onPageAction; any value other than 0 or 1
     * closes the onboarding.
     */
    public static final int ACTION_NEXT = 0;
    public static final int ACTION_SIGN_IN = 1;
    public static final int ACTION_START = 2;

    /**
     * The array order is the page order, and getCount is its length.
     */
    private static final OnboardingPage[] PAGES = {
            new OnboardingPage(R.string.onboarding_welcome_title, R.string.onboarding_welcome_text, R.string.onboarding_next, ACTION_NEXT),
            new OnboardingPage(R.string.onboarding_sign_in_title, R.string.onboarding_sign_in_text, R.string.onboarding_sign_in, ACTION_SIGN_IN),
            new OnboardingPage(R.string.onboarding_start_title, R.string.onboarding_start_text, R.string.onboarding_start, ACTION_START),
    };

    private ViewPager pager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding, container, false);
        pager = view.findViewById(R.id.pager);
        // With this behaviour, off-screen pages are started but only the current page is resumed.
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                // Called only when the child fragment manager has no fragment yet for this
                // position.
                OnboardingPageFragment page = OnboardingPageFragment.newInstance(PAGES[position]);
                page.setListener(OnboardingFragment.this);
                return page;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // A page restored after a rotation was not made by getItem: it gets its listener here.
                OnboardingPageFragment page = (OnboardingPageFragment) super.instantiateItem(container, position);
                page.setListener(OnboardingFragment.this);
                return page;
            }

            @Override
            public int getCount() {
                return PAGES.length;
            }
        });
        return view;
    }

    @Override
    public void onPageAction(OnboardingPageFragment fragment, OnboardingPage page) {
        switch (page.action) {
            case ACTION_NEXT:
                // ViewPager clamps the index, so Next on the last page leaves the pager where it
                // is.
                pager.setCurrentItem(pager.getCurrentItem() + 1);
                break;
            case ACTION_SIGN_IN:
                // Sign-in opens on top and the onboarding stays, so returning lands on the same
                // page.
                startActivity(new Intent(getActivity(), AccountActivity.class));
                break;
            // Removed through the parent manager, the same one DrawerActivity.onDismiss used to
            // add this fragment; the change is not on the back stack.
            default:
                // the main screen is beneath
                getParentFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    /** One page: its texts, its button's text (0: no button) and what the button does. */
    public static class OnboardingPage implements Parcelable {
        /**
         * Resource ids written by writeToParcel and read by CREATOR in the same order, so both
         * must change together.
         */
        public final int titleResId;
        public final int descriptionResId;
        public final int buttonTextResId;
        public final int action;

        public OnboardingPage(int titleResId, int descriptionResId, int buttonTextResId, int action) {
            this.titleResId = titleResId;
            this.descriptionResId = descriptionResId;
            this.buttonTextResId = buttonTextResId;
            this.action = action;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(titleResId);
            out.writeInt(descriptionResId);
            out.writeInt(buttonTextResId);
            out.writeInt(action);
        }

        public static final Creator<OnboardingPage> CREATOR = new Creator<OnboardingPage>() {
            @Override
            public OnboardingPage createFromParcel(Parcel in) {
                // Java evaluates arguments left to right, so the four reads match the write order.
                return new OnboardingPage(in.readInt(), in.readInt(), in.readInt(), in.readInt());
            }

            @Override
            public OnboardingPage[] newArray(int size) {
                return new OnboardingPage[size];
            }
        };
    }
}
