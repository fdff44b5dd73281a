/*
 * Reader base class. onCreate reads the arguments; onCreateView inflates the layout, lets
 * initViews find the views and restore the saved index, and starts a loader for the work's page
 * files. When they arrive, onContentLoaded picks the start page. Every page change then goes
 * through showPage, which updates page, pageId and the ReaderState passed to onStateChanged. Taps
 * and the self-turning Runnable both call showPage, and subclasses hook in through getShareIntent,
 * onWorkLoaded, onStateChanged and the protected handlers.
 */
package com.cyrelor.base;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cyrelor.base.library.LibraryManager;
import com.cyrelor.base.library.ReaderState;
import com.cyrelor.base.loaders.WorkContentLoader;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.storage.LocalStore;
import com.cyrelor.base.storage.WorkContent;
import com.cyrelor.base.views.PageView;
import com.idw.transformers.reader.R;

import java.io.File;

/**
 * Shows a downloaded work one page at a time. A tap on the right half turns to the next page, on
 * the left half back (the other way round in right-to-left works); between start() and stop() the
 * pages also turn by themselves. Arguments: "workId", "pageId" (the page to open at), "rightToLeft".
 */
public abstract class BaseReaderFragment extends Fragment implements View.OnTouchListener {

    private static final String STATE_PAGE = "page";
    /** How long a page stays while playing. */
    private static final long PAGE_INTERVAL = 4000L;

    protected String workId;
    /** The page shown (its file name in LocalStore). */
    protected String pageId;
    /** The page shown, as analytics names it. */
    protected String analyticsLabel;
    protected Work currentWork;
    protected PageView pageView;
    protected LocalStore repository;

    private View shareView;
    private boolean rightToLeft;
    private WorkContent content;
    /**
     * Index of the page shown. It is saved across recreation and is the start page when pageId
     * matches no file.
     */
    private int page;
    /**
     * Null until a page shows, so isAtEnd answers false until then.
     */
    private ReaderState state;
    /**
     * Only stop() clears this; reaching the end stops the posting but leaves it true.
     */
    private boolean playing;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable turnByItself = new Runnable() {
        @Override
        public void run() {
            // Each run turns one page, then posts itself again PAGE_INTERVAL later while playing.
            // Once isAtEnd reports true, it neither turns nor reposts.
            if (content != null && !isAtEnd()) {
                showPage(page + 1);
            }
            if (playing && !isAtEnd()) {
                handler.postDelayed(this, PAGE_INTERVAL);
            }
        }
    };

    /** The intent Share sends, or null when there is none yet. */
    protected abstract Intent getShareIntent();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onPrepareOptionsMenu to be called.
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        if (args != null) {
            workId = args.getString("workId");
            pageId = args.getString("pageId");
            rightToLeft = args.getBoolean("rightToLeft");
        }
    }

    /** The reader's own view: the page, the FPS overlay; the work's pages start loading. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        repository = LocalStore.getInstance();
        View root = inflater.inflate(R.layout.fragment_reader, container, false);
        initViews(root, savedInstanceState);
        root.setOnTouchListener(this);

        // With initLoader and id 0, a loader kept across a configuration change is reused and
        // delivers its last result again instead of loading anew.
        LoaderManager.getInstance(this).initLoader(0, null, new LoaderManager.LoaderCallbacks<WorkContent>() {
            public Loader<WorkContent> onCreateLoader(int id, Bundle args) {
                return new WorkContentLoader(requireContext(), workId, repository);
            }

            public void onLoadFinished(Loader<WorkContent> loader, WorkContent data) {
                onContentLoaded(data);
            }

            public void onLoaderReset(Loader<WorkContent> loader) {
            }
        });
        return root;
    }

    /** Finds the page view (id page) and a Share button (id share) if the layout has one. */
    protected void initViews(View root, @Nullable Bundle savedInstanceState) {
        pageView = root.findViewById(R.id.page);
        shareView = root.findViewById(R.id.share);
        if (shareView != null) {
            shareView.setEnabled(false);
            shareView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onShare();
                }
            });
        }
        // After recreation the saved index wins. Clearing pageId keeps onContentLoaded from
        // jumping back to the page named in the arguments.
        if (savedInstanceState != null) {
            page = savedInstanceState.getInt(STATE_PAGE);
            pageId = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_PAGE, page);
    }

    /** The work's pages are here: the work (from the library) loads, then the page shows. */
    protected void onContentLoaded(WorkContent content) {
        this.content = content;
        // The work is looked up in LibraryManager by workId and can be null when the library does
        // not hold it.
        onWorkLoaded(LibraryManager.getInstance().getWork(workId));
        int start = page;
        // Linear search for the file named pageId; if names repeat, the last match wins. With no
        // match, or pageId null, the start stays at page, which is 0 on a fresh open.
        for (int i = 0; pageId != null && i < content.getPageCount(); i++) {
            if (content.getPage(i).getName().equals(pageId)) {
                start = i;
            }
        }
        showPage(start);
        if (shareView != null) {
            // Share works once there is something to share
            shareView.setEnabled(getShareIntent() != null);
        }
    }

    protected void onWorkLoaded(@Nullable Work work) {
        currentWork = work;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The menu can come after the work: then the work is handed over again for the share intent.
        if (currentWork != null && getShareIntent() == null) {
            onWorkLoaded(currentWork);
        }
    }

    /** Called each time another page shows. */
    protected void onStateChanged(ReaderState state) {
        this.state = state;
    }

    protected boolean isAtEnd() {
        return state != null && state.isAtEnd();
    }

    private void showPage(int index) {
        // Calls before the content arrives, and indexes outside 0..count-1, are ignored. A tap
        // past the first or last page therefore does nothing.
        if (content == null || index < 0 || index >= content.getPageCount()) {
            return;
        }
        page = index;
        File file = content.getPage(index);
        pageId = file.getName();
        // One-based for display: index 0 is labelled 'page 1'.
        analyticsLabel = "page " + (index + 1);
        // decodeFile returns null when the file cannot be decoded, and that null reaches the page
        // view as it is.
        pageView.showPage(BitmapFactory.decodeFile(file.getPath()), index, content.getPageCount(), pageId);
        onStateChanged(new ReaderState(index, content.getPageCount()));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return handleTouch(v, event);
    }

    /** A tap turns the page: forward on the right half (the left in right-to-left works), else back. */
    protected boolean handleTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // On a view 1000 px wide, a tap at x=600 is on the right side. In a left-to-right work
            // that turns to page + 1; in a right-to-left work the comparison flips it to page - 1.
            // Only ACTION_UP turns a page, but true is returned for every event so the gesture's
            // later events keep arriving.
            boolean rightSide = event.getX() >= v.getWidth() / 2f;
            showPage(rightSide != rightToLeft ? page + 1 : page - 1);
        }
        return true;
    }

    /** Back was pressed: true when the reader used it. */
    protected boolean handleBack() {
        // The base reader never consumes Back.
        return false;
    }

    /** Sends the share intent. */
    protected void onShare() {
        Intent intent = getShareIntent();
        if (intent != null) {
            startActivity(intent);
        }
    }

    protected void showHint() {
        Toast.makeText(getActivity(), R.string.reader_hint, Toast.LENGTH_LONG).show();
    }

    /** The pages turn by themselves until stop() or the last page. */
    protected void start() {
        playing = true;
        // Removing first means a repeated start() restarts the wait rather than queuing a second
        // chain that would turn pages twice as often.
        handler.removeCallbacks(turnByItself);
        handler.postDelayed(turnByItself, PAGE_INTERVAL);
    }

    protected void stop() {
        playing = false;
        handler.removeCallbacks(turnByItself);
    }
}
