/*
 * Builds and runs the series screen: showSeries clears earlier content, then inflates a header, a
 * description, a section header with list/grid and sort/filter buttons, and a RecyclerView whose
 * list and grid adapters share one working episode list. The caller's episode list keeps its
 * original order; applyFilter rebuilds the working list from it and applySort reorders that list
 * in place, so a sort has to follow a filter, and both push the result to the adapters. Two bottom
 * sheets hold the sort and filter radio groups; opening one collapses the other and fades in a
 * touch mask, which a sheet callback fades out once a sheet collapses or hides. A cover image
 * loads on a Timer after a delay, and reset or pause cancels it. Choices made in the sheets go
 * back to the fragment through SortFilterListener, and showSeries restores the codes it is given.
 */
package com.cyrelor.reader.views;

import androidx.core.view.ViewCompat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.idw.transformers.reader.R;
import com.cyrelor.base.Application;
import com.cyrelor.base.EpisodeItem;
import com.cyrelor.base.billing.model.Purchase;
import com.cyrelor.base.content.ReleaseInfo;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.CollectionUtils;
import com.cyrelor.base.core.util.ImageUrlBuilder;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.reader.SeriesFragment;
import com.cyrelor.reader.adapters.SeriesGridAdapter;
import com.cyrelor.reader.adapters.SeriesListAdapter;
import com.cyrelor.reader.cover.task.CoverLoadTask;
import com.cyrelor.reader.EditModeListener;
import com.cyrelor.reader.SortOptionListener;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;

/**
 * Shows a series with its episodes and the sort and filter bottom sheets.
 */
public class SeriesFragmentView extends CoordinatorLayout implements SeriesEpisodeSectionHeaderView.SortFilterCallbacks,
        EditModeListener, SortOptionListener {

    /**
     * Receives the numeric codes picked in the sheets; showSeries stores the fragment as this
     * listener. Sort codes are 0 A to Z, 1 Z to A, 2 newest release first, 3 oldest release first
     * and 4 editors' order. Filter codes are 0 all, 1 owned and 2 on device.
     */
    public interface SortFilterListener {
        void setSortType(int sortType);
        void setFilterType(int filterType);
    }

    /**
     * setViewState shows only the view for the given state and hides the other two.
     */
    public enum ViewState {
        LOADING,
        CONTENT,
        ERROR
    }

    public static final String TAG = SeriesFragmentView.class.getSimpleName();

    private View loadingView;
    private View errorView;
    private LinearLayout contentLayout;
    private SeriesHeaderView headerView;
    private SeriesDescriptionView descriptionView;
    private SeriesEpisodeSectionHeaderView sectionHeaderView;
    private SeriesRecyclerView recyclerView;
    private SeriesListAdapter listAdapter;
    private SeriesGridAdapter gridAdapter;
    private ImageView coverImage;
    /**
     * The caller's list as passed to showSeries, kept by reference in its original order;
     * applyFilter and sort code 4 rebuild from it.
     */
    private LinkedList<EpisodeItem> episodes;
    private SortFilterListener listener;
    private BottomSheetBehavior sortSheetBehavior;
    private RadioGroup sortRadioGroup;
    private BottomSheetBehavior filterSheetBehavior;
    private RadioGroup filterRadioGroup;
    private View clickMask;
    private NestedScrollView filterSheetView;
    private NestedScrollView sortSheetView;
    /**
     * Working list given to both adapters when they are built and again after every filter or
     * sort; it is cleared and refilled in place, never reassigned.
     */
    private LinkedList<EpisodeItem> filteredEpisodes  = new LinkedList<>();
    /**
     * Last filter code passed to applyFilter, reused by sort code 4 so that going back to the
     * original order keeps the current filter.
     */
    private int filterMode;
    /**
     * Cached in showSeries from contentLayout; until then onMeasure leaves the content width
     * alone.
     */
    private FrameLayout.LayoutParams contentLayoutParams;
    /**
     * Read once when the view is constructed; the null checks below guard each use.
     */
    private final Resources resources = getResources();

    /**
     * Holds the delayed cover load; a cancelled Timer can't schedule again, so scheduleCoverLoad
     * makes a new one each time.
     */
    private Timer coverTimer;
    /**
     * Shared by both sheets: the mask fades out when either sheet settles collapsed or hidden,
     * while showing it is left to showFilterSheet and showSortSheet.
     */
    private BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onSlide(View view, float slideOffset) {
            // sliding is not tracked
        }

        @Override
        public void onStateChanged(View view, int newState) {
            if(newState == BottomSheetBehavior.STATE_COLLAPSED ||
                    newState == BottomSheetBehavior.STATE_HIDDEN) {
                hideClickMask();

            }
        }
    };

    public SeriesFragmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Looked up here as well, so that a first load that fails can show the error view.
        loadingView = findViewById(R.id.loading);
        errorView = findViewById(R.id.series_error_view);
    }

    /**
     * Fades the mask from opaque to transparent over 250 ms and sets it GONE only at the end, so
     * it keeps catching touches while it fades.
     */
    private void hideClickMask() {
        ObjectAnimator maskAnim = ObjectAnimator.ofFloat(clickMask, "alpha", 1f, 0f);
        maskAnim.setDuration(250);
        maskAnim.addListener(new AnimatorListenerAdapter(){
            @Override
            public void onAnimationEnd(Animator animation) {
                clickMask.setVisibility(View.GONE);
            }
        });
        maskAnim.start();
    }

    /**
     * The mask is made VISIBLE as the 250 ms fade-in starts, so it blocks touches from the start
     * of the animation.
     */
    private void showClickMask(){
        ObjectAnimator maskAnim = ObjectAnimator.ofFloat(clickMask, "alpha", 0f, 1f);
        maskAnim.setDuration(250);
        maskAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                clickMask.setVisibility(View.VISIBLE);
            }
        });
        maskAnim.start();
    }

    /**
     * The switch runs in a Runnable posted to a Handler on the calling thread's looper, so it
     * happens after the caller's current work on that thread has finished rather than inside it.
     */
    private void setViewMode(final int viewMode) {
        final Context context = getContext();
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // The first visible position is read from the old layout manager before it is
                // replaced and is scrolled back to afterward; on the first call there is no
                // manager yet, so the position stays 0. The cast holds in both modes because
                // GridLayoutManager extends LinearLayoutManager.
                int itemIndex = 0;
                if (recyclerView.getLayoutManager() != null) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
                    itemIndex = layoutManager.findFirstVisibleItemPosition();
                }

                // Mode 0 is a list and 1 is a three-column grid; any other value leaves the
                // current manager and adapter in place.
                switch (viewMode) {
                    // list
                    case 0: {
                        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                        recyclerView.setLayoutManager(layoutManager);
                        recyclerView.setAdapter(listAdapter);
                        recyclerView.scrollToPosition(itemIndex);
                    } break;

                    // grid
                    case 1: {
                        GridLayoutManager layoutManager = new GridLayoutManager(context, 3);
                        recyclerView.setLayoutManager(layoutManager);
                        recyclerView.setAdapter(gridAdapter);
                        recyclerView.scrollToPosition(itemIndex);
                    } break;
                }
            }
        });
    }

    /**
     * Removes every child of the content layout and drops the three bound views after resetting
     * them; recyclerView stays referenced until reset detaches its adapter.
     */
    public void clearContent() {
        if (contentLayout != null) {
            contentLayout.removeAllViews();
        }

        if (headerView != null) {
            headerView.reset();
            headerView = null;
        }

        if (descriptionView != null) {
            descriptionView.reset();
            descriptionView = null;
        }

        if (sectionHeaderView != null) {
            sectionHeaderView.reset();
            sectionHeaderView = null;
        }
    }

    /**
     * Drops a pending cover load, clears the content and detaches the adapter from the episode
     * list.
     */
    public void reset() {
        // Cancelling first stops a pending cover load for the previous series from running.
        pause();
        clearContent();
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }

        if (headerView != null) {
            headerView.reset();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);

        // Works only after showSeries has cached the layout params. In landscape the content is
        // centered with width max(480, 0.8 × width): at 1920 px it is 1536 wide at x = 192, and at
        // 500 px it is 480 wide at x = 10. In portrait MIN_WIDTH equals the full width, so the
        // content fills it at x = 0.
        if (contentLayoutParams != null && resources != null) {
            int orientation = resources.getConfiguration().orientation;

            // in landscape, use 480 for our minimum width
            final float MIN_WIDTH = orientation == Configuration.ORIENTATION_LANDSCAPE ? 480f : measuredWidth;
            // the content is never narrower than 80% of the width
            final float MIN_WIDTH_FRACTION = 0.8f;

            int newWidth = (int) Math.max(MIN_WIDTH, measuredWidth * MIN_WIDTH_FRACTION);
            int left = (measuredWidth - newWidth) / 2;
            contentLayoutParams.width = newWidth;
            // Set before super.onMeasure, so this same pass measures the content at the new width.
            contentLayout.setLayoutParams(contentLayoutParams);
            contentLayout.setX(left);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * All three are hidden first; setViewVisible skips null views and views already in the target
     * state, so a view absent from the layout is ignored.
     */
    public void setViewState(ViewState viewState) {
        setViewVisible(loadingView, false);
        setViewVisible(errorView, false);
        setViewVisible(contentLayout, false);

        switch (viewState) {
            case ERROR:
                setViewVisible(errorView, true);
                break;

            case LOADING:
                setViewVisible(loadingView, true);
                break;

            case CONTENT:
                setViewVisible(contentLayout, true);
                break;
        }
    }

    /**
     * Refills filteredEpisodes from episodes in their original order, so any sort is lost and has
     * to be applied again afterward. Code 1 keeps items whose purchase is owned, 2 keeps items
     * whose release type is on device, and 0 or any unknown code keeps everything. It needs
     * showSeries to have set episodes and both adapters first.
     */
    public void applyFilter(int filterType){
        filteredEpisodes.clear();
        filterMode = filterType;
        switch (filterType){
            case 0:
                filteredEpisodes.addAll(episodes);
                break;
            case 1:
                //show only items which user paid to buy
                for (EpisodeItem episodeItem : CollectionUtils.copy(episodes)) {
                    Purchase purchase = episodeItem.getPurchase();
                    if (purchase != null && purchase.isOwned()) {
                        filteredEpisodes.add(episodeItem);
                    }
                }
                break;
            case 2:
                //show only items which user downloaded
                for (EpisodeItem episodeItem : CollectionUtils.copy(episodes)) {
                    if(episodeItem.releaseType == ReleaseInfo.ReleaseType.ON_DEVICE){
                        filteredEpisodes.add(episodeItem);
                    }
                }
                break;
            default:
                Log.d(TAG, "Unknown filter type");
                filteredEpisodes.addAll(episodes);
                break;
        }

        // Both adapters get the same list, so the mode not on screen is already current when the
        // user switches.
        gridAdapter.setItems(filteredEpisodes);
        listAdapter.setItems(filteredEpisodes);
    }

    @Override
    public void showFilterSheet() {
        // collapse the sort bottom sheet, then expand the filter bottom sheet
        sortSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        filterSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        // Announces the opened sheet to accessibility services as focused.
        filterSheetView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        // The mask goes up on every open; it comes down only through sheetCallback.
        showClickMask();
    }

    @Override
    public void showSortSheet() {
        // collapse the filter bottom sheet, then expand the sort bottom sheet
        filterSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        sortSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        sortSheetView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        showClickMask();
    }

    /**
     * Collapses both sheets and returns true when either one is expanded; returns false when
     * neither is, and also before showSeries has looked the sheets up.
     */
    public boolean hideSheetsIfOpen(){
        if (filterSheetBehavior == null || sortSheetBehavior == null) {
            return false;
        }
        if(filterSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED ||
                sortSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED){
            sortSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            filterSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            return true;
        }

        return false;
    }

    /**
     * True once showSeries has filled the content.
     */
    public boolean hasContent() {
        return contentLayout != null && contentLayout.getChildCount() > 0;
    }

    /**
     * Drops a cover load that has not run yet.
     */
    public void pause() {
        if (coverTimer != null) {
            coverTimer.cancel();
        }
    }

    /**
     * A missing loading view counts as shown, so the screen is treated as still loading before its
     * views are found.
     */
    public boolean isLoadingShown(){
        return loadingView == null || loadingView.getVisibility() == View.VISIBLE;
    }

    /**
     * Fills the screen in a fixed order: the content is reset, the views are built and added, the
     * sheets and mask are wired, and the given filter and sort are restored last, once the
     * adapters and radio groups exist.
     */
    @TargetApi(16)
    public void showSeries(final SeriesFragment fragment, final Series series, LinkedList<EpisodeItem> episodes,
                           int sortType, int filterType) {
        reset();

        final Context context = getContext();
        // A null argument returns after reset, which leaves the content empty and the view state
        // unchanged.
        if (series == null || episodes == null || fragment == null) { return; }

        // find our contentLayout
        if (contentLayout == null) {
            loadingView = findViewById(R.id.loading);
            errorView = findViewById(R.id.series_error_view);
            contentLayout = findViewById(R.id.contentLayout);
            coverImage = findViewById(R.id.cover);
            // Kept for onMeasure, which resizes and centers the content from it.
            contentLayoutParams = (FrameLayout.LayoutParams)contentLayout.getLayoutParams();
        }

        final LayoutInflater inflater = LayoutInflater.from(context);

        // header
        Map<String, String> coverMap = series.cover;
        if (coverMap != null) {
            // Builds a 16:9 cover URL at 640 from the series' cover map; with no map, no load is
            // scheduled and coverImage is left as it was.
            String coverUrl = ImageUrlBuilder.getUrl(coverMap,
                    16f / 9f,
                    640.0);
            scheduleCoverLoad(coverUrl);
        }

        // Each part is inflated with the content layout as parent for its layout params but not
        // attached, so addView fixes the order: header, description, section header, list, empty
        // view.
        headerView = (SeriesHeaderView)inflater.inflate(R.layout.view_series_header, contentLayout, false);
        headerView.bind(series);
        contentLayout.addView(headerView);

        // description
        descriptionView = (SeriesDescriptionView)inflater.inflate(R.layout.view_series_description, contentLayout, false);
        descriptionView.bind(series);
        contentLayout.addView(descriptionView);

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Saved view mode, 0 list or 1 grid; the section header shows this value even when list
        // mode is forced below.
        int viewMode = sharedPreferences.getInt("SeriesViewMode", 0);

        FrameLayout emptyViewLayout = (FrameLayout)inflater.inflate(R.layout.view_empty_recycler_state, contentLayout, false);

        // episodes list view
        recyclerView = (SeriesRecyclerView)inflater.inflate(R.layout.view_work_recycler_view, contentLayout, false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setEmptyView(emptyViewLayout);
        ViewCompat.setNestedScrollingEnabled(recyclerView, false);

        this.listener = fragment;
        this.episodes = episodes;
        // Both adapters are built on the same working list, refilled here from the new episodes
        // before they are created.
        this.filteredEpisodes.clear();
        this.filteredEpisodes.addAll(episodes);
        this.listAdapter = new SeriesListAdapter(context, filteredEpisodes);
        this.gridAdapter = new SeriesGridAdapter(context, filteredEpisodes);

        // header section
        sectionHeaderView = (SeriesEpisodeSectionHeaderView)inflater.inflate(R.layout.view_series_episode_section_header, contentLayout, false);
        sectionHeaderView.setMode(viewMode);
        // Writes the preference and switches the layout only when the chosen mode differs from the
        // saved one, so a repeated tap on the same mode logs nothing; any mode other than 0 is
        // logged as grid.
        sectionHeaderView.setModeListener(new SeriesEpisodeSectionHeaderView.ModeChangeListener() {
            @Override
            public void onModeChanged(int viewMode) {

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                if (sharedPreferences.getInt("SeriesViewMode", 0) != viewMode) {
                    sharedPreferences.edit().putInt("SeriesViewMode", viewMode).apply();

                    setViewMode(viewMode);

                    String modeDescription = viewMode == 0 ? "list" : "grid";
                    Analytics.getInstance().logSeriesViewMode(series.id, modeDescription);
                }
            }
        });
        sectionHeaderView.setSortAndFilterListener(this);
        contentLayout.addView(sectionHeaderView);

        setViewState(ViewState.CONTENT);

        // A forced list mode overrides the saved mode for this screen only; the stored preference
        // keeps its value.
        if(Application.instance.isListModeForced()){
            setViewMode(0);
        } else {
            setViewMode(viewMode);
        }

        // finally add the recyclerView and its empty view
        contentLayout.addView(recyclerView);
        contentLayout.addView(emptyViewLayout);
        // The sheets and the mask are looked up in this view's own layout, not in the inflated
        // content.
        sortSheetView = findViewById(R.id.bottom_sort_sheet);
        sortSheetBehavior = BottomSheetBehavior.from(sortSheetView);
        sortSheetBehavior.addBottomSheetCallback(sheetCallback);
        filterSheetView = findViewById(R.id.bottom_sheet_filter);
        filterSheetBehavior = BottomSheetBehavior.from(filterSheetView);
        filterSheetBehavior.addBottomSheetCallback(sheetCallback);
        clickMask = findViewById(R.id.click_mask);
        // The listener returns true for every action, so while the mask is visible no touch
        // reaches the views beneath it; only down and move actions collapse the sheets.
        clickMask.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        // a touch on the mask collapses any expanded sheet
                        if (filterSheetBehavior != null && filterSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                            filterSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        }

                        if (sortSheetBehavior != null && sortSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED
                                ) {
                            sortSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        }
                        break;
                }

                return true;
            }
        });

        sortRadioGroup = findViewById(R.id.sorting_radio_group);
        sortRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                // 1 = sort sheet
                sectionHeaderView.setIconColorFilter(1);
                String description;

                // Any pick tints the sort icon, and only editors' order, the default, clears the
                // tint. Each case sorts, passes the code to the fragment and picks an
                // accessibility description, and the sheet then collapses whatever was chosen.
                if (resources != null) {
                    // first set the default description
                    description = resources.getString(R.string.sort_by_label);

                    switch (id) {
                        case R.id.checkBox_editors:
                        {
                            // Code 4 rebuilds the original order under the current filter.
                            applySort(4);
                            sectionHeaderView.clearIconColorFilter(
                                    1);
                            description = resources.getString(R.string.sort_by_label);
                            listener.setSortType(4);
                        }
                        break;

                        case R.id.checkBox_release_new_first:
                        {
                            applySort(2);
                            description = resources.getString(R.string.sort_by_release_new_first_description);
                            listener.setSortType(2);
                        }
                        break;

                        case R.id.checkBox_release_old_first:
                        {
                            applySort(3);
                            description = resources.getString(R.string.sort_by_release_old_first_description);
                            listener.setSortType(3);
                        }
                        break;

                        case R.id.checkBox_a_to_z:
                        {
                            applySort(0);
                            description = resources.getString(R.string.sort_by_a_to_z_description);
                            listener.setSortType(0);
                        }
                        break;

                        case R.id.checkBox_z_to_a:
                        {
                            applySort(1);
                            description = resources.getString(R.string.sort_by_z_to_a_description);
                            listener.setSortType(1);
                        }
                        break;
                    }

                    sectionHeaderView.setButtonContentDescription(1,
                            description);
                    sortSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });

        filterRadioGroup = findViewById(R.id.filtering_radio_group);
        filterRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                // 2 = filter sheet
                sectionHeaderView.setIconColorFilter(2);
                String description;

                // Same pattern as the sort group: any pick tints the filter icon and only show all
                // clears it. applyFilter refills the list in original order, and no sort is
                // applied here afterward.
                if (resources != null) {
                    // first set the default description
                    description = resources.getString(R.string.filter_label);

                    switch (id) {
                        case R.id.filter_show_all:
                        {
                            applyFilter(0);
                            sectionHeaderView.clearIconColorFilter(
                                    2);
                            description = resources.getString(R.string.filter_label);
                            listener.setFilterType(0);
                        }
                        break;

                        case R.id.filter_on_device:
                        {
                            applyFilter(2);
                            description = resources.getString(R.string.filter_on_device_description);
                            listener.setFilterType(2);
                        }
                        break;

                        case R.id.filter_show_owned:
                        {
                            applyFilter(1);
                            description = resources.getString(R.string.filter_show_owned_description);
                            listener.setFilterType(1);
                        }
                        break;


                    }

                    sectionHeaderView.setButtonContentDescription(2,
                            description);
                    filterSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });

        // Runs after both radio groups have their listeners, so the checks it makes go through
        // them and report the codes back to the fragment.
        restoreSortAndFilter(filterType, sortType);
    }

    /**
     * The filter runs before the sort because applyFilter puts back the original order. Checking a
     * radio button that changes the selection fires its listener, which applies it again. The
     * filter group is checked first, and the sort is applied once more at the end, so that it
     * comes last even when its radio button was already checked. Unknown codes fall back to
     * show all and editors' order.
     */
    private void restoreSortAndFilter(int filterType, int sortType) {

        applyFilter(filterType);

        applySort(sortType);

        switch (filterType) {
            default:
            case 0:
                filterRadioGroup.check(R.id.filter_show_all);
                break;
            case 2:
                filterRadioGroup.check(R.id.filter_on_device);
                break;
            case 1:
                filterRadioGroup.check(R.id.filter_show_owned);
        }

        switch (sortType){
            default:
            case 4:
                sortRadioGroup.check(R.id.checkBox_editors);
                break;
            case 0:
                sortRadioGroup.check(R.id.checkBox_a_to_z);
                break;
            case 1:
                sortRadioGroup.check(R.id.checkBox_z_to_a);
                break;
            case 2:
                sortRadioGroup.check(R.id.checkBox_release_new_first);
                break;
            case 3:
                sortRadioGroup.check(R.id.checkBox_release_old_first);
                break;
        }

        applySort(sortType);
    }

    /**
     * Runs CoverLoadTask on the Timer's own background thread after 500 ms; a newer call or pause
     * cancels a task that hasn't run yet.
     */
    private void scheduleCoverLoad(String coverUrl) {
        // schedule the loading of the image at a later time
        if (coverTimer != null) {
            coverTimer.cancel();
        }

        coverTimer = new Timer();
        coverTimer.schedule(new CoverLoadTask(getContext(), coverImage, coverUrl), 500);
    }

    /**
     * Skips null views and views already in the requested state, so repeated calls don't restart
     * the fade. Otherwise it starts the platform fade-in or fade-out and sets VISIBLE or GONE
     * right away.
     */
    private void setViewVisible(View view, boolean visible) {
        if (view == null) {
            return;
        }

        if (visible == false && view.getVisibility() == View.GONE) {
            // nothing to do here
            return;
        } else if (visible == true && view.getVisibility() == View.VISIBLE) {
            // nothing to do here
            return;
        }

        int resId = visible ? android.R.anim.fade_in : android.R.anim.fade_out;
        Animation animation = AnimationUtils.loadAnimation(getContext(), resId);
        view.startAnimation(animation);

        // set the visibility of the view
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Reorders filteredEpisodes in place and pushes it to both adapters; code 4 instead rebuilds
     * it in original order through applyFilter with the current filterMode. Collections.sort is
     * stable, so items with equal keys keep their current relative order. Unknown codes leave the
     * order as it is but still refresh the adapters.
     */
    @Override
    public void applySort(int sortType) {
        switch (sortType){
            case 4:
            {
                // restore the original order
                filteredEpisodes.clear();
                filteredEpisodes.addAll(episodes);
                // applyFilter clears and refills the list from episodes under filterMode and
                // updates both adapters itself.
                applyFilter(filterMode);
            }
            break;
            case 0:
            {
                // Code 0 sorts A to Z by sortableName with String.compareTo, which is
                // case-sensitive, so upper-case initials come before lower-case ones.
                Collections.sort(filteredEpisodes,
                        new Comparator<EpisodeItem>() {
                            @Override
                            public int compare(EpisodeItem lhs, EpisodeItem rhs) {
                                return lhs.item.sortableName.compareTo(rhs.item.sortableName);
                            }
                        });
            }
            break;
            case 1:
            {
                // Code 1 sorts Z to A by sortableName ignoring case; swapping the operands
                // reverses the order.
                Collections.sort(filteredEpisodes,
                        new Comparator<EpisodeItem>() {
                            @Override
                            public int compare(EpisodeItem lhs, EpisodeItem rhs) {
                                return rhs.item.sortableName.compareToIgnoreCase(lhs.item.sortableName);
                            }
                        });
            }
            break;
            case 3:
            {
                // Code 3 puts the oldest release first.
                Collections.sort(filteredEpisodes,
                        new Comparator<EpisodeItem>() {
                            @Override
                            public int compare(EpisodeItem lhs, EpisodeItem rhs) {
                                return lhs.item.released.compareTo(rhs.item.released);
                            }
                        });
            }
            break;
            case 2:
            {
                // Code 2 puts the newest release first, again by swapping the operands.
                Collections.sort(filteredEpisodes,
                        new Comparator<EpisodeItem>() {
                            @Override
                            public int compare(EpisodeItem lhs, EpisodeItem rhs) {
                                return rhs.item.released.compareTo(lhs.item.released);
                            }
                        });
            }
            break;
        }

        gridAdapter.setItems(filteredEpisodes);
        listAdapter.setItems(filteredEpisodes);
    }
}
