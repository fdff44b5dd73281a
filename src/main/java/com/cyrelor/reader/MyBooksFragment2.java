/*
 * Hosts the My Books screen: a ViewPager with tabs for on-device works, cloud purchases and, when
 * the app config enables it, subscriptions. The pager adapter creates each child fragment, keeps
 * the latest instance in a public field and links it back to this fragment. This fragment uses
 * those fields to close sort panels while swiping and to refresh the cloud tab when it is selected
 * or connectivity is lost. It also sets the edit and sort menu items from the selected tab's item
 * count. The connectivity receiver is registered only between onStart and onStop.
 */
package com.cyrelor.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.idw.transformers.reader.R;
import com.cyrelor.base.core.util.Analytics;

public class MyBooksFragment2 extends DrawerFragment {

    /**
     * Static, so one filter serves all instances. The static block adds the connectivity action
     * once when the class loads.
     */
    private final static IntentFilter connectivityFilter = new IntentFilter();

    static {
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    private ViewPager viewPager;
    private MyBooksPagerAdapter pagerAdapter;
    private int currentTab = 0;

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    // Only a broadcast reporting no connectivity triggers a reload. Both tabs
                    // reload only when both fragments exist, and a restored connection does
                    // nothing here.
                    if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                        if (pagerAdapter != null && pagerAdapter.inCloudFragment != null && pagerAdapter.onDeviceFragment != null) {
                            pagerAdapter.inCloudFragment.refreshContent();
                            pagerAdapter.onDeviceFragment.reloadWorks();
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop(). The two calls must stay paired, because Android
        // throws when unregistering a receiver that is not registered.
        getActivity().registerReceiver(connectivityReceiver, connectivityFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(connectivityReceiver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        configureToolbar(new ToolbarConfig(R.menu.my_books, -1,getString(R.string.my_books_title), true));
    }

    /**
     * Makes no changes until the adapter, the shared menu in EditModeHolder, the edit item, and
     * the on-device fragment with its adapter all exist. currentTab selects whose count decides
     * visibility. Tab 0 uses the on-device adapter, tab 1 uses the cloud list adapter with edit
     * always hidden, and tab 2 uses the subscriptions adapter.
     */
    public void refreshMenuItems() {
        if (pagerAdapter == null) {
            return;
        }
        Menu menu = EditModeHolder.menu;
        if (menu == null) {
            return;
        }
        MenuItem editMenuItem = EditModeHolder.menu.findItem(R.id.action_edit);
        MenuItem sortMenuItem = EditModeHolder.menu.findItem(R.id.action_sort);
        if (editMenuItem == null) {
            return;
        }
        MyBooksFragment myBooksFragment = pagerAdapter.onDeviceFragment;
        if (myBooksFragment == null) {
            return;
        }
        if (myBooksFragment.adapter == null) {
            return;
        }
        editMenuItem.setTitle(R.string.action_edit);
        boolean menuVisible;
        // tabs: 0 = on device, 1 = in cloud, 2 = subscriptions
        switch (currentTab) {
            case 0:
                menuVisible = pagerAdapter.onDeviceFragment.adapter.getCount() > 0;
                editMenuItem.setEnabled(menuVisible);
                editMenuItem.setVisible(menuVisible);
                // With a count of zero the items are hidden and the child's toolbar is toggled off
                // as well.
                if (!menuVisible) {
                    pagerAdapter.onDeviceFragment.toggleToolbar(false);
                }
                sortMenuItem.setEnabled(menuVisible);
                sortMenuItem.setVisible(menuVisible);
                break;
            case 1:
                editMenuItem.setVisible(false);
                editMenuItem.setEnabled(false);
                // This also runs from InCloudBooksFragment.onLoadFinished, so the sort item
                // follows each new cloud load.
                menuVisible = pagerAdapter.inCloudFragment.getListAdapter().getCount() > 0;
                sortMenuItem.setEnabled(menuVisible);
                sortMenuItem.setVisible(menuVisible);
                break;
            case 2:
                menuVisible = pagerAdapter.subscriptionsFragment.adapter.getCount() > 0;
                editMenuItem.setEnabled(menuVisible);
                editMenuItem.setVisible(menuVisible);
                if (!menuVisible) {
                    pagerAdapter.subscriptionsFragment.toggleToolbar(false);
                }
                sortMenuItem.setEnabled(menuVisible);
                sortMenuItem.setVisible(menuVisible);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.fragment_my_books, container, false);
        viewPager = fragmentView.findViewById(R.id.viewPager);

        androidx.fragment.app.FragmentManager fragmentManager = getChildFragmentManager();
        // A FragmentPagerAdapter calls getItem only for pages its FragmentManager does not already
        // hold. After recreation a restored page therefore leaves its field null, and the null
        // checks in this class skip it.
        pagerAdapter = new MyBooksPagerAdapter(fragmentManager, this);
        viewPager.setAdapter(pagerAdapter);

        PagerSlidingTabStrip tabs = fragmentView.findViewById(R.id.tabs);
        tabs.setViewPager(viewPager);
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // onPageScrolled fires throughout a swipe, so open sort panels on either list tab
                // close as soon as the page starts moving.
                if (pagerAdapter != null) {
                    if (pagerAdapter.inCloudFragment != null) {
                        pagerAdapter.inCloudFragment.setSortPanelVisible(false);
                    }
                    if (pagerAdapter.onDeviceFragment != null) {
                        pagerAdapter.onDeviceFragment.toggleSortOptions(false);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        com.cyrelor.base.core.util.Analytics.getInstance().trackOnDeviceTab();
                        com.cyrelor.base.core.util.Analytics.getInstance().trackMyBooksView();
                        break;
                    case 1:
                        // Selecting the cloud tab reloads it every time, in addition to the reload
                        // in its onResume.
                        if (pagerAdapter != null && pagerAdapter.inCloudFragment != null) {
                            pagerAdapter.inCloudFragment.refreshContent();
                            Analytics.getInstance().trackInCloudTab();
                        }
                        break;
                    case 2:
                        Analytics.getInstance().trackMyBooksView();
                        break;
                }
                // refreshMenuItems switches on currentTab, so the menu follows the newly selected
                // page.
                currentTab = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Page 0 is the page shown first, so its tab is tracked here at creation.
        Analytics.getInstance().trackOnDeviceTab();

        return fragmentView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Refreshing before the super call sets the item states each time the menu is prepared.
        refreshMenuItems();
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // "extra_start_tab" picks the opening page, defaulting to 0. Without arguments, the
            // pager stays on the first page.
            int startTab = arguments.getInt("extra_start_tab", 0);
            viewPager.setCurrentItem(startTab);
        }
    }

    /**
     * Each call to getItem() creates a fresh fragment and overwrites the matching public field. The
     * fields therefore hold the latest instance, or null until that page is first created.
     */
    class MyBooksPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        public OwnedWorksFragment onDeviceFragment;
        public InCloudBooksFragment inCloudFragment;
        public SubscriptionWorksFragment subscriptionsFragment;

        MyBooksPagerAdapter(androidx.fragment.app.FragmentManager fm, MyBooksFragment2 hostFragment) {
            super(fm);
            this.hostFragment = hostFragment;
        }

        private MyBooksFragment2 hostFragment;

        @Override
        public int getCount() {
            // Page count comes from app config: 3 with subscriptions enabled and 2 otherwise, so
            // position 2 is only created when subscriptions are enabled.
            return com.cyrelor.base.Application.config.isSubscriptionsEnabled() ? 3 : 2;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    onDeviceFragment = new OwnedWorksFragment();
                    onDeviceFragment.setListener(hostFragment);
                    return onDeviceFragment;
                case 1:
                    inCloudFragment = new InCloudBooksFragment();
                    inCloudFragment.setParentFragment(hostFragment);
                    return inCloudFragment;
                case 2:
                    subscriptionsFragment = new SubscriptionWorksFragment();
                    subscriptionsFragment.setListener(hostFragment);
                    return subscriptionsFragment;
            }
            // Positions outside 0 to 2 return null, and getCount keeps the pager from asking for
            // them.
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return MyBooksFragment2.this.getString(R.string.on_device_label);
                case 1:
                    return MyBooksFragment2.this.getString(R.string.in_cloud_label);
                case 2:
                    return MyBooksFragment2.this.getString(R.string.subscriptions_label);
            }
            return null;
        }
    }
}
