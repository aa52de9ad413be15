/*
 * Runs the main reader screen. It swaps one fragment container between the book viewer, contents,
 * song list, search, annotation lists, notes, history, settings, users and about screens, and
 * records which one is showing in currentScreen. Each navigation method updates the library's
 * current book and chapter, stores preferences and history, and then calls updateScreen.
 * updateScreen rebuilds the toolbar title or selectors, the options menu and the navigation drawer
 * from that state. When content is not ready, onCreate shows a loading dialog and starts a
 * LoadTask, and onContentReady resumes startup; initialize runs later from onRestore or
 * onRefreshState. A download-complete receiver is registered in onStart and onResume and removed
 * in onPause, onStop and onDestroy.
 */
package org.renvaren.app.android.scripture;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.ListPopupWindow;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.renvaren.app.android.common.callbacks.app.AppListener;
import org.renvaren.app.android.common.components.Finishable;
import org.renvaren.app.android.common.components.OnScreenTapListener;
import org.renvaren.app.android.common.components.ReaderEventListener;
import org.renvaren.app.android.common.components.ReaderView;
import org.renvaren.app.android.common.components.ReloadListener;
import org.renvaren.app.android.common.components.UndoRedoTextHelper;
import org.renvaren.app.android.common.fragments.AddUserFragment;
import org.renvaren.app.android.common.fragments.BaseSettingsFragment;
import org.renvaren.app.android.common.fragments.ChoiceFragment;
import org.renvaren.app.android.common.fragments.ImageViewerFragment;
import org.renvaren.app.android.common.fragments.PinFragment;
import org.renvaren.app.android.common.fragments.ShareFragment;
import org.renvaren.app.android.common.fragments.UsersFragment;
import org.renvaren.app.android.common.util.UiUtils;
import org.renvaren.app.android.scripture.adapters.AudioSpeedAdapter;
import org.renvaren.app.android.scripture.adapters.SortAdapter;
import org.renvaren.app.android.scripture.audio.AudioController;
import org.renvaren.app.android.scripture.audio.AudioListener;
import org.renvaren.app.android.scripture.audio.AudioPlayer;
import org.renvaren.app.android.scripture.audio.AudioState;
import org.renvaren.app.android.scripture.components.LoadingDialog;
import org.renvaren.app.android.scripture.dialogs.LayoutDialog;
import org.renvaren.app.android.scripture.fragments.AboutFragment;
import org.renvaren.app.android.scripture.fragments.AnnotationFragment;
import org.renvaren.app.android.scripture.fragments.AnnotationNoteFragment;
import org.renvaren.app.android.scripture.fragments.BaseViewerFragment;
import org.renvaren.app.android.scripture.fragments.BookViewerFragment;
import org.renvaren.app.android.scripture.fragments.ContentsFragment;
import org.renvaren.app.android.scripture.fragments.HistoryFragment;
import org.renvaren.app.android.scripture.fragments.PassageFragment;
import org.renvaren.app.android.scripture.fragments.SearchFragment;
import org.renvaren.app.android.scripture.fragments.SearchResultsFragment;
import org.renvaren.app.android.scripture.fragments.SettingsFragment;
import org.renvaren.app.android.scripture.fragments.SongFragment;
import org.renvaren.app.android.scripture.fragments.SongListFragment;
import org.renvaren.app.android.scripture.fragments.TextAppearanceFragment;
import org.renvaren.app.android.scripture.popup.PassagePopup;
import org.renvaren.app.lib.common.config.SearchInfo;
import org.renvaren.app.lib.common.config.settings.ChoiceSetting;
import org.renvaren.app.lib.common.config.styles.TextStyle;
import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.scripture.annotation.Annotation;
import org.renvaren.app.lib.scripture.annotation.AnnotationFormatter;
import org.renvaren.app.lib.scripture.annotation.AnnotationType;
import org.renvaren.app.lib.scripture.annotation.SortOrder;
import org.renvaren.app.lib.scripture.contents.ContentsItem;
import org.renvaren.app.lib.scripture.contents.ContentsScreen;
import org.renvaren.app.lib.scripture.contents.StartupMode;
import org.renvaren.app.lib.scripture.display.AudioTitleFormatter;
import org.renvaren.app.lib.scripture.display.LayoutType;
import org.renvaren.app.lib.scripture.display.PopupHtmlBuilder;
import org.renvaren.app.lib.scripture.layout.LayoutSettings;
import org.renvaren.app.lib.scripture.model.Book;
import org.renvaren.app.lib.scripture.model.BookCollection;
import org.renvaren.app.lib.scripture.model.Chapter;
import org.renvaren.app.lib.scripture.model.ChapterLink;
import org.renvaren.app.lib.scripture.model.LinkEntry;
import org.renvaren.app.lib.scripture.model.LinkTarget;
import org.renvaren.app.lib.scripture.model.Passage;
import org.renvaren.app.lib.scripture.model.PopupLinks;
import org.renvaren.app.lib.scripture.model.Reference;
import org.renvaren.app.lib.scripture.model.ReferenceItem;
import org.renvaren.app.lib.scripture.model.ScriptureLibrary;
import org.renvaren.app.lib.scripture.text.Link;
import org.renvaren.app.lib.scripture.text.VerseSelection;

public abstract class MainScriptureActivity extends BaseReaderActivity implements NavigationView.OnNavigationItemSelectedListener,
        ViewPager.OnPageChangeListener, PinFragment.Listener,
        AppListener, Finishable, OnScreenTapListener, ReloadListener, AudioListener,
        AnnotationFragment.Listener, PassageFragment.Listener, PassageFragment.LinkListener,
        BaseViewerFragment.ReferenceListener, BaseViewerFragment.LinkListener,
        BaseViewerFragment.AnnotationListener, BaseViewerFragment.SelectionListener,
        BaseViewerFragment.PageListener, ContentsFragment.Listener,
        TextAppearanceFragment.Listener, HistoryFragment.Listener, SearchResultsFragment.Listener,
        SongFragment.Listener, PassagePopup.Listener {

    /**
     * Set by showLoadingDialog and dismissed on page load, on loading done and on pause; the field
     * keeps its reference after dismissal, so the dismiss call can reach the same dialog again.
     */
    private LoadingDialog loadingDialog;
    private TextView actionBarTitleView;
    private ListPopupWindow sortPopup;
    private ListPopupWindow audioSpeedPopup;
    private SortAdapter sortAdapter;
    private AudioSpeedAdapter audioSpeedAdapter;
    /**
     * Bundle kept from onCreate on the ready path so that onRefreshState can pass it to
     * initialize; onContentReady sets it to null, so after a deferred load initialize runs as a
     * fresh start.
     */
    private Bundle savedInstanceState;
    /**
     * Only set when the application uses the audio toolbar; in that case bookSelectorView and
     * chapterSelectorView stay null, and the toolbar code checks which of the two setups exists.
     */
    private ReaderView audioControlsView;
    private View rootView;
    private NavigationView navigationView;
    private DrawerLayout drawerLayout;
    private View editorActionBarView;
    private TextView bookSelectorView;
    private TextView chapterSelectorView;
    private TextView titleView;
    private Button doneButton;
    /**
     * True from onCreate while the LoadTask is loading; onPrepareOptionsMenu leaves the menu
     * untouched while it is set, and onContentReady clears it.
     */
    private boolean initializing = false;
    /**
     * Guard raised by showBookChapter and onBookReferenceSelected for their whole run so that
     * onPageSelected ignores the page events fired while the viewer reloads.
     */
    private boolean referenceSelecting = false;
    /**
     * Records whether setContentView(rootView) has run; onCreate sets it true on the loading path
     * and false on the ready path, and initialize attaches the view only when it is false.
     */
    private boolean rootViewAttached = false;
    /**
     * NONE means the screen is unknown; updateScreen and refreshBackground then derive it from the
     * fragment in the container through resolveScreen, which also stores the result here.
     */
    private ScreenType currentScreen = ScreenType.NONE;
    private PassagePopup passageView = null;
    /**
     * Null while no receiver is registered; onStart and onResume register only when it is null,
     * and unregisterDownloadReceiver sets it back to null, so the two start callbacks do not
     * register it twice.
     */
    private BroadcastReceiver downloadReceiver = null;
    /**
     * Pixels taken in the toolbar by the book and chapter selectors or by the audio bar;
     * updateScreen resets it to 0, showBookTitle sets it, and sortMenuItems subtracts it when
     * counting how many menu icons still fit.
     */
    private int toolbarExtraWidth = 0;
    /**
     * Time in milliseconds of the last back key that only dismissed a popup or cancelled a
     * selection; dispatchKeyEvent swallows back keys that arrive within 1000 ms of it.
     */
    private long lastBackPressTime = 0L;

    /**
     * Measures the widest item and the total height of all items of the adapter.
     */
    private Point measureListContent(ListAdapter adapter) {
        // Unspecified measure specs let every row report its natural size, with no limit from a
        // parent.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int count = adapter.getCount();
        int viewType = 0;
        View itemView = null;
        int totalHeight = 0;
        int maxWidth = 0;
        FrameLayout parent = null;
        // Each row is measured in turn, adding its height to the total and keeping the largest
        // width.
        for (int i = 0; i < count; i++) {
            int itemViewType = adapter.getItemViewType(i);
            // A view is recycled only between rows of the same view type; when the type changes
            // the old view is dropped so the adapter inflates a matching one instead of being
            // handed the wrong layout.
            if (itemViewType != viewType) {
                viewType = itemViewType;
                itemView = null;
            }
            // One throwaway parent supplies layout parameters to getView; it is made lazily, so an
            // adapter with no rows allocates nothing and the result is Point(0, 0).
            if (parent == null) {
                parent = new FrameLayout(this);
            }
            itemView = adapter.getView(i, itemView, parent);
            itemView.measure(widthSpec, heightSpec);
            int measuredWidth = itemView.getMeasuredWidth();
            totalHeight += itemView.getMeasuredHeight();
            if (measuredWidth > maxWidth) {
                maxWidth = measuredWidth;
            }
        }
        // Example: rows measuring 120x40 and 150x40 pixels give Point(150, 80), which the sort and
        // audio-speed popups use as their content width and height.
        return new Point(maxWidth, totalHeight);
    }

    @SuppressLint("NewApi")
    private void initialize(Bundle savedInstanceState) {
        logIntentAction();
        // Reader settings are loaded first because the startup choice below reads the saved book
        // and chapter from the reader state.
        getReaderState().loadSettings();

        // With this feature the audio controls are shown before any screen is opened, whichever
        // screen startup picks.
        if (hasFeature("audio-turn-on-at-startup")) {
            getAudioController().show();
        }
        // Only a start with no saved bundle picks the first screen; with a bundle, the fragments
        // restored into the container stay as they are.
        if (savedInstanceState == null) {
            // Startup order: the contents screen when the library has contents (or the viewer,
            // when the startup mode asks for the previous reference and a book was saved), then
            // the song list when the current book has one, and otherwise the book viewer.
            if (hasContents()) {
                if (getBibleLibrary().getContents().getStartupMode() == StartupMode.GO_TO_PREVIOUS_REFERENCE &&
                        getReaderState().hasSavedBook()) {
                    openBookViewer();
                }
                else {
                    openContents();
                }
            }
            else if (getReaderState().getCurrentBook().hasSongList()) {
                openSongList();
            }
            else {
                openBookViewer();
            }
        }

        // Attach the root view to the UI if it is not attached yet
        if (!rootViewAttached) {
            // Attached here only on the ready path; on the loading path onCreate has already set
            // the root view as content to keep the loading screen visible.
            setContentView(rootView);
            rootViewAttached = true;
        }

        // The toolbar is built before updateScreen because updateScreen touches its toolbar parts
        // only once titleView, created in updateToolbar, exists.
        updateToolbar();
        updateScreen();

        // The viewer is told the bars are showing so its layout starts in the non-full-screen
        // state.
        notifyBarsShown();
        refreshColors();

        refreshLayout();

        // A system UI visibility of 0 means all hiding flags were cleared, for example when the
        // system bars come back during full screen; the action bar is then shown as well so both
        // bars stay in step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            rootView.setOnSystemUiVisibilityChangeListener
                    (new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            if (visibility == 0) {
                                showActionBar();
                            }
                        }
                    });

        }

        finishSetup();
    }

    /**
     * Inflates the editor action bar view once and reuses it; startEditing installs it as the
     * custom view, and updateScreen recognises editor mode by comparing the current custom view
     * with this one. The title style is applied again on every call.
     */
    private void setupEditorActionBar(ActionBar actionBar) {
        if (editorActionBarView == null) {
            editorActionBarView = ((LayoutInflater) actionBar.getThemedContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.actionbar_editor, null);
            doneButton = editorActionBarView.findViewById(R.id.btnDone);
            // The label starts as "DONE"; updateScreen later clears it on narrow screens and
            // leaves only the icon.
            doneButton.setText("DONE");
            doneButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopEditing();
                }
            });
            actionBarTitleView = editorActionBarView.findViewById(R.id.txtTitle);
            actionBarTitleView.setSingleLine();
        }
        getTextStyler().applyStyle(getBibleLibrary(), actionBarTitleView, "ui.selector.book", this);
    }

    /**
     * Allow up to the number of items that could fit into the toolbar
     *
     * @param menu
     */
    private void sortMenuItems(Menu menu) {
        // Only items already visible count toward the limit; hidden ones are left alone.
        List<MenuItem> menuItems = new ArrayList<MenuItem>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            if (menuItem.isVisible()) {
                menuItems.add(menuItem);
            }
        }
        // Example: a 1080 px screen at density 3 has a 180 px home button; with toolbarExtraWidth
        // 300 and 168 px per icon, (1080 - 180 - 300) / 168 = 3 icons fit.
        int maxsize = (getScreenWidth() - getHomeButtonWidth() - toolbarExtraWidth)
                / getMenuIconWidth();
        if (menuItems.size() > maxsize) {
            // Sorted ascending by getMenuSortPriority, so audio, font and search items come first
            // and are kept longest. Collections.sort is stable, so items of equal priority keep
            // their menu order.
            Collections.sort(menuItems, new Comparator<MenuItem>() {
                @Override
                public int compare(MenuItem o1, MenuItem o2) {
                    int p1 = getMenuSortPriority(o1);
                    int p2 = getMenuSortPriority(o2);
                    return p1 > p2 ? 1 : p1 < p2 ? -1 : 0;
                }
            });
            // Items are hidden from the end of the sorted list, the least important first, until
            // the count equals the limit.
            while (menuItems.size() > maxsize) {
                MenuItem m = menuItems.get(menuItems.size() - 1);
                m.setVisible(false);
                menuItems.remove(m);
            }
        }
    }

    private void showSortMenu(View view) {
        // A new popup and adapter are built on each call, so the sort choices follow the current
        // screen.
        this.sortPopup = new ListPopupWindow(this);
        this.sortAdapter = new SortAdapter(this, getBibleLibrary(), currentScreen);
        this.sortPopup.setAdapter(this.sortAdapter);
        this.sortPopup.setAnchorView(view);
        // The popup is sized to its measured rows so that every choice is visible with no
        // scrolling.
        Point sz = measureListContent(this.sortAdapter);
        this.sortPopup.setContentWidth(sz.x);
        this.sortPopup.setHeight(sz.y);
        this.sortPopup.setModal(true);

        this.sortPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen order is applied only when the container currently holds an
                // annotation list; the popup is dismissed in either case.
                SortOrder selector = sortAdapter.getSortOrder(position);
                Fragment fragment = getSupportFragmentManager().findFragmentById(getContainerId());
                if (fragment instanceof AnnotationFragment) {
                    ((AnnotationFragment) fragment).sort(selector);
                }
                sortPopup.dismiss();
            }
        });
        this.sortPopup.show();
    }

    /**
     * Two exclusive setups: plain text book and chapter selectors, or an audio bar that shows the
     * title inside itself.
     */
    private void setupToolbarControls(LinearLayout layout) {
        if (!getReaderApplication().useAudioToolbar()) {
            this.bookSelectorView = new TextView(this);
            LinearLayout.LayoutParams bookSelectorParams =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.MATCH_PARENT);
            this.bookSelectorView.setLayoutParams(bookSelectorParams);
            // Selectors start invisible but keep their space; layoutBookSelector and
            // layoutChapterSelector show them once they have text.
            this.bookSelectorView.setVisibility(View.INVISIBLE);
            layout.addView(this.bookSelectorView);

            this.chapterSelectorView = new TextView(this);
            LinearLayout.LayoutParams chapterSelectorParams =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.MATCH_PARENT);
            this.chapterSelectorView.setLayoutParams(chapterSelectorParams);
            this.chapterSelectorView.setVisibility(View.INVISIBLE);
            layout.addView(this.chapterSelectorView);
        } else {
            this.audioControlsView = getAudioController().createAudioBar(getBibleLibrary(), this);
            // The audio bar takes the screen width less the home button and one menu icon (see
            // computeBarWidth), at the panel height.
            int barWidth = computeBarWidth();
            LinearLayout.LayoutParams audioControlsParams =
                    new LinearLayout.LayoutParams(
                            barWidth,
                            getPanelHeight());
            this.audioControlsView.setLayoutParams(audioControlsParams);

            this.audioControlsView.setVisibility(View.INVISIBLE);
            layout.addView((View) this.audioControlsView);

            // Controls are set up and drawn before the bar gets its listener, so the first link
            // click already has somewhere to go.
            this.audioControlsView.setupControls();
            this.audioControlsView.updateControls();
            // Link clicks in the audio bar go to handleLinkClick, where ids ending in B or C open
            // the book or chapter selector.
            ReaderEventListener listener = new ReaderEventListener() {
                @Override
                public void onLinkClicked(String linkId) {
                    handleLinkClick(linkId);
                }
            };
            this.audioControlsView.setListener(listener);
        }
    }

    /**
     * Makes a selector look and act clickable or not; the layout methods call it after setting the
     * text, so the arrow's width is already counted in their measurements.
     */
    private void styleSelector(TextView selectorView, boolean isSelectable) {
        selectorView.setEnabled(isSelectable);
        if (isSelectable) {
            // The drop-down arrow goes on the end side: as the left drawable in right-to-left
            // layouts and as the right drawable otherwise.
            boolean isRtl = isRtl();
            Drawable arrow = getTintedDrawable(R.drawable.ic_arrow_drop_down_black_24dp,
                    Color.WHITE);
            selectorView.setCompoundDrawablesWithIntrinsicBounds(isRtl ? arrow : null, null,
                    isRtl ? null : arrow, null);
            TypedValue outValue = new TypedValue();
            // The theme's selectableItemBackground is resolved to a resource id so the selector
            // gives the standard touch feedback.
            getTheme().resolveAttribute(R.attr.selectableItemBackground, outValue, true);
            selectorView.setClickable(true);
            selectorView.setBackgroundResource(outValue.resourceId);
        } else {
            selectorView.setClickable(false);
            // A disabled selector loses its arrow and background, so it reads as plain text;
            // measureChapterWidth then adds no arrow width.
            selectorView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            selectorView.setBackgroundResource(0);
        }
    }

    /**
     * Forwards inserted text to the book viewer when one is showing and does nothing otherwise;
     * sendAudioStateToBookViewer below uses the same pattern.
     */
    private void sendTextToBookViewer(String content, boolean showSoftKeyboard) {
        BookViewerFragment fragment = getBookViewerFragment();
        if (fragment != null) {
            fragment.insertText(content, showSoftKeyboard);
        }
    }

    private void sendAudioStateToBookViewer(AudioState audioState) {
        BookViewerFragment fragment = getBookViewerFragment();
        if (fragment != null) {
            fragment.onAudioStateChanged(audioState);
        }
    }

    /**
     * Only records the screen; callers run updateScreen afterwards when the toolbar has to change.
     */
    private void setScreen(ScreenType screen) {
        currentScreen = screen;
    }

    /**
     * Annotation lists show a localized screen title and a back arrow in place of the drawer icon.
     */
    private void showAnnotationList(AnnotationType annotationType, String titleKey) {
        showScreenTitle(localize(titleKey), "ui.screen-title");
        disableDrawerIndicator();
    }

    private void showBookChapter(Book book,
            int chapterNumber,
            String verseNumber, boolean useHistory) {
        // referenceSelecting stays true until the end of this method so that onPageSelected(int)
        // ignores page changes fired while the new viewer loads. Otherwise those events would
        // overwrite the chapter and reference saved below.
        referenceSelecting = true;
        ScriptureLibrary library = getBibleLibrary();
        Book prevBook = library.getCurrentBook();
        // The previous book's chapter state is reset only when moving to a different book;
        // reopening the same book keeps it.
        if (prevBook != null && prevBook != book) {
            prevBook.resetChapterState();
        }
        selectBook(book);
        library.setCurrentBook(book);
        // Chapter choice: a positive number opens that chapter; 0 or less with an introduction
        // sets the chapter to null, which stands for the introduction; otherwise the first
        // chapter. Example: chapterNumber 0 in a book with an introduction stores chapter 0 in
        // saveSettings.
        if (chapterNumber > 0) {
            library.setCurrentChapter(book.getChapter(chapterNumber));
        } else if (book.hasIntroduction()) {
            library.setCurrentChapter(null);
        } else {
            library.setCurrentChapter(book.getFirstChapter());
        }
        library.setSelectedVerse(verseNumber);
        library.getConfig().setUseHistory(useHistory);
        // Only real chapters go to the history tracker; the introduction is not tracked.
        if (library.getCurrentChapter() != null) {
            getReaderState().getHistoryTracker().track(book, library.getCurrentChapter());
        }
        // getCurrentBook reads the library value set just above, so the viewer opens the requested
        // book.
        showFragment(BookViewerFragment.newInstance(getCurrentBook().getId()), "BookViewer");
        saveSettings();
        setScreen(ScreenType.TEXT_VIEWER);
        updateScreen();
        refreshBackground();
        onChapterOpened(getCurrentBook(), getBibleLibrary().getCurrentChapter());
        // Playback of the previous chapter is stopped before the new page plays.
        pauseAudio();
        // The reference is saved after the library state is updated, so it records the new book,
        // chapter and verse.
        saveCurrentReference();
        saveHistory();
        referenceSelecting = false;
    }

    /**
     * Opens the reference through showBookChapter with its verse turned into a string, for example
     * verse 16 becomes "16".
     */
    private void showReference(Book book, Reference ref, boolean useHistory) {
        showBookChapter(book, ref.getChapterNumber(), Integer.toString(ref.getVerseNumber()), useHistory);
    }

    private void showHistory() {
        showFragment(HistoryFragment.newInstance(), "History");
        setScreen(ScreenType.HISTORY);
        updateScreen();
    }

    /**
     * Starts a fresh instance of the concrete activity class and finishes this one, so all state
     * is rebuilt from the start.
     */
    private void restartActivity() {
        Class<?> activityClass = getActivityClass();
        startActivity(new Intent(this, activityClass));
        finish();
    }

    private void continueStartup() {
        onStartupBegin();
        startReader();
    }

    /**
     * Logs only intents that carry a non-empty action; absent data is logged as "<null>".
     */
    private void logIntentAction() {
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            if (StringUtils.isNotEmpty(action)) {
                Uri data = intent.getData();
                String dataValue = (data != null) ? data.toString() : "<null>";
                Log.i("Intent", "Action: " + action + " Data: " + dataValue);
            }
        }
    }

    /**
     * A library that is not yet loaded counts as having no contents.
     */
    private boolean hasContents() {
        ScriptureLibrary bibleLibrary = getBibleLibrary();
        return bibleLibrary != null && bibleLibrary.hasContents();
    }

    /**
     * Keeps the dialog so that later dismiss calls can close it.
     */
    private void showLoadingDialog() {
        loadingDialog = LoadingDialog.show(this);
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * The audio show and hide items are offered only with the feature on, with audio for the
     * current book or chapter, and only on the text viewer.
     */
    private boolean isAudioToggleAllowed() {
        boolean hasAudio = hasAudio(getCurrentBook(), getBibleLibrary().getAudioChapter());
        return hasFeature("audio-allow-turn-on-off") && hasAudio
                && currentScreen == ScreenType.TEXT_VIEWER;
    }

    /**
     * Order matters: the editing flag and the editor custom view are set first, so that
     * updateScreen sees the editor view and fills in its book and chapter title.
     */
    private void startEditing() {
        getBibleLibrary().setEditing(true);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(editorActionBarView);
        }
        BookViewerFragment fragment = getBookViewerFragment();
        if (fragment != null) {
            fragment.startEditing();
        }
        updateScreen();
    }

    /**
     * Reverse order of startEditing: the viewer leaves editing while the library flag is still
     * set, then the custom view is removed and the screen rebuilt.
     */
    private void stopEditing() {
        BookViewerFragment fragment = getBookViewerFragment();
        if (fragment != null) {
            fragment.stopEditing();
        }
        getBibleLibrary().setEditing(false);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(null);
        }
        updateScreen();
    }

    /**
     * Undo history of the viewer's editor, or null when no book viewer is showing.
     */
    private UndoRedoTextHelper getEditorHistory() {
        BookViewerFragment fragment = getBookViewerFragment();
        return (fragment != null) ? fragment.getUndoHelper() : null;
    }

    private void showAbout() {
        showFragment(AboutFragment.newInstance(), "About");
        setScreen(ScreenType.ABOUT);
        updateScreen();
    }

    private void showSettings() {
        showFragment(new SettingsFragment(), "Fragment-Settings");
        setScreen(ScreenType.SETTINGS);
        updateScreen();
    }

    /**
     * Any earlier share dialog is removed within the same transaction, and the transaction goes on
     * the back stack so back dismisses the dialog; showLayoutSelector and showImageViewer follow
     * the same pattern.
     */
    private void showShare() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("Share");
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.addToBackStack(null);

        ShareFragment.newInstance().show(transaction, "Share");
    }

    /**
     * PIN purpose 1 means adding a user; onUsersAction and resolveScreen read the same codes, 1
     * for adding and 2 for the list.
     */
    private void showAddUserPin() {
        if (areUsersEnabled()) {
            showPinScreen(1);
            setScreen(ScreenType.USERS_ADD_PIN);
            updateScreen();
        }
    }

    private void showAddUser() {
        if (areUsersEnabled()) {
            AddUserFragment fragment = AddUserFragment.newInstance();
            // Name checks while adding a user are delegated to this activity's validateUser.
            fragment.setAddUserListener(new AddUserFragment.AddUserListener() {
                @Override
                public String validateUser(String name) {
                    return MainScriptureActivity.this.validateUser(name);
                }
            });
            showFragment(fragment, "Fragment-Users-Add");
            setScreen(ScreenType.USERS_ADD);
            updateScreen();
        }
    }

    /**
     * This path has no areUsersEnabled check; showUsersList checks it once the PIN step passes.
     */
    private void showUsersListPin() {
        showPinScreen(2);
        setScreen(ScreenType.USERS_LIST_PIN);
        updateScreen();
    }

    private void showUsersList() {
        if (areUsersEnabled()) {
            showFragment(UsersFragment.newInstance(), "Fragment-Users-List");
            setScreen(ScreenType.USERS_LIST);
            updateScreen();
        }
    }

    /**
     * Shares the list only when the container holds the users fragment.
     */
    private void shareUsersList() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(getContainerId());
        if (fragment instanceof UsersFragment) {
            ((UsersFragment) fragment).shareUsers();
        }
    }

    private void showLayoutSelector() {
        // The layout dialog opens only when the configured layouts are marked selectable.
        if (getLibraryConfig().getLayouts().isSelectable()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag("Layout");
            if (prev != null) {
                transaction.remove(prev);
            }
            transaction.addToBackStack(null);
            LayoutDialog.newInstance(getBibleLibrary()).show(transaction, "Layout");
        }
    }

    /**
     * The item ids here (100-402) must match the switch in onNavigationItemSelected(MenuItem).
     */
    private void buildNavigationMenu() {
        final Menu menu = navigationView.getMenu();

        // Drawer colours and the header image are refreshed on every rebuild, so theme changes
        // show in the drawer.
        applyDrawerColors();
        setNavigationHeaderImage();

        // The menu is rebuilt from empty on every call, so its items always follow the current
        // features and settings.
        menu.clear();
        if (hasContents()) {
            menu.add(R.id.nav_menu_group_1, 100, 100,
                    localize("Menu_Contents"))
                    .setIcon(R.drawable.ic_home_white_24dp);
        }
        if (hasFeature("search")) {
            menu.add(R.id.nav_menu_group_1, 101, 101,
                    localize("Menu_Search"))
                    .setIcon(R.drawable.ic_search_black_24dp);
        }
        // Only show if more than one layout is available
        if (getBibleLibrary().getLayouts().size() > 1) {
            // The layout item shares order 101 with the search item.
            menu.add(R.id.nav_menu_group_1, 102, 101,
                    localize("Menu_Layout"))
                    .setIcon(R.drawable.ic_layout_two_pane);
        }

        if (getLibraryConfig().isUserDataEnabled()) {
            menu.add(R.id.nav_menu_group_2, 103, 102,
                    localize("Menu_History"))
                    .setIcon(R.drawable.ic_history_black_24dp);
            // Each group is made visible only when an item is added to it.
            menu.setGroupVisible(R.id.nav_menu_group_2, true);
        }

        // Annotation items depend on the user-data setting, as history does, and then on each
        // annotation feature.
        if (hasAnnotations()) {
            if (hasFeature("annotation-bookmarks")) {
                menu.add(R.id.nav_menu_group_2, 200, 201,
                        localize("Annotation_Bookmarks"))
                        .setIcon(R.drawable.ic_bookmark_black_24dp);
                menu.setGroupVisible(R.id.nav_menu_group_2, true);
            }
            if (hasFeature("annotation-notes")) {
                menu.add(R.id.nav_menu_group_2, 201, 202,
                        localize("Annotation_Notes"))
                        .setIcon(R.drawable.ic_note_black_24dp);
                menu.setGroupVisible(R.id.nav_menu_group_2, true);
            }
            if (hasFeature("annotation-highlights")) {
                menu.add(R.id.nav_menu_group_2, 202, 203,
                        localize("Annotation_Highlights"))
                        .setIcon(R.drawable.ic_border_color_black_24dp);
                menu.setGroupVisible(R.id.nav_menu_group_2, true);
            }
        }

        // Only show Share if either an app link or apk file is available to share
        if (hasFeature("share-app-link")
                || hasFeature("share-apk-file")) {
            menu.add(R.id.nav_menu_group_3, 300, 301,
                    localize("Menu_Share_App"))
                    .setIcon(R.drawable.ic_share_black_24dp);
            menu.setGroupVisible(R.id.nav_menu_group_3, true);
        }
        // Both user items go in group 4; the group is made visible once, after the first item is
        // added.
        if (areUsersEnabled()) {
            menu.add(R.id.nav_menu_group_4, 350, 350,
                    localize("Menu_Users_Add"))
                    .setIcon(R.drawable.ic_person_add_black_24dp);
            menu.setGroupVisible(R.id.nav_menu_group_4, true);
            menu.add(R.id.nav_menu_group_4, 360, 360,
                    localize("Menu_Users_List"))
                    .setIcon(R.drawable.ic_group_black_24dp);
        }
        if (isSettingsEnabled()) {
            menu.add(R.id.nav_menu_group_5, 400, 401,
                    localize("Menu_Settings"))
                    .setIcon(R.drawable.ic_settings_black_24dp);
        }
        // The text appearance item is added on every build, with no feature check.
        menu.add(R.id.nav_menu_group_5, 401, 402,
                localize("Menu_Text_Appearance"))
                .setIcon(R.drawable.ic_action_font_bigger_black);
        if (isAboutEnabled()) {
            menu.add(R.id.nav_menu_group_5, 402, 403,
                    localize("Menu_About"))
                    .setIcon(R.drawable.ic_info_black_24dp);
        }
        menu.setGroupVisible(R.id.nav_menu_group_5, true);

        // The listener is set again and the toggle synced after each rebuild so the drawer icon
        // matches the current indicator state.
        navigationView.setNavigationItemSelectedListener(this);
        drawerToggle.syncState();
        styleNavigationView(navigationView);
    }

    private boolean hasAnnotations() {
        return getLibraryConfig().isUserDataEnabled();
    }

    private void applyDrawerColors() {
        // White is passed to parseColor as the default background, and black as the default text
        // and icon colour.
        int bgColor = UiUtils.parseColor(getLibraryConfig().getStyleProperty("ui.drawer", "background-color"),
                Color.WHITE);
        navigationView.setBackgroundColor(bgColor);

        // Unchecked, checked and default state sets all map to one colour, so a checked item does
        // not change colour.
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_checked },
                new int[] { android.R.attr.state_checked },
                new int[] { }
        };

        int textColor = UiUtils.parseColor(getLibraryConfig().getStyleProperty("ui.drawer.item.text", "color"),
                Color.BLACK);
        int[] textColors = new int[] {textColor, textColor, textColor};
        int iconColor = UiUtils.parseColor(getLibraryConfig().getStyleProperty("ui.drawer.item.icon", "color"),
                Color.BLACK);
        int[] iconColors = new int[] {iconColor, iconColor, iconColor};

        ColorStateList textColorList = new ColorStateList(states, textColors);
        navigationView.setItemTextColor(textColorList);
        ColorStateList iconColorList  = new ColorStateList(states, iconColors);
        navigationView.setItemIconTintList(iconColorList);

        styleNavigationView(navigationView);
    }

    private boolean isSettingsEnabled() {
        return getLibraryConfig().isSettingsEnabled();
    }

    /**
     * The About item appears only when the reader state has non-empty about text.
     */
    private boolean isAboutEnabled() {
        return StringUtils.isNotEmpty(getReaderState().getAboutText());
    }

    /**
     * The header image is set only when the drawer has a header that contains the image view.
     */
    private void setNavigationHeaderImage() {
        if (navigationView != null &&
                navigationView.getHeaderCount() > 0) {
            ImageView imageView = navigationView.getHeaderView(0).findViewById(R.id.navImage);
            if (imageView != null) {
                imageView.setImageResource(R.drawable.nav_drawer);
            }
        }
    }

    private void initDrawer() {
        drawerLayout = rootView.findViewById(R.id.drawer_layout);
        navigationView = rootView.findViewById(R.id.navigation_drawer);

        // The drawer toggle ties the drawer to the action bar's home button; its open and close
        // overrides only call the base class.
        drawerToggle = new ActionBarDrawerToggle(this,
                drawerLayout,
                R.string.drawer_open,
                R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

        };

        // The toolbar part of the drawer is set up by the base class before the toggle is added as
        // a drawer listener.
        initDrawerToolbar();
        drawerLayout.addDrawerListener(drawerToggle);
    }

    /**
     * Opens the saved book in the viewer without going through showBookChapter, so history is not
     * touched; it does nothing until the activity is ready.
     */
    private void openBookViewer() {
        if (isReady()) {
            boolean isIntroductionSelected = false;
            Book book = getReaderState().getCurrentBook();
            selectBook(book);
            getBibleLibrary().setCurrentBook(book);
            Chapter chapter = null;
            // Saved chapter index: above 0 selects that chapter, 0 with an introduction selects
            // the introduction (a null chapter), and any other value falls back to the first
            // chapter. Example: index 0 in a book with no introduction opens the first chapter.
            int chapterNumber = getReaderState().getChapterIndex(book);
            if (chapterNumber > 0) {
                chapter = book.getChapter(chapterNumber);
            } else if (chapterNumber == 0 && book.hasIntroduction()) {
                isIntroductionSelected = true;
            }
            Chapter selectedChapter = (chapter == null && !isIntroductionSelected) ? book.getFirstChapter() : chapter;
            getBibleLibrary().setCurrentChapter(selectedChapter);
            loadFontPreferences();
            // Any theme other than "Normal" needs the toolbar restyled after loadFontPreferences
            // may have changed the theme.
            if (!getLibraryConfig().getColorTheme().equals("Normal")) {
                updateToolbar();
            }
            BookViewerFragment fragment = BookViewerFragment.newInstance(getBibleLibrary().getCurrentBook().getId());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // commitAllowingStateLoss lets the replace go through even after the activity state
            // was saved, where commit would throw; the viewer is not put on the back stack.
            transaction.replace(getContainerId(), fragment, "BookViewer");
            transaction.commitAllowingStateLoss();
            onChapterOpened(getCurrentBook(), getBibleLibrary().getCurrentChapter());
        }
    }

    /**
     * Stored preferences override the config only when set: font sizes must be positive and the
     * theme non-empty, since 0 and "" are the read defaults. saveSettings writes the same keys.
     */
    private void loadFontPreferences() {
        SharedPreferences prefs = getAppPreferences();
        int fontSize = prefs.getInt("font-size", 0);
        if (fontSize > 0) {
            getLibraryConfig().setFontSize(fontSize);
        }
        int contentsFontSize = prefs.getInt("contents-font-size", 0);
        if (contentsFontSize > 0) {
            getLibraryConfig().setContentsFontSize(contentsFontSize);
        }
        String colorTheme = prefs.getString("color-theme", "");
        if (StringUtils.isNotEmpty(colorTheme)) {
            getLibraryConfig().setColorTheme(colorTheme);
        }
    }

    /**
     * Replaces the container with the main contents screen, outside the back stack, and records
     * the screen; nothing happens while not ready.
     */
    private void openContents() {
        if (isReady()) {
            loadFontPreferences();
            ContentsFragment fragment =
                    ContentsFragment.newInstance(getBibleLibrary().getContents().getMainScreen().getId());

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(getContainerId(), fragment, "Contents");
            transaction.commit();
            setScreen(ScreenType.CONTENTS);
        }
    }

    /**
     * The current book and chapter are cleared before the main contents screen opens; nothing
     * opens when there is no main screen.
     */
    private void openHome() {
        closeBookViewerPopups();
        getBibleLibrary().setCurrentBook(null);
        getBibleLibrary().setCurrentChapter(null);
        ContentsScreen screen = getBibleLibrary().getContents().getMainScreen();
        if (screen != null) {
            openContentsFor(screen.getId());
        }
    }

    /**
     * Returns to the contents screen last shown according to the application's contents history,
     * or to the main screen when there is no history.
     */
    private void openCurrentContents() {
        if (getBibleLibrary().hasContents()) {
            if (getReaderApplication().hasContentsHistory()) {
                openContentsFor(getReaderApplication().getCurrentContentsId());
            } else {
                openContentsFor(getBibleLibrary().getContents().getMainScreen().getId());
            }
        }
    }

    /**
     * Opens the song list of the saved book as the first screen, outside the back stack.
     */
    private void openSongList() {
        if (isReady()) {
            loadFontPreferences();
            Book book = getReaderState().getCurrentBook();
            getBibleLibrary().setCurrentBook(book);
            SongListFragment fragment = SongListFragment.newInstance(book.getId());

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(getContainerId(), fragment, "Songs");
            transaction.commit();
            setScreen(ScreenType.SONG_LIST);
        }
    }

    /**
     * Lower values are kept longer by sortMenuItems: audio show and hide get 1, font 5, search 10
     * and every other item 100.
     */
    private int getMenuSortPriority(MenuItem item) {
        int itemId = item.getItemId();
        return itemId != R.id.menu_show_audio
                && itemId != R.id.menu_hide_audio
                ? itemId == R.id.menu_font ? 5
                : itemId == R.id.menu_search ? 10 : 100 : 1;
    }

    /**
     * Measure width of book title portion of toolbar
     *
     * @param title        The text to measure
     * @param hasSelector If so, account for the drop down arrow
     * @return The amount of pixels the book portion of toolbar will take up
     */
    private int measureBookTitle(String title, boolean hasSelector) {
        // Example: text 200 px wide with 3 px and 30 px padding gives 233 px; with a selector, 24
        // dp (72 px at density 3) is added for the arrow, giving 305.
        int w = (int) bookSelectorView.getPaint().measureText(title)
                + bookSelectorView.getPaddingLeft() + bookSelectorView.getPaddingRight();
        return hasSelector ? w + dpToPx(24) : w;
    }

    private void showAudioSpeedMenu(View view) {
        // A new popup is built per call with the audio-speed adapter, sized to its rows like the
        // sort menu.
        this.audioSpeedPopup = new ListPopupWindow(this);
        this.audioSpeedAdapter = new AudioSpeedAdapter(this, getBibleLibrary());
        this.audioSpeedPopup.setAdapter(this.audioSpeedAdapter);
        this.audioSpeedPopup.setAnchorView(view);
        Point sz = measureListContent(this.audioSpeedAdapter);
        this.audioSpeedPopup.setContentWidth(sz.x);
        this.audioSpeedPopup.setHeight(sz.y);
        this.audioSpeedPopup.setModal(true);

        this.audioSpeedPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any row click opens the choice dialog for the audio-speed setting, which applies
                // the chosen speed itself.
                chooseAudioSpeed();
                audioSpeedPopup.dismiss();
            }
        });
        this.audioSpeedPopup.show();
    }

    /**
     * Opens a book's song list from inside the app, stopping audio and refreshing toolbar and
     * background.
     */
    private void showSongList(Book book) {
        selectBook(book);
        getBibleLibrary().setCurrentBook(book);
        showFragment(SongListFragment.newInstance(book.getId()), "Songs");
        pauseAudio();
        setScreen(ScreenType.SONG_LIST);
        updateScreen();
        refreshBackground();
    }

    /**
     * Picture books take audio from the book; other books need a current chapter with audio, so
     * the introduction (null chapter) has none.
     */
    private boolean hasAudio(Book book, Chapter chapter) {
        return Book.isPictureBook(book) ? book.hasAudio() : chapter != null && chapter.hasAudio();
    }

    private void refreshBackground() {
        int color;
        // When the screen is unknown, resolveScreen fills it in as a side effect. A full-screen
        // picture book in the viewer gets black; every other case uses the configured background,
        // with white as the default.
        if ((currentScreen != ScreenType.NONE ? currentScreen : resolveScreen()) == ScreenType.TEXT_VIEWER
                && isFullScreenBook()) {
            color = Color.BLACK;
        } else {
            color = UiUtils.parseColor(getLibraryConfig().getBackgroundColor(), Color.WHITE);
        }
        // Both the root and the window's decor view get the colour, so no other colour shows
        // around the content.
        rootView.setBackgroundColor(color);
        getWindow().getDecorView().setBackgroundColor(color);
    }

    /**
     * Every book viewer is shown with the tag "BookViewer"; null means none is present, and the
     * forwarding helpers then do nothing.
     */
    private BookViewerFragment getBookViewerFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("BookViewer");
        if (fragment != null) {
            return (BookViewerFragment) fragment;
        }
        return null;
    }

    private SearchFragment getSearchFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Search");
        if (fragment != null) {
            return (SearchFragment) fragment;
        }
        return null;
    }

    private ContentsFragment getContentsFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Contents");
        if (fragment != null) {
            return (ContentsFragment) fragment;
        }
        return null;
    }

    /**
     * The popup is created once and bound to rootView; panel height, screen height and fragment
     * manager are set again on every call so it always uses current values.
     */
    private PassagePopup getPassageView() {
        if (passageView == null) {
            passageView = new PassagePopup(
                    this,
                    getBibleLibrary(),
                    rootView);
        }
        passageView.setPanelHeight(getPanelHeight());
        passageView.setScreenHeight(getScreenHeight());
        passageView.setFragmentManager(getSupportFragmentManager());
        return passageView;
    }

    private void showBookSelector() {
        // Open popups in the viewer are closed first so that only the book selector shows.
        closeBookViewerPopups();
        getPassageView().showBookSelector();
    }

    private void showChapterSelector() {
        // The chapter selector opens only when the library reports that chapter selection is
        // available.
        if (getBibleLibrary().isChapterSelectionAvailable()) {
            getPassageView().showChapterSelector(getPassageTitle());
        }
    }

    /**
     * Builds a reference from the library's current collection, book, chapter and selected verse;
     * the introduction (null chapter) is stored as chapter 0. A current book and collection are
     * required.
     */
    private void saveCurrentReference() {
        ScriptureLibrary library = getBibleLibrary();
        Book book = library.getCurrentBook();
        BookCollection collection = library.getCurrentCollection();
        Chapter chapter = library.getCurrentChapter();
        int chapterNum = chapter != null ? chapter.getNumber() : 0;
        String verse = library.getSelectedVerse();
        Reference ref = new Reference(collection.getId(), book.getId(),
                chapterNum, verse);
        getReaderState().getHistory().add(ref);
    }

    private void saveHistory() {
        getReaderState().saveHistory();
    }

    private void clearHistory() {
        getReaderState().clearHistory();
        // The history list on screen, if any, is refreshed so the cleared history shows at once.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("History");
        if (fragment != null) {
            ((HistoryFragment) fragment).refresh();
        }
    }

    private Book getCurrentBook() {
        return getBibleLibrary().getCurrentBook();
    }

    /**
     * Only picture books can run full screen, and then only when full screen is enabled.
     */
    private boolean isFullScreenBook() {
        return Book.isPictureBook(getCurrentBook()) ? isFullScreenEnabled() : false;
    }

    private void showActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // The bars are shown again only when the action bar is hidden; the viewer is told the bars
        // are shown in every case.
        if (actionBar != null && !actionBar.isShowing()) {
            exitFullScreen();
            actionBar.show();
            setBarsVisible(true);
            onFullScreenExited();
        }
        notifyBarsShown();
    }

    private void hideActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // Full screen is entered even when the action bar is absent; the bar flags and the viewer
        // are updated after it.
        enterFullScreen();
        if (actionBar != null) {
            actionBar.hide();
        }
        setBarsVisible(false);
        notifyBarsHidden();
        onFullScreenEntered();
    }

    private AudioController getAudioController() {
        return getReaderApplication().getAudioController();
    }

    /**
     * Showing or hiding audio also tells the viewer and refreshes the menu, so the show and hide
     * items swap.
     */
    private void showAudio() {
        getAudioController().show();
        BookViewerFragment fragment = getBookViewerFragment();
        if (fragment != null) {
            fragment.onAudioShown();
        }
        refreshOptionsMenu();
    }

    private void hideAudio() {
        getAudioController().hide();
        BookViewerFragment fragment = getBookViewerFragment();
        if (fragment != null) {
            fragment.onAudioHidden();
        }
        refreshOptionsMenu();
    }

    /**
     * Stops playback through the controller; skipped when there is no controller.
     */
    private void pauseAudio() {
        AudioController controller = getAudioController();
        if (controller != null) {
            controller.stop();
        }
    }

    private void stopAudioIfPlaying() {
        // The viewer is asked to stop audio only while the audio controls are visible.
        if (getAudioController().isVisible()) {
            BookViewerFragment fragment = getBookViewerFragment();
            if (fragment != null) {
                fragment.stopAudio();
            }
        }
    }

    private void closeBookViewerPopups() {
        BookViewerFragment fragment = getBookViewerFragment();
        if (fragment != null) {
            fragment.closePopups();
        }
    }

    private void notifyBarsHidden() {
        BookViewerFragment fragment = getBookViewerFragment();
        if (fragment != null) {
            fragment.onBarsHidden();
        }
    }

    private void notifyBarsShown() {
        BookViewerFragment fragment = getBookViewerFragment();
        if (fragment != null) {
            fragment.onBarsShown();
        }
    }

    private void notifyBookViewerTapped() {
        BookViewerFragment fragment = getBookViewerFragment();
        if (fragment != null) {
            fragment.onSingleTap();
        }
    }

    private void notifyBookViewerLayout() {
        BookViewerFragment fragment = getBookViewerFragment();
        if (fragment != null) {
            fragment.updateLayout();
        }
    }

    private void saveSettings() {
        // Persists only when ready and a book is open: the book id, the chapter number (0 for the
        // introduction), both font sizes, the colour theme and the reader state's own keys share
        // one editor.
        if (isReady() && getBibleLibrary().getCurrentBook() != null) {
            SharedPreferences.Editor editor = getAppPreferences().edit();
            editor.putString("book", getBibleLibrary().getCurrentBook().getId());
            if (getBibleLibrary().getCurrentChapter() != null) {
                editor.putInt("chapter", getBibleLibrary().getCurrentChapter().getNumber());
            } else {
                editor.putInt("chapter", 0);
            }
            editor.putInt("font-size", getBibleLibrary().getConfig().getFontSize());
            editor.putInt("contents-font-size", getBibleLibrary().getConfig().getContentsFontSize());
            editor.putString("color-theme", getBibleLibrary().getConfig().getColorTheme());
            getReaderState().saveSettings(editor);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, then a settings backup is requested.
            editor.apply();
            getSettingsBackup().requestBackup();
        }
    }

    /**
     * Runs as the settings screen is left by back: padding, drawer style, layout, library settings
     * and audio speed are applied again before the viewer hears of the change.
     */
    private void onSettingsClosed() {
        updateLayoutPadding();
        styleNavigationView(navigationView);
        refreshLayout();
        getBibleLibrary().applySettings();
        applyAudioSpeed();
        BookViewerFragment fragment = getBookViewerFragment();
        if (fragment != null) {
            fragment.onSettingsChanged();
        }
    }

    private void openDrawer() {
        drawerLayout.openDrawer(Gravity.START);
    }

    private void closeDrawer() {
        drawerLayout.closeDrawer(Gravity.START);
    }

    private boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(Gravity.START);
    }

    private boolean isDrawerClosed() {
        return !isDrawerOpen();
    }

    private void updateToolbar() {
        // The toolbar becomes the support action bar each time, so styling below acts on it.
        Toolbar toolbar = findToolbar();
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // titleView is the marker for the toolbar controls: the title and the selectors or
            // audio bar are added once, together, the first time a toolbar is found.
            if (titleView == null) {
                LinearLayout layout = findToolbarControls();
                titleView = new TextView(this);
                LinearLayout.LayoutParams textParams =
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.MATCH_PARENT);
                titleView.setLayoutParams(textParams);
                titleView.setVisibility(View.INVISIBLE);
                layout.addView(titleView);
                setupToolbarControls(layout);
            }
            // Zero content insets let the custom controls start at the toolbar's edge, right after
            // the navigation button.
            toolbar.setContentInsetsAbsolute(0, 0);
            toolbar.setContentInsetStartWithNavigation(0);
        }

        ActionBar actionBar = getSupportActionBar();
        // Styling needs a loaded library, so this part waits until the activity is ready.
        if (actionBar != null && isReady()) {
            String actionBarBackground = getLibraryConfig().getStyleProperty("ui.bar.action", "background-color");
            if (StringUtils.isNotEmpty(actionBarBackground)) {
                actionBar.setBackgroundDrawable(UiUtils.createColorDrawable(actionBarBackground, Color.BLACK));
                // The audio bar gets the action bar's background so the two look like one bar.
                if (audioControlsView != null) {
                    int bgColor = UiUtils.parseColor(actionBarBackground, Color.BLACK);
                    audioControlsView.setBackgroundColor(bgColor);
                }
            }
            // The built-in title is turned off; the custom title and selector views show the text
            // instead.
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setTitle("");
            actionBar.setDisplayShowCustomEnabled(true);

            setupToolbarTexts();

            setupEditorActionBar(actionBar);

            // A full-screen picture book starts with the bars hidden; if the book has audio, the
            // audio controls are shown again and the viewer is told bars are shown.
            if (isFullScreenBook()) {
                hideActionBar();
                Book book = getCurrentBook();
                if (book != null) {
                    selectBook(book);
                    if (book.hasAudio()) {
                        getAudioController().show();
                        notifyBarsShown();
                    }
                }
            } else {
                actionBar.show();
            }
            updateStatusBar();
        }
    }

    /**
     * Example: a 1080 px screen at density 3 gives 1080 - 180 - 168 = 732 px for the audio bar.
     */
    private int computeBarWidth() {
        return getScreenWidth() - getHomeButtonWidth() - getMenuIconWidth();
    }

    /**
     * The drawer draws the status bar background, using the action bar colour when one is
     * configured.
     */
    private void updateStatusBar() {
        String statusBarColor = getLibraryConfig().getStyleProperty("ui.bar.action", "background-color");
        if (StringUtils.isNotEmpty(statusBarColor)) {
            ColorDrawable statusBarBackground = UiUtils.createColorDrawable(statusBarColor, Color.BLACK);
            drawerLayout.setStatusBarBackground(statusBarBackground);
        }
    }

    private Toolbar findToolbar() {
        return findViewById(R.id.toolbar);
    }

    private LinearLayout findToolbarControls() {
        return findViewById(R.id.toolbar_controls);
    }

    private void setupToolbarTexts() {
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        if (this.bookSelectorView != null) {
            this.bookSelectorView.setMaxLines(1);
            this.bookSelectorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The book selector acts by screen: in the viewer or song list it opens the
                    // book selector, in search it acts as back, and elsewhere it does nothing.
                    switch (currentScreen) {
                        case TEXT_VIEWER:
                        case SONG_LIST:
                            showBookSelector();
                            break;
                        case SEARCH:
                            onBackPressed();
                            break;
                        default:
                            break;
                    }
                }
            });
        }
        if (this.chapterSelectorView != null) {
            this.chapterSelectorView.setMaxLines(1);
            this.chapterSelectorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showChapterSelector();
                }
            });
        }
        // The config receives the current search selection each time the toolbar texts are set up.
        getLibraryConfig().setSearchSelection(getSearchSelection());

        updateSelectors();
    }

    /**
     * Selector styles are looked up for the current collection and book, so each collection or
     * book may style them differently.
     */
    private void updateSelectors() {
        BookCollection collection = getBibleLibrary().getCurrentCollection();
        Book book = getBibleLibrary().getCurrentBook();
        if (this.bookSelectorView != null) {
            TextStyle bookStyle = getLibraryConfig().getStyle("ui.selector.book", collection, book);
            getTextStyler().applyStyle(getBibleLibrary(), this.bookSelectorView, bookStyle, this);
        }

        if (this.chapterSelectorView != null) {
            TextStyle chapterStyle = getLibraryConfig().getStyle("ui.selector.chapter", collection, book);
            getTextStyler().applyStyle(getBibleLibrary(), this.chapterSelectorView, chapterStyle, this);
        }
    }

    private void updateScreen() {
        ActionBar actionBar = getSupportActionBar();
        // Toolbar work needs both the action bar and titleView; the navigation menu at the end is
        // rebuilt in either case.
        if (hasToolbarAndBar() && actionBar != null) {
            updateLayoutPadding();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            toolbarExtraWidth = 0;

            actionBar.setIcon(android.R.color.transparent);
            // In editor mode the title is the book name plus the chapter number, or the name alone
            // for the introduction; for example chapter 3 shows the name followed by " 3".
            if (actionBar.getCustomView() != null && actionBar.getCustomView() == editorActionBarView) {
                String bookName = getBibleLibrary().getCurrentBook().getName();
                String bookTitle = getBibleLibrary().getCurrentChapter() != null
                        ? bookName + " " + getBibleLibrary().getCurrentChapter().getNumber() : bookName;
                actionBarTitleView.setText(bookTitle);
                // Screens wider than 720 by UiUtils.getScreenWidth show the DONE text with 8 dp of
                // icon padding; narrower ones show only the icon.
                if (UiUtils.getScreenWidth(this) > 720) {
                    doneButton.setText("DONE");
                    doneButton.setCompoundDrawablePadding(dpToPx(8));
                } else {
                    doneButton.setText("");
                    doneButton.setCompoundDrawablePadding(0);
                }
            }

            // resolveScreen stores its result in currentScreen, which the switch below reads.
            if (currentScreen == ScreenType.NONE) {
                resolveScreen();
            }

            switch (currentScreen) {
                case TEXT_VIEWER:
                case SONG_LIST:
                    {
                        Book book = (getBibleLibrary() != null) ? getBibleLibrary().getCurrentBook() : null;
                        if (book != null) {
                            updateSelectors();
                            showBookTitle(book);
                        }
                        // The drawer icon becomes a back arrow when the library has contents or a
                        // song book is in the viewer; the home button then leads to contents or
                        // the song list in onOptionsItemSelected.
                        boolean isContentsShown = getBibleLibrary().hasContents();
                        boolean isSongBookViewer = Book.isSongBook(book) &&
                                currentScreen == ScreenType.TEXT_VIEWER;
                        drawerToggle.setDrawerIndicatorEnabled(!(isContentsShown || isSongBookViewer));
                        break;
                    }
                case SEARCH:
                    // After a completed search the title shows the search text; before that it
                    // shows the localized search label.
                    showScreenTitle(getSearchInfo() != null && getBibleLibrary().isSearchDone()
                            ? getSearchInfo().getText() : localize("Menu_Search"), "ui.screen-title");
                    disableDrawerIndicator();
                    break;
                case CONTENTS:
                    {
                        // Contents with no title hide the title and both selectors, leaving the
                        // toolbar empty.
                        if (getBibleLibrary().getContents().hasTitle()) {
                            showScreenTitle(getBibleLibrary().getContents().getTitle().getText(),
                                    "ui.contents-title");
                        } else {
                            hideTitle();
                            hideBookSelector();
                            hideChapterSelector();
                        }
                        // On contents the drawer icon shows only when there is no contents history
                        // to go back through.
                        boolean hasContentsHistory = getReaderApplication().hasContentsHistory();
                        drawerToggle.setDrawerIndicatorEnabled(!hasContentsHistory);
                        break;
                    }
                case ABOUT:
                    showScreenTitle(localize("Menu_About"), "ui.screen-title");
                    disableDrawerIndicator();
                    break;
                case ANNOTATION_NOTE_ADD:
                case ANNOTATION_NOTE_EDIT:
                    showScreenTitle(currentScreen == ScreenType.ANNOTATION_NOTE_ADD
                            ? localize("Annotation_Note_Add") : localize("Annotation_Note_Edit"),
                            "ui.screen-title");
                    disableDrawerIndicator();
                    break;
                case ANNOTATION_BOOKMARKS:
                    showAnnotationList(AnnotationType.BOOKMARK, "Annotation_Bookmarks");
                    break;
                case ANNOTATION_HIGHLIGHTS:
                    showAnnotationList(AnnotationType.HIGHLIGHT, "Annotation_Highlights");
                    break;
                case ANNOTATION_NOTES:
                    showAnnotationList(AnnotationType.NOTE, "Annotation_Notes");
                    break;
                case HISTORY:
                    showScreenTitle(localize("Menu_History"), "ui.screen-title");
                    disableDrawerIndicator();
                    break;
                case SETTINGS:
                    showScreenTitle(localize("Settings_Title"), "ui.screen-title");
                    disableDrawerIndicator();
                    break;
                case USERS_ADD:
                case USERS_ADD_PIN:
                    showScreenTitle(localize("Menu_Users_Add"), "ui.screen-title");
                    disableDrawerIndicator();
                    break;
                case USERS_LIST:
                case USERS_LIST_PIN:
                    showScreenTitle(localize("Menu_Users_List"), "ui.screen-title");
                    disableDrawerIndicator();
                    break;
                default:
                    break;
            }

            refreshOptionsMenu();
        }

        buildNavigationMenu();
    }

    private void disableDrawerIndicator() {
        drawerToggle.setDrawerIndicatorEnabled(false);
    }

    private void hideTitle() {
        titleView.setVisibility(View.GONE);
    }

    private void hideBookSelector() {
        if (this.bookSelectorView != null) {
            this.bookSelectorView.setVisibility(View.GONE);
        } else if (audioControlsView != null) {
            audioControlsView.setVisibility(View.GONE);
        }
    }

    private void hideChapterSelector() {
        if (this.chapterSelectorView != null) {
            this.chapterSelectorView.setVisibility(View.GONE);
        }
    }

    /**
     * Determine which screen we're on based on which fragment is visible
     * @return
     */
    private ScreenType resolveScreen() {
        // TEXT_VIEWER is the default, kept when the container is empty or holds a fragment not
        // checked below.
        currentScreen = ScreenType.TEXT_VIEWER;
        Fragment fragment = getCurrentFragment();
        if (fragment != null) {
            if (fragment instanceof SearchFragment) {
                currentScreen = ScreenType.SEARCH;
            } else if (fragment instanceof ContentsFragment) {
                currentScreen = ScreenType.CONTENTS;
            } else if (fragment instanceof AboutFragment) {
                currentScreen = ScreenType.ABOUT;
            } else if (fragment instanceof AnnotationNoteFragment) {
                // A new note is the add screen and an existing one the edit screen; this sets the
                // title and the Done and Delete items.
                currentScreen = ((AnnotationNoteFragment) fragment).isNew() ?
                        ScreenType.ANNOTATION_NOTE_ADD : ScreenType.ANNOTATION_NOTE_EDIT;
            } else if (fragment instanceof HistoryFragment) {
                currentScreen = ScreenType.HISTORY;
            } else if (fragment instanceof BaseSettingsFragment) {
                currentScreen = ScreenType.SETTINGS;
            } else if (fragment instanceof SongListFragment) {
                currentScreen = ScreenType.SONG_LIST;
            }
            else if (fragment instanceof AnnotationFragment) {
                AnnotationFragment listFragment = (AnnotationFragment) fragment;
                switch (listFragment.getAnnotationType()) {
                    case HIGHLIGHT:
                        currentScreen = ScreenType.ANNOTATION_HIGHLIGHTS;
                        break;
                    case NOTE:
                        currentScreen = ScreenType.ANNOTATION_NOTES;
                        break;
                    case BOOKMARK:
                        currentScreen = ScreenType.ANNOTATION_BOOKMARKS;
                        break;
                    default:
                        break;
                }
            } else if (fragment instanceof PinFragment) {
                // Purpose 1 maps to the add-user PIN screen and any other purpose to the list PIN
                // screen.
                currentScreen = (((PinFragment) fragment).getPurpose() == 1) ?
                        ScreenType.USERS_ADD_PIN : ScreenType.USERS_LIST_PIN;
            } else if (fragment instanceof AddUserFragment) {
                currentScreen = ScreenType.USERS_ADD;
            } else if (fragment instanceof UsersFragment) {
                currentScreen = ScreenType.USERS_LIST;
            }
        }
        return currentScreen;
    }

    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(getContainerId());
    }

    /**
     * Returns 0 when the selector is missing or not visible. Example: text 120 px plus 24 dp (72
     * px at density 3) for the arrow when clickable, plus 3 px and 30 px padding, gives 225 px.
     */
    private int measureChapterWidth() {
        int width = 0;
        if (chapterSelectorView != null &&
                chapterSelectorView.getVisibility() == View.VISIBLE) {
            int textWidth = (int) chapterSelectorView.getPaint().measureText(chapterSelectorView.getText().toString());
            width = (chapterSelectorView.isClickable() ? textWidth + dpToPx(24) : textWidth)
                    + chapterSelectorView.getPaddingLeft() + chapterSelectorView.getPaddingRight();
        }
        return width;
    }

    /**
     * Kept as a named step for onReload; it only refreshes the options menu.
     */
    private void updateOptionsMenu() {
        refreshOptionsMenu();
    }

    private boolean hasToolbarAndBar() {
        return getSupportActionBar() != null && titleView != null;
    }

    /**
     * Fixed estimates of 60 dp for the home button and 56 dp per menu icon feed every toolbar
     * width calculation.
     */
    private int getHomeButtonWidth() {
        return dpToPx(60);
    }

    private int getMenuIconWidth() {
        return dpToPx(56);
    }

    private SearchInfo getSearchInfo() {
        return getBibleLibrary().getSearchInfo();
    }

    private void openFontSizeDialog() {
        // On the contents screen the dialog edits the contents font size; on any other screen it
        // edits the body font size.
        int textSize = currentScreen == ScreenType.CONTENTS
                ? getLibraryConfig().getContentsFontSize() : getLibraryConfig().getFontSize();
        getPassageView().setFontSize(textSize);
        getPassageView().showTextAppearance(getPassageTitle());
    }

    private void refreshColors() {
        refreshBackground();
        applyDrawerColors();
    }

    private void showScreenTitle(String text, String location) {
        // A screen title replaces the selectors and may use the toolbar's full width.
        hideBookSelector();
        hideChapterSelector();
        titleView.setMaxWidth(Integer.MAX_VALUE);
        titleView.setText(text);
        titleView.setVisibility(View.VISIBLE);

        // The screen-title location uses getTypefaceFor; other locations, such as the contents
        // title, take the typeface from the text styler.
        Typeface titleTypeface = location.equals("ui.screen-title") ?
                getTypefaceFor(location) :
                getTextStyler().getTypeface(this, getBibleLibrary(), location);

        getTextStyler().applyStyle(getBibleLibrary(), titleView, location, titleTypeface);
    }

    /**
     * Select same book in all collections, so that switching collections is more
     * aligned in terms of book selection.
     * @param book
     */
    private void selectBook(Book book) {
        // The current collection is set first; then every collection holding a book with the same
        // id selects it, and collections without that id keep their book.
        getReaderState().setCurrentBook(getBibleLibrary().getCurrentCollection(), book);
        String bookCode = book.getId();
        for (BookCollection collection : getBibleLibrary().getCollections()) {
            Book collectionBook = collection.getBook(bookCode);
            if (collectionBook != null) {
                getReaderState().setCurrentBook(collection, collectionBook);
            }
        }
    }

    private void applyAudioSpeed() {
        AudioPlayer audioPlayer = getAudioController().getPlayer();
        if (audioPlayer != null) {
            // The speed comes from the audio-speed feature value and applies only when a player
            // exists.
            audioPlayer.setSpeed(getLibraryConfig().getFeatures().getValue("audio-speed"));
        }
    }

    /**
     * Cancels whatever back should close first: the passage popup, then the viewer's text
     * selection.
     */
    private void cancelPendingSelection() {
        if (passageView != null) {
            passageView.dismiss();
        }
        BookViewerFragment fragment = getBookViewerFragment();
        if (fragment != null) {
            fragment.cancelSelection();
        }
    }

    /**
     * A pending action is a showing passage popup or, failing that, a text selection in the
     * viewer; back cancels it before any navigation.
     */
    private boolean hasPendingAction() {
        boolean hasPendingAction = false;
        if (passageView != null) {
            hasPendingAction = passageView.isShowing();
        }
        if (!hasPendingAction) {
            BookViewerFragment fragment = getBookViewerFragment();
            if (fragment != null) {
                hasPendingAction = fragment.hasSelection();
            }
        }
        return hasPendingAction;
    }

    private void openSearch() {
        // The previous search is reset before the search screen opens, so it starts empty.
        getBibleLibrary().resetSearch();
        showFragment(new SearchFragment(), "Search");
        setScreen(ScreenType.SEARCH);
        updateScreen();
    }

    /**
     * Listen for download completion and update local audio state
     */
    private void registerDownloadReceiver() {
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only download-complete broadcasts are handled, and only once the library is
                // ready to look up the download id.
                if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                        && isReady()) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    // The query is filtered by the download id stored in the config, so only that
                    // download's row is read.
                    query.setFilterById(getLibraryConfig().getDownloadId());
                    Cursor c = getDownloadManager().query(query);
                    try {
                        if (c.moveToFirst()) {
                            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            String uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
                            // The controller is told of the finished download whatever the status;
                            // only success is logged.
                            getAudioController().onDownloadComplete(uri);
                            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                Log.i("Audio", "Download success: " + StringUtils.getFileName(uri));
                            }
                        }
                    } finally {
                        // The cursor is closed in finally, even when reading a column throws.
                        c.close();
                    }
                }
            }
        };
        registerReceiver(downloadReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Safe to call from onPause, onStop and onDestroy in turn, since the null check stops a second
     * unregister.
     */
    private void unregisterDownloadReceiver() {
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
    }

    private void refreshBookViewer() {
        BookViewerFragment fragment = getBookViewerFragment();
        if (fragment != null) {
            fragment.refreshPage();
        }
    }

    private void notifyBookViewerBarsToggled() {
        BookViewerFragment fragment = getBookViewerFragment();
        if (fragment != null) {
            fragment.onBarsToggled();
        }
    }

    /**
     * The note is saved, if its fragment is present, and back then leaves the note screen;
     * deleteAnnotationNote below does the same with delete.
     */
    private void saveAnnotationNote() {
        Fragment noteFragment = getSupportFragmentManager().findFragmentByTag("Annotation_Note");
        AnnotationNoteFragment fragment = (noteFragment != null) ? (AnnotationNoteFragment) noteFragment : null;
        if (fragment != null) {
            fragment.save();
        }
        onBackPressed();
    }

    private void deleteAnnotationNote() {
        Fragment noteFragment = getSupportFragmentManager().findFragmentByTag("Annotation_Note");
        AnnotationNoteFragment fragment = (noteFragment != null) ? (AnnotationNoteFragment) noteFragment : null;
        if (fragment != null) {
            fragment.delete();
        }
        onBackPressed();
    }

    /**
     * Shares only when the container holds an annotation list.
     */
    private void shareAnnotations() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(getContainerId());
        if (fragment instanceof AnnotationFragment) {
            ((AnnotationFragment) fragment).share();
        }
    }

    /**
     * Each annotation list uses its own tag and screen type, which resolveScreen and the menu read
     * back.
     */
    private void showNotes() {
        showFragment(
                AnnotationFragment.newInstance(AnnotationType.NOTE),
                "Annotation_Notes");
        setScreen(ScreenType.ANNOTATION_NOTES);
        updateScreen();
    }

    private void showHighlights() {
        showFragment(
                AnnotationFragment.newInstance(AnnotationType.HIGHLIGHT),
                "Annotation_Highlights");
        setScreen(ScreenType.ANNOTATION_HIGHLIGHTS);
        updateScreen();
    }

    private void showBookmarks() {
        showFragment(
                AnnotationFragment.newInstance(AnnotationType.BOOKMARK),
                "Annotation_Bookmarks");
        setScreen(ScreenType.ANNOTATION_BOOKMARKS);
        updateScreen();
    }

    private void chooseAudioSpeed() {
        ChoiceSetting choices = getBibleLibrary().getConfig().getSettings().getChoice("audio-speed");
        if (choices != null) {
            // Settings are backed up before the dialog opens; on a choice, beforeSettingChange
            // runs, the choice is saved and the speed goes to the player at once.
            getReaderState().backupSettings();
            showChoiceDialog(choices,
                    new ChoiceFragment.OnChoiceSelectedListener() {
                        @Override
                        public void onChoiceSelected(ChoiceSetting selected) {
                            beforeSettingChange();
                            getReaderState().saveChoice(selected);
                            applyAudioSpeed();
                        }
                    });
        }
    }

    private void showBookTitle(Book book) {
        hideTitle();
        if (this.bookSelectorView != null) {
            // The chapter selector is laid out first, since the book selector uses its width
            toolbarExtraWidth = layoutChapterSelector(book) + layoutBookSelector(book);
        } else {
            // With the audio toolbar the title goes inside the audio bar, and the whole bar width
            // counts as taken.
            updateAudioTitle(book);
            toolbarExtraWidth = computeBarWidth();
        }
    }

    private int layoutBookSelector(Book book) {
        int toolbarWidth = 0;
        if (this.bookSelectorView != null) {
            String bookName = book.getName();
            // A book with an empty name shows its id instead.
            if (StringUtils.isEmpty(bookName)) {
                bookName = book.getId();
            }

            TextStyle settings = getLibraryConfig().getStyle("ui.selector.book",
                    getBibleLibrary().getCurrentCollection(), book);
            getTextStyler().applyStyle(getBibleLibrary(), this.bookSelectorView, settings, this);

            String selectBooks = getLibraryConfig().getFeatures().getString("book-select");
            // Selection is off when the book-select feature is "none" or the collection has only
            // one book; then no arrow is drawn or counted.
            boolean isSelectionEnabled = !(selectBooks != null && selectBooks.equals("none"));
            int numBooksInCollection = getBibleLibrary().getCurrentCollection().getBooks().size();
            boolean isSelectable = isSelectionEnabled && numBooksInCollection > 1;
            toolbarWidth = measureBookTitle(bookName, isSelectable);

            // One menu icon's width is reserved only when the audio toggle can show in the menu.
            int availableWidth = computeAvailableWidth(!isAudioToggleAllowed() ? 0 : 1);
            // Fitting order: the full name, then the abbreviation if there is one, then trimming
            // one character at a time with "..." added until it fits. Example: with 300 px free
            // and a name measuring 340 px and no abbreviation, characters are dropped until the
            // name plus "..." measures 300 px or less.
            if (toolbarWidth > availableWidth) {
                // Try abbreviation
                if (StringUtils.isNotEmpty(book.getAbbreviation())) {
                    bookName = book.getAbbreviation();
                }
                toolbarWidth = measureBookTitle(bookName, isSelectable);
            }
            if (toolbarWidth > availableWidth) {
                // chop off characters
                while (toolbarWidth > availableWidth) {
                    bookName = StringUtils.left(bookName, bookName.length() - 1);
                    toolbarWidth = measureBookTitle(bookName + "...", isSelectable);
                }
                bookName += "...";
            }
            this.bookSelectorView.setText(bookName);
            this.bookSelectorView.setVisibility(View.VISIBLE);

            styleSelector(this.bookSelectorView, isSelectable);
        }
        return toolbarWidth;
    }

    /**
     * Sets and shows the chapter text and returns its measured width, or 0 when the title is empty
     * and the selector is hidden.
     */
    private int layoutChapterSelector(Book book) {
        int toolbarWidth = 0;
        if (this.chapterSelectorView != null) {
            String chapterDisplayName = getChapterTitle(book);
            if (StringUtils.isNotEmpty(chapterDisplayName)) {
                this.chapterSelectorView.setText(chapterDisplayName);
                this.chapterSelectorView.setVisibility(View.VISIBLE);
                // The chapter selector is clickable and shows an arrow only with the
                // show-chapter-selector feature.
                boolean showChapterSelector = hasFeature("show-chapter-selector");
                styleSelector(this.chapterSelectorView, showChapterSelector);
                toolbarWidth = measureChapterWidth();
            } else {
                hideChapterSelector();
            }
        }
        return toolbarWidth;
    }

    private String getChapterTitle(Book book) {
        // With the feature off, no chapter text shows in the toolbar.
        if (hasFeature("show-chapter-number-on-app-bar")) {
            Chapter chapter = (getBibleLibrary() != null) ? getBibleLibrary().getCurrentChapter() : null;
            // Song lists always show "1".
            if (currentScreen == ScreenType.SONG_LIST) {
                return "1";
            }
            if (chapter != null && !chapter.isIntroduction()) {
                int numChaps = book.getChapters().size();
                // A book with one chapter in total, counting an introduction as a chapter, shows
                // no chapter text if that chapter hides its number. Example: one chapter, no
                // introduction, showsNumber false, so "".
                if ((book.hasIntroduction() ? numChaps + 1 : numChaps) == 1 && !chapter.showsNumber()) {
                    return "";
                }
                // A custom title takes precedence over the number.
                if (chapter.hasCustomTitle()) {
                    return chapter.getCustomTitle();
                }
                String chapNumberStored = chapter.getNumberString();
                // The stored number string is formatted by the book's collection number formatter,
                // so each collection can show its own digits.
                return getBibleLibrary().findBookCollection(book).getNumberFormatter().format(chapNumberStored);
            }
            // Book Introduction
            if (book != null && book.hasIntroduction()) {
                return localize("Chapter_Introduction_Symbol");
            }
        }
        return "";
    }

    /**
     * Opens a contents screen by id and stops audio; showFragment decides how it joins the back
     * stack.
     */
    private void openContentsFor(String contentsId) {
        showFragment(ContentsFragment.newInstance(contentsId), "Contents");
        pauseAudio();
        setScreen(ScreenType.CONTENTS);
        updateScreen();
        refreshBackground();
    }

    /**
     * Shows the audio bar and puts the collection, book and chapter text, as formatted by
     * AudioTitleFormatter, into its title.
     */
    private void updateAudioTitle(Book book) {
        if (this.audioControlsView != null) {
            this.audioControlsView.setVisibility(View.VISIBLE);
            AudioTitleFormatter formatter = new AudioTitleFormatter(getBibleLibrary());
            String chapterDisplayName = getChapterTitle(book);
            String labelValue = formatter.format(
                    getBibleLibrary().getCurrentCollection(),
                    book, chapterDisplayName);
            this.audioControlsView.setTitle(labelValue);
        }
    }

    private void showImageViewer(String path) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("ImageViewer");
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.addToBackStack(null);

        ImageViewerFragment.newInstance(path).show(transaction, "ImageViewer");
    }

    private void handleLinkClick(String id) {
        // Only the last part of the link is used
        int separatorIndex = id.lastIndexOf("/");
        if (separatorIndex >= 0) {
            id = id.substring(separatorIndex + 1);
        }

        // "B" opens the book selector and "C" the chapter selector; other ids are ignored.
        // Example: "x/B" becomes "B".
        if (id.equals("B")) {
            showBookSelector();
        } else if (id.equals("C")) {
            showChapterSelector();
        }
    }

    private int dpToPx(int dp) {
        return UiUtils.dpToPx(this, dp);
    }

    /**
     * Example: a 1080 px screen, 180 px home button, 225 px chapter selector and one 168 px icon
     * leave 507 px for the book name.
     */
    private int computeAvailableWidth(int numIcons) {
        int homeButtonWidth = getHomeButtonWidth();
        int toolbarIconWidth = getMenuIconWidth();
        int chapterWidth = measureChapterWidth();
        return UiUtils.getScreenWidth(this) - homeButtonWidth - chapterWidth -
                toolbarIconWidth * numIcons;
    }

    /**
     * The contents font size changes on the contents screen and the body font size elsewhere; only
     * the matching fragment refreshes, and the new size is saved.
     */
    private void setFontSize(int fontSize) {
        if (currentScreen == ScreenType.CONTENTS) {
            getLibraryConfig().setContentsFontSize(fontSize);
            ContentsFragment fragment = getContentsFragment();
            if (fragment != null) {
                fragment.refreshFont();
            }
        }
        else {
            getLibraryConfig().setFontSize(fontSize);
            BookViewerFragment fragment = getBookViewerFragment();
            if (fragment != null) {
                fragment.refreshFont();
            }
        }
        saveSettings();
    }

    @Override
    protected void onRestore() {
        // Runs initialize with no bundle, so the first screen is chosen as on a fresh start.
        initialize(null);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onImageClicked(int index, PopupLinks links) {
        showImageViewer(links.getImage(index));
    }

    @Override
    public void onPassageFragmentReady(PassageFragment fragment) {
    }

    @Override
    public void onAnnotationAdded(Annotation annotation) {
        // The new annotation is formatted and shown in the passage popup, with its links collected
        // for taps.
        String text = new AnnotationFormatter(getBibleLibrary()).format(annotation);
        PopupLinks links = new PopupLinks();
        links.addAnnotation(annotation);
        getPassageView().showText(text, links);
    }

    @Override
    public void onContentsItemSelected(ContentsItem item) {
        Reference ref = item.getReference();

        // An item's own layout is applied to the config and library before the reference opens, so
        // the viewer opens in that layout.
        if (item.hasLayout()) {
            LayoutSettings settings = item.getLayout();
            getBibleLibrary().getConfig().setLayoutType(settings.getType());
            getBibleLibrary().setLayout(settings);
        }

        // The reference's book is looked up in the current collection; a missing collection or
        // book opens nothing. History is not used for this navigation.
        BookCollection collection = getBibleLibrary().getCurrentCollection();
        if (collection != null) {
            Book book = collection.getBook(ref.getBookId());
            if (book != null) {
                selectBook(book);
                showReference(book, ref, false);
            }
        }
    }

    @Override
    public void onBookChanged(Book book) {
        if (book != null) {
            // A null book leaves the toolbar as it is.
            showBookTitle(book);
        }
    }

    @Override
    public void onSectionSelected(BookCollection collection, int position) {
        // An unknown index returns no passage and nothing is shown.
        Passage passage = collection.getPassages().getByIndex(position);
        if (passage != null) {
            PopupHtmlBuilder builder = getReaderState().getPopupBuilder();
            // The builder fills a fresh links object while building the text, so taps in the popup
            // refer to this text.
            PopupLinks links = new PopupLinks();
            String text = builder.build(collection, passage, links);
            getPassageView().showText(text, links);
        }
    }

    @Override
    public void onSectionItemSelected(BookCollection collection, int position, PopupLinks links) {
        PopupHtmlBuilder builder = getReaderState().getPopupBuilder();
        // The footnote target at the clicked position is built into new popup text with its own
        // links list.
        LinkTarget target = links.getFootnoteTarget(position);
        PopupLinks localLinks = new PopupLinks();
        String text = builder.build(collection, target, localLinks);
        getPassageView().showText(text, localLinks);
    }

    @Override
    public void onAnnotationNoteRequested(BookCollection collection, Book book, Chapter chapter,
            VerseSelection selection) {
        // An empty selection is ignored; otherwise a new note is opened for only the first
        // selected verse.
        if (!selection.isEmpty()) {
            showFragment(AnnotationNoteFragment.newInstance(collection, book, chapter, selection.get(0)),
                    "Annotation_Note");
            setScreen(ScreenType.ANNOTATION_NOTE_ADD);
            updateScreen();
        }
    }

    @Override
    public void onReferenceSelected(BookCollection collection, Reference ref, int originType) {
        Book book = collection.getBook(ref.getBookId());
        if (book != null) {
            selectBook(book);
            // A reference to a missing chapter opens nothing.
            if (book.hasChapter(ref.getChapterNumber())) {
                // Origin type 0 reads "scripture-refs-display", any other origin reads
                // "scripture-refs-display-from-popup"; the value "viewer" opens the reference in
                // the viewer, and any other value shows it in the passage popup.
                String displayKey = (originType == 0) ?
                        "scripture-refs-display" : "scripture-refs-display-from-popup";
                if (getLibraryConfig().getFeatures().getString(displayKey).equals("viewer")) {
                    showReference(book, ref, false);
                } else {
                    PopupHtmlBuilder builder = getReaderState().getPopupBuilder();
                    PopupLinks links = new PopupLinks();
                    String text = builder.build(collection, ref, links);
                    getPassageView().showText(text, links);
                }
            }
        }
    }

    @Override
    public void onReferenceRequested(Reference ref) {
        ScriptureLibrary bibleLibrary = getBibleLibrary();
        BookCollection collection = bibleLibrary.getBookCollection(ref.getCollectionId());
        if (collection != null) {
            Book book = collection.getBook(ref.getBookId());
            if (book != null) {
                // For a reference in another collection, the single-pane layout is set to hold
                // only that collection and the collections are updated before the reference opens.
                if (collection != bibleLibrary.getCurrentCollection()) {
                    // Switch to single pane mode showing only the collection of the reference
                    bibleLibrary.getConfig().setLayoutType(LayoutType.SINGLE_PANE);
                    LayoutSettings settings =
                            bibleLibrary.getConfig().getLayouts().getLayout(LayoutType.SINGLE_PANE);
                    settings.getCollections().clear();
                    settings.getCollections().add(collection.getId());
                    bibleLibrary.updateCollections();
                }
                showReference(book, ref, false);
            }
        }
    }

    @Override
    public void onSearchResultSelected(ReferenceItem result) {
        SearchFragment fragment = getSearchFragment();
        if (fragment != null) {
            fragment.showResult(result);
        }
    }

    /**
     * Opens the link's chapter in the current book, with no verse and no history.
     */
    @Override
    public void onBookRequested(ChapterLink link) {
        showBookChapter(getCurrentBook(), link.getChapterNumber(), "", false);
    }

    @Override
    public void onLinkClicked(Link link, String text) {
        // The selected verse is always cleared; the link opens in the viewer's other pane only in
        // the two-pane layout with its link feature enabled.
        getBibleLibrary().setSelectedVerse("");
        if (link != null && getLibraryConfig().getLayoutType() == LayoutType.TWO_PANE
                && getLibraryConfig().getLayouts().getLayout(LayoutType.TWO_PANE).getFeatures().isEnabled("link")) {
            BookViewerFragment fragment = getBookViewerFragment();
            if (fragment != null) {
                fragment.openLink(link, text);
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        boolean handled = true;
        // The drawer closes first; the ids must match those added in buildNavigationMenu, and
        // unknown ids return false.
        closeDrawer();

        switch (menuItem.getItemId()) {
            case 100:
                openHome();
                break;
            case 101:
                openSearch();
                break;
            case 102:
                showLayoutSelector();
                break;
            case 103:
                showHistory();
                break;
            case 200:
                showBookmarks();
                break;
            case 201:
                showNotes();
                break;
            case 202:
                showHighlights();
                break;
            case 300:
                showShare();
                break;
            case 350:
                showAddUserPin();
                break;
            case 360:
                showUsersListPin();
                break;
            case 400:
                showSettings();
                break;
            case 401:
                openFontSizeDialog();
                break;
            case 402:
                showAbout();
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public void onFontSizeChanged(int fontSize) {
        setFontSize(fontSize);
    }

    @Override
    protected void onContentReady() {
        // Loading has finished: the menu may be prepared again, and the saved bundle is dropped
        // since it predates the load.
        initializing = false;
        savedInstanceState = null;
        continueStartup();
    }

    @Override
    public void onLayoutSelect() {
        showLayoutSelector();
    }

    @Override
    public void onBookListLoaded() {
        // Nothing happens without a current book.
        Book book = getBibleLibrary().getCurrentBook();
        if (book != null) {
            // Collections are refreshed and each one's reader state reset before the book is
            // chosen again.
            getBibleLibrary().updateCollections();
            for (BookCollection collection : getBibleLibrary().getCollections()) {
                getReaderState().resetCollection(collection);
            }
            // The same book id is looked up in the first collection, falling back to its first
            // book.
            BookCollection firstCollection = getBibleLibrary().getCollections().get(0);
            Book bookInfo = firstCollection.getBook(book.getId());
            if (bookInfo == null) {
                bookInfo = firstCollection.getFirstBook();
            }
            getBibleLibrary().setCurrentBook(bookInfo);
            selectBook(bookInfo);
            Chapter chapterInfo = getBibleLibrary().getCurrentChapter();
            int chapterNumber;
            if (chapterInfo != null) {
                chapterNumber = chapterInfo.getNumber();
            } else {
                chapterNumber = bookInfo.getFirstChapterNumber();
            }
            // The current chapter number is kept when the new book has it, and otherwise the first
            // chapter opens. Example: chapter 50 in a book of 40 chapters opens the first chapter.
            showBookChapter(bookInfo, !bookInfo.hasChapter(chapterNumber) ? bookInfo.getFirstChapterNumber()
                    : chapterNumber, "", false);
        }
    }

    @Override
    public void onHomeRequested() {
        // The bars are shown before going home, so the contents screen is not left in full screen.
        showActionBar();
        openHome();
    }

    @Override
    public void onFullScreenRequested() {
        // After hiding or showing the bars, the viewer lays itself out again for the new space.
        hideActionBar();
        notifyBookViewerLayout();
    }

    @Override
    public void onBookViewerStopped() {
        showActionBar();
        notifyBookViewerLayout();
    }

    @Override
    public void onPageLoaded() {
        Log.i("App", "Page loaded");
        // The loading dialog closes once the page exists, and a pending play request starts now
        // that there is a page to play.
        dismissLoadingDialog();
        if (getAudioController().isPlayPending()) {
            BookViewerFragment fragment = getBookViewerFragment();
            if (fragment != null) {
                fragment.startAudio();
            }
        }
    }

    /**
     * Records the contents screen without a full updateScreen; only the background is refreshed.
     */
    @Override
    public void onContentsShown() {
        setScreen(ScreenType.CONTENTS);
        refreshBackground();
    }

    @Override
    public void onLoadingDone() {
        dismissLoadingDialog();
        updateScreen();
    }

    @Override
    public void onRestartRequested() {
        restartActivity();
    }

    @Override
    public void onSearchOpened() {
        setScreen(ScreenType.SEARCH);
        updateScreen();
    }

    @Override
    public void onSearchAvailable() {
        // Passed to the search screen only while no search has been done yet.
        if (!getBibleLibrary().isSearchDone()) {
            SearchFragment fragment = getSearchFragment();
            if (fragment != null) {
                fragment.onSearchAvailable();
            }
        }
    }

    @Override
    public void onSearchClosed() {
        SearchFragment fragment = getSearchFragment();
        if (fragment != null) {
            fragment.onSearchClosed();
        }
    }

    @Override
    public void onFontRefresh() {
        refreshBookViewer();
    }

    @Override
    public void onSelectionCleared() {
        BookViewerFragment fragment = getBookViewerFragment();
        if (fragment != null) {
            fragment.clearSelection();
        }
    }

    @Override
    public void onPageSelected(int chapterNumber) {
        // Ignored while a reference is being opened, so reload events cannot overwrite the chosen
        // chapter.
        if (!referenceSelecting) {
            // A user page change stops audio, refreshes the viewer, moves the reader state to the
            // chapter within the book's collection, updates the toolbar, marks audio paused and
            // persists settings and the reference.
            stopAudioIfPlaying();
            refreshBookViewer();
            BookCollection collection = getBibleLibrary().findBookCollection(getBibleLibrary().getCurrentBook());
            getReaderState().navigateTo(collection, chapterNumber);
            updateScreen();
            sendAudioStateToBookViewer(AudioState.PAUSED);
            saveSettings();
            saveCurrentReference();
        }
    }

    @Override
    public void onBookReferenceSelected(int chapterNumber, int verseNumber) {
        // Raised for the whole method so the page events from reload or a new viewer do not reach
        // onPageSelected.
        referenceSelecting = true;
        String bookCode = getCurrentBook().getId();
        String reference = bookCode + " " + Integer.toString(chapterNumber);
        Log.i("Reference Selected", verseNumber > 0 ? reference + ":" + Integer.toString(verseNumber) : reference);
        Chapter chapter = getCurrentBook().getChapter(chapterNumber);
        // Compared by identity with the current chapter, so choosing the same chapter only
        // scrolls.
        boolean isChapterChanged = chapter != getBibleLibrary().getCurrentChapter();
        stopAudioIfPlaying();
        getBibleLibrary().setCurrentChapter(chapter);
        // Verse 0 means no verse and is stored as an empty string; the log shows "ID 5" rather
        // than "ID 5:3".
        String verse = verseNumber > 0 ? Integer.toString(verseNumber) : "";
        getBibleLibrary().setSelectedVerse(verse);
        // The existing viewer is reused only on the text viewer screen and only for the same book;
        // it reloads when the chapter changed and scrolls when a verse is given.
        BookViewerFragment fragment = (currentScreen == ScreenType.TEXT_VIEWER) ? getBookViewerFragment() : null;
        if (fragment != null) {
            if (fragment.getBookCode().equals(bookCode)) {
                if (isChapterChanged) {
                    fragment.reload();
                }
                if (verseNumber > 0) {
                    fragment.scrollToVerse(verseNumber);
                }
            } else {
                fragment = null;
            }
        }
        // Otherwise a new viewer for the book is shown and reloaded.
        if (fragment == null) {
            BookViewerFragment newFragment = BookViewerFragment.newInstance(bookCode);
            showFragment(newFragment, "BookViewer");
            newFragment.reload();
        }
        setScreen(ScreenType.TEXT_VIEWER);
        updateScreen();
        saveSettings();
        // Audio controls are shown again unless the audio state is OFF.
        if (getAudioController().getState() != AudioState.OFF) {
            showAudio();
        }
        saveCurrentReference();
        referenceSelecting = false;
    }

    @Override
    public void onBookSelectedForBookViewer(Annotation annotation) {
        // Opening an annotation's book from the list goes through the same path as selecting the
        // annotation.
        onAnnotationSelected(annotation);
    }

    @Override
    public void onSectionTextSelected(BookCollection collection, int position, PopupLinks links) {
        PopupHtmlBuilder builder = getReaderState().getPopupBuilder();
        // Like the footnote case, but uses the reference target at the clicked position.
        LinkTarget target = links.getReferenceTarget(position);
        PopupLinks localLinks = new PopupLinks();
        String text = builder.build(collection, target, localLinks);
        getPassageView().showText(text, localLinks);
    }

    @Override
    public void onReferenceOpened(Reference ref) {
        onReferenceRequested(ref);
    }

    @Override
    public void onSingleTap() {
        // Taps are forwarded only for full-screen picture books.
        if (isFullScreenBook()) {
            notifyBookViewerTapped();
        }
    }

    @Override
    public void onUsersAction(int purpose) {
        // Purpose 1 goes on to add a user and purpose 2 to the users list, matching the codes
        // passed to showPinScreen.
        switch (purpose) {
            case 1:
                showAddUser();
                break;
            case 2:
                showUsersList();
                break;
            default:
                break;
        }
    }

    @Override
    public void onAnnotationSelected(Annotation annotation) {
        // An existing annotation opens in the note screen in edit mode.
        showFragment(AnnotationNoteFragment.newInstance(annotation), "Annotation_Note");
        setScreen(ScreenType.ANNOTATION_NOTE_EDIT);
        updateScreen();
    }

    @Override
    public void onSectionNoteSelected(BookCollection collection, int position, PopupLinks links) {
        PopupHtmlBuilder builder = getReaderState().getPopupBuilder();
        // The link entry at the clicked position is built into new popup text with its own links.
        LinkEntry entry = links.getEntry(position);
        PopupLinks localLinks = new PopupLinks();
        String text = builder.build(collection, entry, localLinks);
        getPassageView().showText(text, localLinks);
    }

    @Override
    protected void onRefreshState(boolean stateLost) {
        // Only when state was lost is initialize run again, with the bundle from onCreate or null
        // after a deferred load.
        if (stateLost) {
            initialize(savedInstanceState);
        }
    }

    @Override
    public void onExit() {
        finish();
    }

    @Override
    public void onEditorToggled(boolean isChecked) {
        BookViewerFragment fragment = getBookViewerFragment();
        if (fragment != null) {
            fragment.setEditorEnabled(isChecked);
        }
    }

    @Override
    public void onRefresh() {
        // Each of the viewer, search and contents screens that is present refreshes itself; then
        // the toolbar, screen and colours are rebuilt.
        BookViewerFragment viewerFragment = getBookViewerFragment();
        if (viewerFragment != null) {
            viewerFragment.refresh();
        }
        SearchFragment searchFragment = getSearchFragment();
        if (searchFragment != null) {
            searchFragment.refresh();
        }
        ContentsFragment contentsFragment = getContentsFragment();
        if (contentsFragment != null) {
            contentsFragment.refresh();
        }
        updateToolbar();
        updateScreen();
        refreshColors();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = true;
        // Back keys: with a pending popup or selection the press only cancels it and records the
        // time; within 1000 ms of that, further presses are swallowed. Example: a cancel at 5000
        // ms swallows a press at 5600 but passes one at 6100.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            long currentTime = System.currentTimeMillis();
            if (hasPendingAction()) {
                cancelPendingSelection();
                lastBackPressTime = currentTime;
            } else if (currentTime - lastBackPressTime >= 1000L) {
                // Ignore back presses shortly after a popup was dismissed
                handled = super.dispatchKeyEvent(event);
            }
        } else {
            // Every other key goes to the default handling.
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    @Override
    public void onToggleFullScreen() {
        ActionBar actionBar = getSupportActionBar();
        // Toggles by the action bar's current visibility, then the viewer is told, refreshed and
        // laid out again.
        if (actionBar != null && actionBar.isShowing()) {
            hideActionBar();
        } else {
            showActionBar();
        }
        notifyBookViewerBarsToggled();
        refreshBookViewer();
        notifyBookViewerLayout();
    }

    @Override
    public void onMenuAction(int action) {
        // The base class handles the action first; here 201 goes to the viewer as a granted
        // permission and the share-APK action to the open share dialog.
        super.onMenuAction(action);
        switch (action) {
            case 201:
                {
                    BookViewerFragment fragment = getBookViewerFragment();
                    if (fragment != null) {
                        fragment.onPermissionGranted();
                    }
                    break;
                }
            case ShareFragment.ACTION_SHARE_APK:
                {
                    Fragment shareFragment = getSupportFragmentManager().findFragmentByTag("Share");
                    if (shareFragment != null) {
                        ((ShareFragment) shareFragment).onPermissionGranted();
                    }
                    break;
                }
            default:
                break;
        }
    }

    @Override
    public void onTextSelected(String text) {
        BookViewerFragment fragment = getBookViewerFragment();
        if (fragment != null) {
            fragment.selectText(text);
        }
    }

    @Override
    public void onFinish() {
        BookViewerFragment fragment = getBookViewerFragment();
        if (fragment != null) {
            fragment.refreshFont();
        }
    }

    @Override
    public void onBookSelected(int position) {
        // The position indexes the current collection's book list.
        Book book = getBibleLibrary().getCurrentCollection().getBooks().get(position);
        selectBook(book);
        Chapter chapter;
        // With hide-empty-chapters the first non-empty chapter is chosen, otherwise the first
        // chapter.
        if (getLibraryConfig().getFeatures().isEnabled("hide-empty-chapters")) {
            chapter = book.getFirstNonEmptyChapter();
        } else {
            chapter = book.getFirstChapter();
        }
        // A song list wins, then a chapter, then the introduction as chapter 0; a book with none
        // of these shows a missing-content message.
        if (book.hasSongList()) {
            showSongList(book);
        } else if (chapter != null) {
            showBookChapter(book, chapter.getNumber(), "", false);
        } else if (book.hasIntroduction()) {
            showBookChapter(book, 0, "", false);
        } else {
            showBookMissing(getReaderApplication().getString(R.string.app_name),
                    "No content found in book '" + book.getId() + "'");
        }
    }

    @Override
    public void onTextAdded(String text) {
        BookViewerFragment fragment = getBookViewerFragment();
        if (fragment != null) {
            fragment.addText(text, false);
        }
    }

    @Override
    public void onReload() {
        // The options menu is refreshed after a reload so edit, undo and redo match the viewer.
        updateOptionsMenu();
    }

    @Override
    public void onChapterChosen(int chapterNumber) {
        // Verse 0 means the chapter opens without scrolling to a verse.
        onBookReferenceSelected(chapterNumber, 0);
    }

    @Override
    public void onHistoryItemSelected(int position) {
        Reference ref = getBibleLibrary().getHistory().get(position).getReference();
        // The history entry's book is looked up in the current collection, not in the collection
        // stored in the reference; an entry whose book it lacks is not opened. useHistory is true
        // here, unlike other navigation.
        Book book = getBibleLibrary().getCurrentCollection().getBook(ref.getBookId());
        if (book != null) {
            setScreen(ScreenType.TEXT_VIEWER);
            showBookChapter(book, ref.getChapterNumber(), ref.getVerseString(), true);
        }
    }

    @Override
    public void onPassageSelected(int position) {
        // The passage and chapter-number choices are passed to the viewer when one is showing.
        BookViewerFragment fragment = getBookViewerFragment();
        if (fragment != null) {
            fragment.selectPassage(position);
        }
    }

    @Override
    public void onChapterNumberSelected(int position) {
        BookViewerFragment fragment = getBookViewerFragment();
        if (fragment != null) {
            fragment.selectChapterNumber(position);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The window uses a 32-bit RGBA pixel format.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public void onBackPressed() {
        boolean handled = true;
        // Back priority: pending popup or selection, open drawer, fragment back stack, editor
        // mode, settings screen, contents history, and finally the default back action.
        if (hasPendingAction()) {
            cancelPendingSelection();
        } else if (isDrawerOpen()) {
            closeDrawer();
        } else if (hasBackStackEntries()) {
            // The named back stack entry and everything above it are popped, the stack helper is
            // cleared, and the screen is left NONE so updateScreen derives it from the remaining
            // fragment.
            getSupportFragmentManager().popBackStack(getBackStackName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            clearBackStack();
            setScreen(ScreenType.NONE);
            updateScreen();
        } else if (getBibleLibrary().isEditing()) {
            stopEditing();
        } else if (currentScreen == ScreenType.SETTINGS) {
            // Leaving settings applies the changes first, then falls through to the default back
            // action.
            onSettingsClosed();
            handled = false;
        } else {
            pauseAudio();
            ContentsFragment fragment = getContentsFragment();
            // On contents with history, back steps through the history; otherwise the default back
            // action runs.
            if (fragment != null && getReaderApplication().hasContentsHistory()) {
                fragment.goBack();
            } else {
                handled = false;
            }
        }

        if (!handled) {
            super.onBackPressed();
            // After the default back action the screen is unknown and is resolved again from the
            // container.
            setScreen(ScreenType.NONE);
            updateScreen();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // While content is not ready the saved bundle is not passed to the base class, so no
        // fragments are restored before the library exists.
        super.onCreate(isReady() ? savedInstanceState : null);
        if (!isReady()) {
            // Defer initialization until loading has finished
            initializing = true;
            showLoadingDialog();
            new LoadTask().execute();
        }
        rootView = getLayoutInflater().inflate(R.layout.activity_main, null);

        initDrawer();

        // The layout's fragment container takes getContainerId's id, which every fragment lookup
        // and transaction in this class uses.
        rootView.findViewById(R.id.fragment_container).setId(getContainerId());
        // Ready path: startup continues now, and initialize attaches the root view since it is
        // marked not attached.
        if (!initializing) {
            rootViewAttached = false;
            this.savedInstanceState = savedInstanceState;
            continueStartup();
        }
        else {
            // Keep loading screen visible while initializing
            setContentView(rootView);
            rootViewAttached = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        unregisterDownloadReceiver();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Home: opens the drawer when the drawer icon is showing; otherwise a song book in the
        // viewer returns to its song list, contents or viewer screens with contents go to the
        // current contents, and anything else acts as back.
        if (item.getItemId() == android.R.id.home) {
            if (drawerToggle.isDrawerIndicatorEnabled()) {
                if (isDrawerClosed()) {
                    openDrawer();
                }
            } else if (Book.isSongBook(getBibleLibrary().getCurrentBook()) &&
                    currentScreen == ScreenType.TEXT_VIEWER) {
                showSongList(getBibleLibrary().getCurrentBook());
            } else if (getBibleLibrary().hasContents() &&
                    (currentScreen == ScreenType.CONTENTS ||
                            currentScreen == ScreenType.TEXT_VIEWER)) {
                openCurrentContents();
            } else {
                onBackPressed();
            }
        } else if (item.getItemId() == R.id.menu_edit) {
            startEditing();
        } else if (item.getItemId() == R.id.menu_add_paragraph) {
            // The insert items add marker text to the editor; paragraph, poetry and subheading
            // markers also show the soft keyboard, while the footnote skeleton and the lone
            // backslash do not.
            sendTextToBookViewer("\\p ", true);
        } else if (item.getItemId() == R.id.menu_add_poetry) {
            sendTextToBookViewer("\\q1 ", true);
        } else if (item.getItemId() == R.id.menu_add_subheading) {
            sendTextToBookViewer("\\s ", true);
        } else if (item.getItemId() == R.id.menu_add_footnote) {
            sendTextToBookViewer("\\f +  \\f*", false);
        } else if (item.getItemId() == R.id.menu_add_other) {
            sendTextToBookViewer("\\", false);
        } else if (item.getItemId() == R.id.menu_undo) {
            // Undo and redo act on the viewer's editor history.
            getEditorHistory().undo();
        } else if (item.getItemId() == R.id.menu_redo) {
            getEditorHistory().redo();
        } else if (item.getItemId() == R.id.menu_search) {
            openSearch();
        } else if (item.getItemId() == R.id.menu_show_audio) {
            showAudio();
        } else if (item.getItemId() == R.id.menu_hide_audio) {
            hideAudio();
        } else if (item.getItemId() == R.id.menu_font) {
            openFontSizeDialog();
        } else if (item.getItemId() == R.id.menu_done) {
            if (currentScreen == ScreenType.ANNOTATION_NOTE_ADD ||
                    currentScreen == ScreenType.ANNOTATION_NOTE_EDIT) {
                saveAnnotationNote();
            }
        } else if (item.getItemId() == R.id.menu_delete) {
            if (currentScreen == ScreenType.ANNOTATION_NOTE_ADD ||
                    currentScreen == ScreenType.ANNOTATION_NOTE_EDIT) {
                deleteAnnotationNote();
            }
        } else if (item.getItemId() == R.id.menu_share) {
            // Share goes to the users list on that screen and to the annotation list on any other.
            if (currentScreen == ScreenType.USERS_LIST) {
                shareUsersList();
            }
            else {
                shareAnnotations();
            }
        } else if (item.getItemId() == R.id.menu_sort) {
            showSortMenu(findViewById(R.id.menu_sort));
        } else if (item.getItemId() == R.id.menu_clear_history) {
            clearHistory();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver is removed, analytics closed, the loading dialog dismissed, and settings
        // and history persisted, so nothing is lost if the process ends while paused.
        unregisterDownloadReceiver();
        logAnalyticsEnd();
        dismissLoadingDialog();
        saveSettings();
        saveHistory();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Until loading ends and the library is ready, the inflated menu is left as it is.
        if (!initializing && isReady()) {
            Typeface actionMenuTypeface = getTextStyler().getTypeface(this, getBibleLibrary(), "ui.menu");

            boolean isEditorOn = getBibleLibrary().isEditing();

            // Edit menu item
            MenuItem editMenuItem = menu.findItem(R.id.menu_edit);
            setMenuItemTitle(editMenuItem, "Menu_Edit", actionMenuTypeface);
            // Editing is allowed only with the editor feature on a library that is not read-only;
            // the Edit item hides while editing is on.
            boolean isEditAllowed = hasFeature("editor") &&
                    !getBibleLibrary().isReadOnly();
            editMenuItem.setVisible(isEditAllowed && !isEditorOn);

            // Undo and redo menu items
            MenuItem undoMenuItem = menu.findItem(R.id.menu_undo);
            MenuItem redoMenuItem = menu.findItem(R.id.menu_redo);
            UndoRedoTextHelper history = getEditorHistory();
            if (isEditAllowed && isEditorOn && history != null) {
                undoMenuItem.setVisible(history.canUndo());
                // Redo shows whenever redo or undo is possible; outside editing both stay hidden.
                redoMenuItem.setVisible(history.canRedo() || history.canUndo());
            } else {
                undoMenuItem.setVisible(false);
                redoMenuItem.setVisible(false);
            }

            // Insert menu items
            MenuItem insMenuItem = menu.findItem(R.id.menu_add);
            setMenuItemTitle(insMenuItem, "Editor_Insert", actionMenuTypeface);
            insMenuItem.setVisible(isEditorOn);
            setMenuItemTitle(menu.findItem(R.id.menu_add_paragraph), "Editor_Insert_Paragraph", actionMenuTypeface);
            setMenuItemTitle(menu.findItem(R.id.menu_add_poetry), "Editor_Insert_Poetry", actionMenuTypeface);
            setMenuItemTitle(menu.findItem(R.id.menu_add_subheading), "Editor_Insert_SubHeading",
                    actionMenuTypeface);
            setMenuItemTitle(menu.findItem(R.id.menu_add_footnote), "Editor_Insert_Footnote", actionMenuTypeface);
            setMenuItemTitle(menu.findItem(R.id.menu_add_other), "Editor_Insert_Other", actionMenuTypeface);

            // Screen flags used by the visibility rules below.
            boolean inContentsBook = (currentScreen == ScreenType.CONTENTS);
            boolean inAnnotationNote = (currentScreen == ScreenType.ANNOTATION_NOTE_ADD ||
                    currentScreen == ScreenType.ANNOTATION_NOTE_EDIT);
            boolean inTextViewerBook = (currentScreen == ScreenType.TEXT_VIEWER);
            boolean inSongListBook = (currentScreen == ScreenType.SONG_LIST);
            boolean inAnnotationList = (currentScreen == ScreenType.ANNOTATION_BOOKMARKS ||
                    currentScreen == ScreenType.ANNOTATION_NOTES ||
                    currentScreen == ScreenType.ANNOTATION_HIGHLIGHTS);

            // Audio menu items
            boolean toggleAudioAllowed = isAudioToggleAllowed();
            boolean isAudioVisible = getAudioController().isVisible();
            MenuItem showAudMenuItem = menu.findItem(R.id.menu_show_audio);
            MenuItem hideAudMenuItem = menu.findItem(R.id.menu_hide_audio);
            showAudMenuItem.setVisible(toggleAudioAllowed && !isAudioVisible);
            hideAudMenuItem.setVisible(toggleAudioAllowed && isAudioVisible);

            // Search menu item
            MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
            setMenuItemTitle(searchMenuItem, "Menu_Search", actionMenuTypeface);
            // Search shows only with the feature, and only on the viewer, contents or song list.
            searchMenuItem.setVisible(hasFeature("search") &&
                    (inTextViewerBook || inContentsBook || inSongListBook));

            // Font menu item
            MenuItem fontMenuItem = menu.findItem(R.id.menu_font);
            fontMenuItem.setIcon(getTintedDrawable(R.drawable.ic_action_font_bigger_black, Color.WHITE));
            setMenuItemTitle(fontMenuItem, "Menu_Text_Appearance", actionMenuTypeface);
            fontMenuItem.setVisible(inTextViewerBook || inContentsBook);

            // Delete action menu item
            MenuItem deleteMenuItem = menu.findItem(R.id.menu_delete);
            deleteMenuItem.setIcon(getTintedDrawable(R.drawable.ic_delete_black_24dp, Color.WHITE));
            deleteMenuItem.setVisible(inAnnotationNote);

            MenuItem doneMenuItem = menu.findItem(R.id.menu_done);
            doneMenuItem.setIcon(getTintedDrawable(R.drawable.ic_done_black_24dp, Color.WHITE));
            doneMenuItem.setVisible(inAnnotationNote);

            // Share menu item
            MenuItem shareMenuItem = menu.findItem(R.id.menu_share);
            shareMenuItem.setIcon(getTintedDrawable(R.drawable.ic_share_black_24dp, Color.WHITE));
            // Share shows on annotation lists and the users list, matching the two branches in
            // onOptionsItemSelected.
            shareMenuItem.setVisible(inAnnotationList || currentScreen == ScreenType.USERS_LIST);

            MenuItem sortMenuItem = menu.findItem(R.id.menu_sort);
            sortMenuItem.setIcon(getTintedDrawable(R.drawable.ic_sort_black_24dp, Color.WHITE));
            sortMenuItem.setVisible(inAnnotationList);

            MenuItem clearHistoryMenuItem = menu.findItem(R.id.menu_clear_history);
            clearHistoryMenuItem.setIcon(getTintedDrawable(R.drawable.ic_delete_sweep_black_24dp, Color.WHITE));
            clearHistoryMenuItem.setVisible(currentScreen == ScreenType.HISTORY);

            // Runs after every visibility choice, so trimming only acts on items that would show.
            sortMenuItems(menu);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers the receiver here as well as in onStart, since onPause removes it.
        if (downloadReceiver == null) {
            registerDownloadReceiver();
        }
        logAnalyticsStart();
    }

    @Override
    public void onShowAudioSettingsMenu(View anchor) {
        // The anchor view places the speed popup under the audio bar button that asked for it.
        showAudioSpeedMenu(anchor);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (downloadReceiver == null) {
            registerDownloadReceiver();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterDownloadReceiver();
    }

    @Override
    protected void updateLayoutPadding() {
        // The base padding is applied first, then the title and book selector padding is replaced.
        super.updateLayoutPadding();
        // Add more space between left and right controls
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            boolean isRtl = isRtl();
            // setPadding takes left and right, so left-to-right gets 1 dp left and 10 dp right,
            // and right-to-left gets 10 dp left and 1 dp right: the 10 dp gap always lands on the
            // end side.
            int paddingStart = isRtl ? dpToPx(10) : dpToPx(1);
            int paddingEnd = isRtl ? dpToPx(1) : dpToPx(10);
            if (titleView != null) {
                titleView.setPadding(paddingStart, 0, paddingEnd, 0);
            }
            if (bookSelectorView != null) {
                bookSelectorView.setPadding(paddingStart, 0, paddingEnd, 0);
            }
        }
    }

    @Override
    protected int getLayoutFlags() {
        // The hide-navigation bit when the current collection hides navigation, otherwise 0.
        return getBibleLibrary().getCurrentCollection().hidesNavigation() ? LAYOUT_HIDE_NAVIGATION : 0;
    }

    @Override
    protected int getContainerId() {
        // onCreate gives the layout's fragment container this id, and all fragment lookups use it.
        return R.id.containerId;
    }
}
