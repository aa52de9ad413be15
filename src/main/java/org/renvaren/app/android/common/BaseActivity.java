/*
 * Common base of the app's activities. Subclasses supply the preferences, file helper, fragment
 * container and passage title. This class runs the start-up hooks, permission requests and
 * fragment navigation, including a back-stack marker for the PIN flow, along with text styling and
 * full-screen handling. onCreate records whether a saved state exists, and startReader uses that
 * to rebuild either from the saved state or from scratch. initLibrary must set the app info before
 * any typeface is looked up, because TextStyler reads the styles from it.
 */
package org.renvaren.app.android.common;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import org.renvaren.app.android.common.components.TypefaceSpan;
import org.renvaren.app.android.common.fragments.ChoiceFragment;
import org.renvaren.app.android.common.fragments.PinFragment;
import org.renvaren.app.android.common.util.UiUtils;
import org.renvaren.app.lib.common.AppInfo;
import org.renvaren.app.lib.common.config.settings.ChoiceSetting;
import org.renvaren.app.lib.common.util.StringTranslator;
import org.renvaren.app.lib.common.util.StringUtils;

public abstract class BaseActivity extends AppCompatActivity
{
	// Bit of getLayoutFlags: the system navigation bar is hidden.
	protected static final int LAYOUT_HIDE_NAVIGATION = 1;
	/**
	 * With IMMERSIVE_STICKY, a navigation bar that is swiped into view hides again by itself.
	 */
	private static final int HIDE_NAVIGATION_FLAGS = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
	private static final String PIN_TAG = "Fragment-Users-Pin";

	protected ActionBarDrawerToggle drawerToggle;
	private AppInfo appInfo;
	/**
	 * Created on first use by getTextStyler.
	 */
	private TextStyler textStyler;
	/**
	 * True when onCreate got a saved Bundle, that is, when the activity is being recreated.
	 */
	private boolean stateRestored;
	/**
	 * False while the bars are hidden for full screen; refreshLayout then leaves the system UI
	 * flags alone, and onWindowFocusChanged enters full screen again.
	 */
	private boolean barsVisible = true;
	/**
	 * Name of the back-stack entry that opens the current PIN flow; null while no such flow is
	 * open.
	 */
	private String backStackName;

	protected abstract SharedPreferences getAppPreferences();

	protected abstract ActivityHelper getActivityHelper();

	protected abstract int getContainerId();

	protected abstract Class<?> getActivityClass();

	// Title of the passage popups: the current book and chapter.
	protected abstract String getPassageTitle();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		stateRestored = savedInstanceState != null;
	}

	protected BaseApp getBaseApp()
	{
		return (BaseApp) getApplication();
	}

	protected void initLibrary(AppInfo library)
	{
		appInfo = library;
	}

	// Hooks of the start-up: onStartupBegin, then startReader, and finishSetup once the UI is built.
	protected void onStartupBegin()
	{
	}

	protected void startReader()
	{
		// A recreated activity rebuilds from its saved state with stateLost true; a fresh start
		// builds the UI from nothing.
		if (stateRestored)
		{
			onRefreshState(true);
		}
		else
		{
			onRestore();
		}
	}

	protected void finishSetup()
	{
	}

	// Builds the UI afresh.
	protected void onRestore()
	{
	}

	// Builds the UI again from the saved state when stateLost.
	protected void onRefreshState(boolean stateLost)
	{
	}

	// Numbered actions; a granted permission arrives here with the action it was requested for.
	public void onMenuAction(int action)
	{
	}

	public void requestPermission(String permission, int action)
	{
		// When the permission is already granted, the action runs at once and no dialog is shown.
		if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED)
		{
			onMenuAction(action);
		}
		else
		{
			// The action number doubles as the request code, so onRequestPermissionsResult can
			// hand it back to onMenuAction.
			ActivityCompat.requestPermissions(this, new String[] { permission }, action);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is checked, since requestPermission asks for a single permission;
		// an empty result (a cancelled request) or a denial does nothing.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			onMenuAction(requestCode);
		}
	}

	// A fragment shown over another one goes on the back stack under its tag.
	protected void showFragment(Fragment fragment, String tag)
	{
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.replace(getContainerId(), fragment, tag);
		// The first fragment in an empty container is not put on the back stack, so back never
		// returns to an empty container.
		if (manager.findFragmentById(getContainerId()) != null)
		{
			transaction.addToBackStack(tag);
		}
		// commitAllowingStateLoss lets this run after onSaveInstanceState, but such a change can
		// be lost if the activity is recreated.
		transaction.commitAllowingStateLoss();
		// At once, so the screen that is left is gone (an edit ended) before the caller updates the bar.
		manager.executePendingTransactions();
	}

	// The PIN screen starts a flow of screens that the back key leaves as a whole: the back stack is
	// popped to the entry named getBackStackName(), which clearBackStack() then forgets.
	protected void showPinScreen(int purpose)
	{
		// Set before showFragment, so the PIN screen's back-stack entry is added under this same
		// name.
		backStackName = PIN_TAG;
		showFragment(PinFragment.newInstance(purpose), PIN_TAG);
	}

	protected boolean hasBackStackEntries()
	{
		// True only while a PIN flow is open; it does not report whether the FragmentManager holds
		// other entries.
		return backStackName != null;
	}

	protected String getBackStackName()
	{
		return backStackName;
	}

	protected void clearBackStack()
	{
		backStackName = null;
		// The pop is done now, so the screen worked out next is the one it leaves.
		getSupportFragmentManager().executePendingTransactions();
	}

	protected void initDrawerToolbar()
	{
		drawerToggle.setDrawerIndicatorEnabled(true);
	}

	protected String localize(String key)
	{
		return StringTranslator.INSTANCE.translate(key);
	}

	protected TextStyler getTextStyler()
	{
		if (textStyler == null)
		{
			textStyler = new TextStyler();
		}
		return textStyler;
	}

	protected Typeface getTypefaceFor(String location)
	{
		return getTextStyler().getTypeface(this, appInfo, location);
	}

	private CharSequence withTypeface(CharSequence text, Typeface typeface)
	{
		SpannableString title = new SpannableString(text);
		// The span covers the whole text, and SPAN_EXCLUSIVE_EXCLUSIVE leaves text inserted at
		// either end unstyled.
		title.setSpan(new TypefaceSpan(typeface), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return title;
	}

	protected void setMenuItemTitle(MenuItem item, String key, Typeface typeface)
	{
		item.setTitle(withTypeface(localize(key), typeface));
	}

	protected void styleNavigationView(NavigationView view)
	{
		Typeface typeface = getTypefaceFor("ui.drawer.item.text");
		Menu menu = view.getMenu();
		for (int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			// The titles come from the inflated menu; each is wrapped again so that every item
			// uses the drawer's typeface.
			item.setTitle(withTypeface(item.getTitle().toString(), typeface));
		}
	}

	protected Drawable getTintedDrawable(int drawableRes, int color)
	{
		// mutate gives this drawable its own state, so the tint does not reach other users of the
		// same resource.
		Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(this, drawableRes).mutate());
		DrawableCompat.setTint(drawable, color);
		return drawable;
	}

	protected void refreshOptionsMenu()
	{
		invalidateOptionsMenu();
	}

	protected int getScreenWidth()
	{
		return UiUtils.getScreenWidth(this);
	}

	protected int getScreenHeight()
	{
		return getResources().getDisplayMetrics().heightPixels;
	}

	// Height of the action bar.
	protected int getPanelHeight()
	{
		TypedValue value = new TypedValue();
		getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true);
		// Example: an actionBarSize of 56dp on a screen of density 3.0 gives 168 pixels.
		return TypedValue.complexToDimensionPixelSize(value.data, getResources().getDisplayMetrics());
	}

	protected boolean isRtl()
	{
		return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
	}

	protected int getLayoutFlags()
	{
		return 0;
	}

	protected void updateLayoutPadding()
	{
	}

	private int getNavigationFlags()
	{
		// Example: getLayoutFlags() returning 1 gives the hide-navigation flags; returning 0 gives
		// 0, which shows the navigation bar.
		return (getLayoutFlags() & LAYOUT_HIDE_NAVIGATION) != 0 ? HIDE_NAVIGATION_FLAGS : 0;
	}

	protected void refreshLayout()
	{
		// While the bars are hidden, the full-screen flags are kept and only the padding is
		// updated.
		if (barsVisible)
		{
			getWindow().getDecorView().setSystemUiVisibility(getNavigationFlags());
		}
		updateLayoutPadding();
	}

	protected boolean isFullScreenEnabled()
	{
		return true;
	}

	protected void enterFullScreen()
	{
		// SYSTEM_UI_FLAG_FULLSCREEN also hides the status bar, on top of the navigation bar.
		getWindow().getDecorView().setSystemUiVisibility(HIDE_NAVIGATION_FLAGS | View.SYSTEM_UI_FLAG_FULLSCREEN);
	}

	protected void exitFullScreen()
	{
		getWindow().getDecorView().setSystemUiVisibility(getNavigationFlags());
	}

	protected void setBarsVisible(boolean visible)
	{
		barsVisible = visible;
	}

	// The system bars come back with the window focus; full screen is entered again then.
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Losing the focus, or having focus while the bars are visible, changes nothing.
		if (hasFocus && !barsVisible)
		{
			enterFullScreen();
		}
	}

	protected void onFullScreenEntered()
	{
	}

	protected void onFullScreenExited()
	{
	}

	protected void showMessage(String title, String message)
	{
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	protected void showBookMissing(String title, String message)
	{
		showMessage(title, message);
	}

	protected SettingsBackup getSettingsBackup()
	{
		// The backup belongs to the session, so all activities share one snapshot.
		return getBaseApp().getSession().getSettingsBackup();
	}

	// The settings as they were before the change are handed to the backup service.
	protected void beforeSettingChange()
	{
		// requestBackup notifies the service only when the stored values differ from the last
		// snapshot, and it takes a new snapshot then.
		getSettingsBackup().requestBackup();
	}

	protected void showChoiceDialog(ChoiceSetting setting, ChoiceFragment.OnChoiceSelectedListener listener)
	{
		ChoiceFragment.newInstance(setting, listener).show(getSupportFragmentManager(), "Choice");
	}

	protected boolean areUsersEnabled()
	{
		return getBaseApp().areUsersEnabled();
	}

	protected String validateUser(String name)
	{
		// An empty name is rejected before the user list is read. A name already in the list,
		// matched exactly and with case, gives the exists message, and null means the name is
		// accepted.
		if (StringUtils.isEmpty(name))
		{
			return localize("Users_Name_Empty");
		}
		return getBaseApp().getSession().getUsers().contains(name) ? localize("Users_Name_Exists") : null;
	}

	// The search scope saved by the search screen.
	protected String getSearchSelection()
	{
		// Gives an empty string while the search screen has saved nothing.
		return getAppPreferences().getString("search-selection", "");
	}
}
