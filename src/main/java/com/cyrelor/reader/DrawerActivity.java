/*
 * Picks the first screen from the section, id, title and top-level extras of its intent and puts
 * it in content_frame; drawer taps replace that screen with My Books or Settings on the back
 * stack. On the first start ever it copies the intro's asset pages into LocalStore and lays
 * IntroFragment over the whole window in android.R.id.content. When the intro is dismissed,
 * OnboardingFragment takes its place. Screens call setSupportActionBar and then setShowUp to
 * choose between Up and the drawer toggle, and Back is offered to the intro first.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.cyrelor.base.drawer.DrawerHost;
import com.cyrelor.base.storage.LocalStore;
import com.idw.transformers.reader.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The launcher. Shows one drawer screen chosen by its intent: with no id the browse list of the
 * catalogue's home collection, an id of a collection or category the browse list of that item,
 * section 12 My Books. The drawer opens My Books and Settings. The app's first start plays the
 * intro over it, then the onboarding.
 */
public class DrawerActivity extends AppCompatActivity implements DrawerHost, IntroFragment.DismissListener {

    /** Set once the first start has shown the intro. */
    public static final String PREF_FIRST_START_DONE = "first_start_done";
    /** The intro work: its pages ship in the assets folder of that name. */
    static final String INTRO_WORK_ID = "intro";

    /**
     * Read in onCreate only on a fresh start. createIntent sets all of these but EXTRA_START_TAB,
     * which only the My Books case reads and which defaults to 0.
     */
    public static final String EXTRA_ID = "extra_id";
    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_SECTION = "extra_section";
    public static final String EXTRA_TOP_LEVEL = "extra_top_level";
    /** My Books' first tab (0 on device, 1 in cloud, 2 subscriptions). */
    public static final String EXTRA_START_TAB = "extra_start_tab";

    /**
     * createFragment treats any section other than 12 and 13 as browse, so 0 matters only as the
     * default.
     */
    public static final int SECTION_BROWSE = 0;
    public static final int SECTION_MY_BOOKS = 12;
    public static final int SECTION_SETTINGS = 13;

    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    /**
     * Rebuilt each time a screen asks for the drawer toggle, and kept so the previous one can be
     * removed as a drawer listener first.
     */
    private ActionBarDrawerToggle toggle;

    public static Intent createIntent(Context context, String id, String type, String title, int section,
                                      boolean topLevel) {
        return new Intent(context, DrawerActivity.class)
                .putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_SECTION, section)
                .putExtra(EXTRA_TOP_LEVEL, topLevel);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer);
        drawerLayout = findViewById(R.id.drawer_layout);
        findViewById(R.id.drawer_my_books).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSection(SECTION_MY_BOOKS);
            }
        });
        findViewById(R.id.drawer_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSection(SECTION_SETTINGS);
            }
        });
        // A recreated activity gets its fragments back from the fragment manager, and the
        // first-start check has already run once.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // A missing title gives the app name, a missing top-level flag counts as top level,
            // and a missing section gives browse.
            String title = intent.getStringExtra(EXTRA_TITLE);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, createFragment(intent.getIntExtra(EXTRA_SECTION, SECTION_BROWSE),
                            intent.getStringExtra(EXTRA_ID),
                            title != null ? title : getString(R.string.app_name),
                            intent.getBooleanExtra(EXTRA_TOP_LEVEL, true)))
                    .commit();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The flag is set as soon as the intro starts, not when it ends, so leaving the intro
            // early does not bring it back on a later start.
            if (!prefs.getBoolean(PREF_FIRST_START_DONE, false)) {
                prefs.edit().putBoolean(PREF_FIRST_START_DONE, true).apply();
                showIntro();
            }
        }
    }

    /** Copies the intro's pages into the store and plays it over the screen. */
    private void showIntro() {
        try {
            String[] pages = getAssets().list(INTRO_WORK_ID);
            // The sort makes page numbers follow the file names in string order: 1.jpg, 2.jpg and
            // 10.jpg are saved as pages 0, 1 and 2 in the order 1.jpg, 10.jpg, 2.jpg, so names
            // need equal-width numbers.
            Arrays.sort(pages);
            for (int i = 0; i < pages.length; i++) {
                // try-with-resources closes each asset stream even when savePage throws.
                try (InputStream in = getAssets().open(INTRO_WORK_ID + "/" + pages[i])) {
                    LocalStore.getInstance().savePage(INTRO_WORK_ID, i, in);
                }
            }
        } catch (IOException e) {
            // A failed copy is only logged; the intro is shown anyway with whatever pages were
            // saved before the failure.
            Log.e("DrawerActivity", "intro copy failed", e);
        }
        // android.R.id.content is the window's whole content area, so the intro lies over the
        // drawer and its screen instead of replacing content_frame.
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, IntroFragment.newInstance(INTRO_WORK_ID))
                .commit();
    }

    /** The intro is over: the onboarding follows. */
    @Override
    public void onDismiss() {
        // Replacing in the same container removes the intro and puts the onboarding over the main
        // screen; nothing goes on the back stack, so Back never returns to the intro.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new OnboardingFragment())
                .commit();
    }

    @Override
    public void onBackPressed() {
        // Only an IntroFragment on top of the window content gets the first chance at Back. When
        // it declines, or anything else (the onboarding included) is on top, normal Back pops the
        // drawer back stack or finishes the activity.
        Fragment top = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (!(top instanceof IntroFragment) || !((IntroFragment) top).handleBack()) {
            super.onBackPressed();
        }
    }

    private Fragment createFragment(int section, String id, String title, boolean topLevel) {
        switch (section) {
            case SECTION_SETTINGS:
                return new SettingsFragment();
            case SECTION_MY_BOOKS:
                Bundle args = new Bundle();
                // The tab is read from the activity's intent on every call, so it also applies
                // when My Books is opened from the drawer, not only on the first screen.
                args.putInt(EXTRA_START_TAB, getIntent().getIntExtra(EXTRA_START_TAB, 0));
                MyBooksFragment2 myBooks = new MyBooksFragment2();
                myBooks.setArguments(args);
                return myBooks;
            default:
                // Browse is never given a query here, so it lists the item of the id, or home when
                // the id is null.
                return BrowseFragment.newInstance(id, null, title, topLevel);
        }
    }

    /** A drawer item: its screen replaces the one shown; Back returns to it. */
    private void showSection(int section) {
        // Every tap adds a back-stack entry, even for the section already shown: tapping My Books
        // twice takes two Backs to reach the first screen.
        drawerLayout.closeDrawer(GravityCompat.START);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, createFragment(section, null, null, true))
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        // The toolbar is kept for the toggle built in setShowUp(false), so a screen must set its
        // toolbar before asking for the toggle.
        this.toolbar = toolbar;
    }

    /** The toolbar shows Up (back to the screen before) or the drawer toggle. */
    @Override
    public void setShowUp(boolean showUp) {
        // The action bar is used without a null check, so setSupportActionBar must be called
        // before setShowUp.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        if (showUp) {
            // Screens with Up lock the drawer closed, so it cannot be swiped open over them.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            actionBar.setDisplayHomeAsUpEnabled(true);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            if (toggle != null) {
                // The old toggle is removed first, so repeated calls leave just one toggle
                // listening on the drawer.
                drawerLayout.removeDrawerListener(toggle);
            }
            toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                    R.string.drawer_open, R.string.drawer_close);
            drawerLayout.addDrawerListener(toggle);
            // syncState sets the toggle icon to match the drawer's current open or closed state.
            toggle.syncState();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up does exactly what Back does: the intro's own handling, a back-stack pop, or
            // finishing the activity.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
