/*
 * A single activity that hosts the portal's screens as tagged fragments in three containers: a
 * root slot (innerContainer), a main slot (container) and a detail slot (detail_container). Bus
 * events from the app state and login managers drive updateAppState and updateMainFlowState, which
 * move the user through splash, login, agreements, device registration, device limits and home.
 * Every change to the fragment back stack recomputes a cached UiState from whichever tagged
 * fragments exist; that state sets orientation, the toolbar and the navigation drawer. Errors from
 * ErrorManager appear as a snackbar, and the back key is handled in layers before a double press
 * exits.
 */
package pl.prilatro.obvolor.portal.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;

import java.util.Date;
import java.util.List;

import junit.framework.Assert;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.fragments.AddDeviceFragment_;
import pl.prilatro.obvolor.portal.fragments.AgreementsFragment_;
import pl.prilatro.obvolor.portal.fragments.BaseFragment;
import pl.prilatro.obvolor.portal.fragments.CatchupFragment;
import pl.prilatro.obvolor.portal.fragments.CatchupFragment_;
import pl.prilatro.obvolor.portal.fragments.ChannelPickerFragment;
import pl.prilatro.obvolor.portal.fragments.ChannelsGridFragment;
import pl.prilatro.obvolor.portal.fragments.ChannelsGridFragment_;
import pl.prilatro.obvolor.portal.fragments.ChannelsSwitchingFragment;
import pl.prilatro.obvolor.portal.fragments.ChannelsSwitchingFragmentTab;
import pl.prilatro.obvolor.portal.fragments.ChannelsSwitchingFragmentTab_;
import pl.prilatro.obvolor.portal.fragments.ChannelsSwitchingFragment_;
import pl.prilatro.obvolor.portal.fragments.ChannelsWithProgramsFragment;
import pl.prilatro.obvolor.portal.fragments.ContactFormFragment_;
import pl.prilatro.obvolor.portal.fragments.DeviceLimitFragment;
import pl.prilatro.obvolor.portal.fragments.DeviceLimitFragment_;
import pl.prilatro.obvolor.portal.fragments.DeviceLoginLimitFragment;
import pl.prilatro.obvolor.portal.fragments.DeviceLoginLimitFragment_;
import pl.prilatro.obvolor.portal.fragments.DevicesFragment_;
import pl.prilatro.obvolor.portal.fragments.EpgFragmentPhone;
import pl.prilatro.obvolor.portal.fragments.EpgFragmentPhone_;
import pl.prilatro.obvolor.portal.fragments.EpgFragmentTab;
import pl.prilatro.obvolor.portal.fragments.EpgFragmentTab_;
import pl.prilatro.obvolor.portal.fragments.FavoritesFragmentV;
import pl.prilatro.obvolor.portal.fragments.FavoritesFragmentV_;
import pl.prilatro.obvolor.portal.fragments.LoginFragment_;
import pl.prilatro.obvolor.portal.fragments.MiniVideoFragmentV;
import pl.prilatro.obvolor.portal.fragments.NavigationFragment;
import pl.prilatro.obvolor.portal.fragments.NavigationFragment_;
import pl.prilatro.obvolor.portal.fragments.ParentPinFragment;
import pl.prilatro.obvolor.portal.fragments.ParentPinFragment_;
import pl.prilatro.obvolor.portal.fragments.ProgramDetailsFragment_;
import pl.prilatro.obvolor.portal.fragments.RemindersFragment;
import pl.prilatro.obvolor.portal.fragments.RemindersFragment_;
import pl.prilatro.obvolor.portal.fragments.SettingsFragment;
import pl.prilatro.obvolor.portal.fragments.SettingsFragment_;
import pl.prilatro.obvolor.portal.fragments.SplashFragment_;
import pl.prilatro.obvolor.portal.fragments.TvOnlineFragment;
import pl.prilatro.obvolor.portal.fragments.TvOnlineFragmentOldTab;
import pl.prilatro.obvolor.portal.fragments.TvOnlineFragmentTab;
import pl.prilatro.obvolor.portal.fragments.TvOnlineFragmentTab_;
import pl.prilatro.obvolor.portal.fragments.TvOnlineFragment_;
import pl.prilatro.obvolor.portal.fragments.VideoFragment;
import pl.prilatro.obvolor.portal.fragments.VideoFragmentTab;
import pl.prilatro.obvolor.portal.fragments.VideoFragmentTab_;
import pl.prilatro.obvolor.portal.fragments.VideoFragment_;
import pl.prilatro.obvolor.portal.managers.AddDeviceManager;
import pl.prilatro.obvolor.portal.managers.AppStateController;
import pl.prilatro.obvolor.portal.managers.ChannelsCategoryProvider;
import pl.prilatro.obvolor.portal.managers.CurrentEpgProvider;
import pl.prilatro.obvolor.portal.managers.DevicesProvider;
import pl.prilatro.obvolor.portal.managers.EpgCategoryProvider;
import pl.prilatro.obvolor.portal.managers.EpgManager;
import pl.prilatro.obvolor.portal.managers.EpgProgramDetailsManager;
import pl.prilatro.obvolor.portal.managers.ErrorManager;
import pl.prilatro.obvolor.portal.managers.LoginManager;
import pl.prilatro.obvolor.portal.managers.PlayerConfigurationManager;
import pl.prilatro.obvolor.portal.managers.PreferencesManager_;
import pl.prilatro.obvolor.portal.managers.RecordingsManager;
import pl.prilatro.obvolor.portal.managers.ReminderStarter;
import pl.prilatro.obvolor.portal.managers.SearchEpgManager;
import pl.prilatro.obvolor.portal.managers.SubscriberDetailManager;
import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.models.Limit;
import pl.prilatro.obvolor.portal.utils.ActionHelper;
import pl.prilatro.obvolor.portal.utils.AndroidUtils;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToStringHelper;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

import timber.log.Timber;

/**
 * Layout injection, the view, bean and preference fields and the click binding come from
 * AndroidAnnotations. Screens are opened from outside through the public show methods or by bus
 * events this class subscribes to.
 */
@EActivity(R.layout.activity_main)
public class MainActivity extends DialogHandlingActivity implements ErrorManager.ErrorDispatcher {
  private static final String SPLASH_TAG = "splash_frag";
  private static final String REMINDERS_TAG = "reminders_tag";
  /**
   * Each tag is both the fragment's FragmentManager tag and, when added to the back stack, the
   * name of that back stack entry. The drop methods therefore pop by the same strings used when
   * the fragment was added.
   */
  private static final String PRODUCT_TAG = "program_details";
  private static final String SERIES_PRODUCT_TAG = "series_details_tag";

  private static final String DRAWER_TAG = "navi_drawer";

  private static final String TV_ONLINE_TAG = "tv_online_frag";
  private static final String PARENT_PIN_TAG = "PARENT_PIN_TAG";
  private static final String FAVORITES_TAG = "favorites_tag";
  private static final String SETTINGS_TAG = "settings_frag";
  private static final String EPG_TAG = "epg_tag";
  private static final String TV_TAG = "tv_tag";
  private static final String VIDEO_TAG = "video_tag";
  private static final String AGREEMENTS_TAG = "agreements_tag";
  private static final String DEVICES_TAG = "devices_frag";
  private static final String LOGIN_TAG = "login_frag";
  private static final String ERROR_FORM_TAG = "error_form";
  private static final String ADD_DEVICE_TAG = "add_device_tag";
  private static final String DEV_LIMIT_TAG = "dev_limit_tag";
  /**
   * Intent extra holding a link to open. processIntent removes it after reading, so handling the
   * same Intent object again does not follow the link a second time.
   */
  public static final String PARAM_URL = "param_url";
  /**
   * Time in milliseconds of the back press that last showed the "press back twice" toast. It
   * starts at 0, so the first press always takes the toast branch.
   */
  private long lastBackClick;
  /**
   * Found by DRAWER_TAG or created in setup. It must be assigned before
   * updateCurrentAppContentIndicator, showSearch or onBackPressed dereference it.
   */
  private NavigationFragment navigationFragment;

  @ViewById(R.id.toolbar) protected Toolbar toolbar;
  @ViewById protected DrawerLayout drawerLayout;
  @ViewById protected FrameLayout snackbarAnchor;
  /**
   * A link that arrived while the app was not operational or the user was logged out. It is kept
   * across recreation and consumed by followUrl once updateMainFlowState reaches the home screen.
   */
  @InstanceState protected String urlToFollow;

  @Pref
  protected PreferencesManager_ preferencesManager;

  @Bean protected SubscriberDetailManager subscriberDetailManager;
  @Bean protected RecordingsManager recordingsManager;
  @Bean protected CurrentEpgProvider epgProvider;
  @Bean protected EpgCategoryProvider epgCategoryProvider;
  @Bean protected ChannelsCategoryProvider channelsCategoryProvider;
  @Bean protected EventBus bus;
  @Bean protected ReminderStarter reminderStarter;
  @Bean protected PlayerConfigurationManager playerConfigurationManager;
  @Bean protected EpgManager epgManager;
  /**
   * A second EpgManager bean, reset together with epgManager when the app exits through the back
   * key.
   */
  @Bean protected EpgManager allEpgProvider;
  @Bean protected Strings strings;
  @Bean protected EpgProgramDetailsManager epgProgramDetailsManager;
  @Bean protected AppStateController appStateController;
  @Bean protected LoginManager loginManager;
  @Bean protected ToastUtils toastUtils;
  @Bean protected SearchEpgManager searchEpgManager;
  @Bean protected DevicesProvider devicesProvider;
  @Bean protected ErrorManager errorManager;
  @Bean ActionHelper actionHelper;

  /**
   * Cached result of getCurrentUiState. It is refreshed only in updateCurrentAppContentIndicator
   * and forced back to Other in onPause.
   */
  private UiState uiState = UiState.Other;
  /**
   * Set the first time the app state is seen as operational, so onReadyToGo runs once. Because it
   * survives recreation, a recreated activity instead takes the fragment-count branch in
   * updateAppState.
   */
  @InstanceState
  boolean wasStarted;
  /**
   * The error snackbar currently shown, or null. closeError dismisses it and clears it.
   */
  Snackbar snackbar;
  /**
   * A running instance that receives a new Intent runs it through processIntent, so a link extra
   * is followed without recreating the activity.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    processIntent(intent);
  }

  public UiState getUiState() {
    return uiState;
  }

  private void log(String s) {
    Timber.i("MAINA: " + s);
  }


  /**
   * True only when the cached state is Channels and no fragment tagged EPG_TAG exists. The cached
   * state can lag behind the fragments between updates.
   */
  public boolean isTvActive() {
    return getUiState() == UiState.Channels && getSupportFragmentManager().findFragmentByTag(EPG_TAG) == null;
  }


  public void showReminders() {
    BaseFragment fragment = RemindersFragment_.builder().build();
    replaceFragment(fragment, REMINDERS_TAG, true);
  }

  /**
   * An external contact URL wins when it is non-empty and actionHelper.browse reports success.
   * Otherwise the in-app contact form opens in the detail slot on the back stack.
   */
  public void showContactForm() {
    if (!TextUtils.isEmpty(appStateController.getContactUrl()) && actionHelper.browse(this, appStateController.getContactUrl())) {
      return;
    }
    BaseFragment fragment = ContactFormFragment_.builder().build();
    replaceFragmentAsDetail(fragment, ERROR_FORM_TAG, true);
  }

  /**
   * Starts in portrait. updateCurrentAppContentIndicator later unlocks orientation for tablets and
   * for video.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    System.out.println("appver " + strings.getAppVersion());
    lockOrientationPortrait();
  }

  /**
   * Reads PARAM_URL from the extras and removes it from the Intent before acting, so a second call
   * with the same Intent does nothing. An Intent without extras is ignored. Any exception is sent
   * to Crashlytics rather than crashing the activity.
   */
  private void processIntent(Intent intent) {
    try {
      log("NEW INTENT: " + intent);
      if (intent.getExtras() == null) {
        return;
      }
      log("NEW INTENT: " + ToStringHelper.toJson(intent.getExtras().keySet()));
      String paramUrl = intent.getExtras().getString(PARAM_URL);
      intent.removeExtra(PARAM_URL);
      if (!TextUtils.isEmpty(paramUrl)) {
        log("NEW INTENT: param_url=" + paramUrl);
        followUrl(paramUrl);
        return;
      }
    }catch (Exception e){
      Crashlytics.logException(e);
    }
  }

  @Subscribe
  public void onEvent(AppStateController.Changed data) {
    updateAppState();
  }

  /**
   * Splash state puts the splash fragment in the root slot, with no back stack entry, if it is
   * missing. Operational state removes the splash fragment. On the first operational pass it
   * starts the flow; on later passes it re-runs the flow only when fewer than two non-null
   * fragments exist. For example, if only the navigation drawer fragment survived, c is 1 and the
   * flow restores a screen. In any other state, only the drawer is updated.
   */
  private void updateAppState() {
    updateDrawerState();
    Fragment fragment = getSupportFragmentManager().findFragmentByTag(SPLASH_TAG);
    if (appStateController.isSplash()) {
      if (fragment == null) {
        addNewFragment(SplashFragment_.builder().build(), SPLASH_TAG, false);
      }
    } else if (appStateController.isOperational()) {
      if (fragment != null) {
        getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
      }
      if(!wasStarted) {
        wasStarted = true;
        onReadyToGo();
      }else{
        // getFragments may contain null slots, so only non-null entries are counted.
        List<Fragment> frags = getSupportFragmentManager().getFragments();
        int c = 0;
        if(frags != null){
          log("frags " + frags.size());
          for (Fragment f : frags) {
            if(f != null){
              log("frags frag, " + f);
              c++;
            }

          }
        }
        if(frags == null || c < 2){
          updateMainFlowState();
        }
      }

    }
  }

  /**
   * The drawer stays locked closed during splash or while logged out, and is unlocked only when
   * both conditions clear. The search item follows login state but exists only after
   * onCreateOptionsMenu has run.
   */
  private void updateDrawerState() {
    int modeLocked = DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
    if (!appStateController.isSplash()) {
      if (loginManager.isLoggedIn()) {
        modeLocked = DrawerLayout.LOCK_MODE_UNLOCKED;
      }
    }
    drawerLayout.setDrawerLockMode(modeLocked);
    if (searchMenuItem != null) {
      searchMenuItem.setVisible(loginManager.isLoggedIn());
    }
  }

  private void onReadyToGo() {
    Timber.i("ready to go");
    updateMainFlowState();
  }

  /**
   * Runs after view injection. It wires the toolbar burger to open the drawer and hides the
   * keyboard whenever the drawer closes. It then initialises app state, attaches the navigation
   * fragment, installs the back stack listener, handles the launch Intent's link and starts
   * loading subscriber details.
   */
  @AfterViews
  protected void setup() {
    setSupportActionBar(toolbar);
    toolbar.setNavigationIcon(R.drawable.ic_burger);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        drawerLayout.openDrawer(Gravity.LEFT);
      }
    });

    drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
      @Override
      public void onDrawerSlide(View drawerView, float slideOffset) {

      }

      @Override
      public void onDrawerOpened(View drawerView) {

      }

      @Override
      public void onDrawerClosed(View drawerView) {
        AndroidUtils.hideKeyboard(drawerView);
      }

      @Override
      public void onDrawerStateChanged(int newState) {

      }
    });
    appStateController.initializeIfNeeded();
    // After recreation the FragmentManager has already restored the drawer fragment. Looking it up
    // by tag avoids adding a second copy.
    navigationFragment = (NavigationFragment) getSupportFragmentManager().findFragmentByTag(DRAWER_TAG);
    if (navigationFragment == null) {
      navigationFragment = NavigationFragment_.builder().build();
      getSupportFragmentManager().beginTransaction().add(R.id.navigationDrawerContainer, navigationFragment, DRAWER_TAG).commitAllowingStateLoss();
    }
    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    getSupportActionBar().setHomeButtonEnabled(true);
    // Each push or pop refreshes the cached state, toolbar and orientation, and dismisses any
    // error snackbar shown for the previous screen. ViewHierarchyUpdated is posted on every
    // change, unlike ViewHierarchyChanged.
    getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
      @Override public void onBackStackChanged() {
        updateCurrentAppContentIndicator();
        clearErrorForPrevView();

        bus.post(new ViewHierarchyUpdated());
      }
    });
    processIntent(getIntent());
    subscriberDetailManager.load();
  }

  /**
   * While the app is not operational or the user is logged out, the link is only stored and
   * nothing opens. Otherwise the stored link is cleared first, and a non-empty link is handed to
   * actionHelper, with exceptions logged to Crashlytics. A null or empty argument just clears the
   * pending link.
   */
  private void followUrl(String paramUrl) {
    if (!appStateController.isOperational() || !loginManager.isLoggedIn()) {
      urlToFollow = paramUrl;
      return;
    }
    urlToFollow = null;
    if (!TextUtils.isEmpty(paramUrl)) {
      try {
        actionHelper.follow(paramUrl);
      }catch (Exception e){
        Crashlytics.logException(e);
      }
    }
  }


  public void showParentPin(ParentPinFragment.PostAction action) {
    showParentPin(action, null);
  }

  /**
   * The action must be non-null, or the JUnit assertion throws. An existing PIN fragment makes the
   * call a no-op, so repeated parental-lock events do not stack PIN screens. liveId may be null.
   */
  public void showParentPin(ParentPinFragment.PostAction action, Integer liveId) {
    Assert.assertNotNull(action);
    Fragment existingPinFragment = getSupportFragmentManager().findFragmentByTag(PARENT_PIN_TAG);
    if (existingPinFragment != null)
      return;
    replaceFragmentAsDetail(ParentPinFragment_.builder().postAction(action).liveId(liveId).build(), PARENT_PIN_TAG, true);
  }


  /**
   * Chooses the tablet or phone EPG fragment with the channel preselected, and places it in the
   * main slot on the back stack.
   */
  public void showEpg(int channelIndex) {
    stopMiniVideos();
    replaceFragment(isTablet()?EpgFragmentTab_.builder().currentChannelId(channelIndex).build():EpgFragmentPhone_.builder().currentChannelId(channelIndex).build(), EPG_TAG, true);
  }


  /**
   * Pops every back stack entry from the last EPG_TAG entry upward, so only one EPG entry remains
   * after the new one is added. A failed pop, for example after state has been saved, is ignored.
   * The EPG then opens in the detail slot, focused on the program and start date.
   */
  public void showTvProgramDetails(int channelIndex, int productId, Date startDate) {
    stopMiniVideos();

    try {
      getSupportFragmentManager().popBackStackImmediate(EPG_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    } catch(Exception e) {

    }

    replaceFragmentAsDetail(isTablet()?EpgFragmentTab_.builder().currentChannelId(channelIndex).programId(productId).startDate(startDate).build():EpgFragmentPhone_.builder().currentChannelId(channelIndex).programId(productId).startDate(startDate).build(), EPG_TAG, true);
  }

  /**
   * Clears history and reloads recordings, then clears the EPG category selection before building
   * the screen.
   */
  public void showEpg() {
    dropHistory();
    stopMiniVideos();

    recordingsManager.reloadEasy();
    epgCategoryProvider.selectNone(true);
    if (isTablet()) {
      EpgFragmentTab fragment = EpgFragmentTab_.builder().build();
      replaceFragment(fragment, EPG_TAG, true);
    } else {
      EpgFragmentPhone fragment = EpgFragmentPhone_.builder().build();
      replaceFragment(fragment, EPG_TAG, true);
    }
  }

  /**
   * Clears history and shows the channel grid in the main slot under TV_TAG, so getCurrentUiState
   * maps it to Channels.
   */
  public void showChannelsGrid() {
    stopMiniVideos();
    dropHistory();
    BaseFragment fragment = ChannelsGridFragment_.builder().build();
    replaceFragment(fragment, TV_TAG, true);
  }

  /**
   * A negative program id means there is no concrete program: the EPG of the program's live
   * channel opens when liveId is set, and nothing happens otherwise. For example, id -1 and liveId
   * 7 call showEpg(7). Otherwise earlier product entries are popped first. Catch-up programs open
   * the catch-up player under VIDEO_TAG, replacing earlier video entries; all others open program
   * details.
   */
  public void showTvProgramDetails(EpgProgram program, String url) {

    if (program.getId() < 0) {
      if (program.getLiveId() != null) {
        showEpg(program.getLiveId());
      }
    } else {
      dropProductsHistory();
      if (program.isCatchupAvailable()) {
        dropVideosHistory();
        stopMiniVideos();
        BaseFragment fragment = CatchupFragment_.builder().productId(program.getId()).shareUrl(url).build();
        replaceFragmentAsDetail(fragment, VIDEO_TAG, true);
      } else {
        BaseFragment fr = ProgramDetailsFragment_.builder().programId(program.getId()).shareUrl(url).build();
        replaceFragmentAsDetail(fr, PRODUCT_TAG, true);
      }
    }
  }

  public void showChannel(Epg epg) {
    showChannel(epg.getId());
  }

  /**
   * Pops previous video entries before opening the live player, so back does not walk through
   * several players. The tablet or phone player is chosen and placed in the detail slot.
   */
  public void showChannel(Integer channelIndex) {
    dropVideosHistory();
    stopMiniVideos();
    if (isTablet()) {
      VideoFragmentTab fragment = VideoFragmentTab_.builder().productId(channelIndex).productType("LIVE").build();
      replaceFragmentAsDetail(fragment, VIDEO_TAG, true);
    } else {
      VideoFragment fragment = VideoFragment_.builder().productId(channelIndex).productType("LIVE").build();
      replaceFragmentAsDetail(fragment, VIDEO_TAG, true);
    }
  }

  /**
   * Switches between a landscape lock and an unlocked orientation; the lock helpers come from the
   * base activity.
   */
  public void toggleFullscreen() {
    if (isLandscapeLocked()) {
      unlockOrientation();
    } else {
      lockOrientationLandscape();
    }
  }

  /**
   * Mini video fragments that subscribe to this event remove themselves; the activity holds no
   * reference to them.
   */
  public void stopMiniVideos() {
    bus.post(new MiniVideoFragmentV.RemoveOtherMiniVideos());
  }

  @Click
  protected void logo() {
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  /**
   * Shows favorites in the main slot on the back stack; getCurrentUiState maps it to Remembered.
   */
  public void showRemembered() {
    stopMiniVideos();
    BaseFragment fragment = FavoritesFragmentV_.builder().build();
    replaceFragment(fragment, FAVORITES_TAG, true);
  }

  public void showInfoMessage(int messageResId) {
    new MaterialDialog.Builder(this).title(R.string.app_name).content(messageResId).positiveText(R.string.ok).show();
  }

  /**
   * Pops the last PRODUCT_TAG entry and everything above it. An IllegalStateException, which
   * occurs when state has already been saved, is swallowed and nothing is popped.
   */
  public void dropProductsHistory() {
    try {
      getSupportFragmentManager().popBackStackImmediate(PRODUCT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    } catch(IllegalStateException e) {
    }
  }

  /**
   * Same pattern as dropProductsHistory, for entries named VIDEO_TAG.
   */
  public void dropVideosHistory() {
    try {
      getSupportFragmentManager().popBackStackImmediate(VIDEO_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    } catch(IllegalStateException e) {
    }
  }

  /**
   * Resets the channel category selection, then shows the tablet or phone channel switcher under
   * TV_TAG.
   */
  public void showChannels() {
    dropHistory();
    stopMiniVideos();
    channelsCategoryProvider.selectNone(true);
    BaseFragment fragment;
    if (isTablet()) {
      fragment = ChannelsSwitchingFragmentTab_.builder().build();
    } else {
      fragment = ChannelsSwitchingFragment_.builder().build();
    }
    replaceFragment(fragment, TV_TAG, true);
  }

  /**
   * Makes the TV online screen the root. Login, device, agreements and limit screens are removed
   * and history is dropped. The old TV online fragment is removed so a fresh one is built. It is
   * placed in the root slot without a back stack entry, so replaceFragment refreshes the state
   * itself.
   */
  public void showHome() {
    removeAllDetailFragments();
    dropHistory();
    removeFragment(TV_ONLINE_TAG);
    BaseFragment fragment;
    if (isTablet()) {
      fragment = TvOnlineFragmentTab_.builder().build();
    } else {
      fragment = TvOnlineFragment_.builder().build();
    }
    replaceFragment(fragment, TV_ONLINE_TAG, false);
  }

  private void removeAllDetailFragments() {
    removeFragment(LOGIN_TAG);
    removeFragment(ADD_DEVICE_TAG);
    removeFragment(AGREEMENTS_TAG);
    removeFragment(DEV_LIMIT_TAG);
  }

  /**
   * Does nothing when no fragment has the tag; the removal may be committed after state is saved.
   */
  private void removeFragment(String tag) {
    Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
    if (fragment == null) return;
    getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
  }

  public void closeNavigationDrawer() {
    drawerLayout.closeDrawer(Gravity.LEFT);
  }

  /**
   * Registers for bus and error events before updateAppState, so changes it triggers reach this
   * activity. It then refreshes the cached state, which was forced to Other in onPause.
   */
  @Override
  protected void onResume() {
    super.onResume();
    bus.register(this);
    errorManager.register(this);
    updateAppState();
    updateCurrentAppContentIndicator();
  }

  /**
   * Unregisters before posting OnPause, so this activity does not receive its own event. Resetting
   * the state makes isTvOnlineActive false while paused.
   */
  @Override
  protected void onPause() {
    super.onPause();
    errorManager.unregister(this);
    bus.unregister(this);
    bus.post(new OnPause());
    uiState = UiState.Other;
  }

  public boolean isTvOnlineActive() {
    return uiState == UiState.TvOnline;
  }

  /**
   * Looks up tags in a fixed order: device limit, video, favorites, reminders, settings, EPG, TV,
   * then TV online. The first fragment found decides the result, and its class maps to a state.
   * For example, when both EPG_TAG and TV_TAG fragments exist, the EPG one is chosen and the
   * result is Epg. A tagged fragment of an unlisted class, or no fragment at all, gives Other.
   */
  public UiState getCurrentUiState() {
    Fragment activeFragment = getSupportFragmentManager().findFragmentByTag(DEV_LIMIT_TAG);
    if (activeFragment == null) {
      activeFragment = getSupportFragmentManager().findFragmentByTag(VIDEO_TAG);
    }
    if (activeFragment == null) {
      activeFragment = getSupportFragmentManager().findFragmentByTag(FAVORITES_TAG);
    }
    if (activeFragment == null) {
      activeFragment = getSupportFragmentManager().findFragmentByTag(REMINDERS_TAG);
    }
    if (activeFragment == null)
    {
      activeFragment = getSupportFragmentManager().findFragmentByTag(SETTINGS_TAG);
    }
    if (activeFragment == null) {
      activeFragment = getSupportFragmentManager().findFragmentByTag(EPG_TAG);
    }
    if (activeFragment == null) {
      activeFragment = getSupportFragmentManager().findFragmentByTag(TV_TAG);
    }
    if (activeFragment == null) {
      activeFragment = getSupportFragmentManager().findFragmentByTag(TV_ONLINE_TAG);
    }

    log("CURRENT FRAG: " + activeFragment);
    if (activeFragment instanceof DeviceLimitFragment) {
      return UiState.DeviceLimit;
    }
    if (activeFragment instanceof VideoFragment || activeFragment instanceof CatchupFragment) {
      return UiState.Video;
    }

    if (activeFragment instanceof SettingsFragment) {
      return UiState.Settings;
    }
    if (activeFragment instanceof FavoritesFragmentV) {
      return UiState.Remembered;
    }
    if (activeFragment instanceof ChannelsSwitchingFragmentTab || activeFragment instanceof ChannelsSwitchingFragment || activeFragment instanceof ChannelsWithProgramsFragment || activeFragment instanceof ChannelsGridFragment) {
      return UiState.Channels;
    }
    if (activeFragment instanceof TvOnlineFragment || activeFragment instanceof TvOnlineFragmentTab || activeFragment instanceof TvOnlineFragmentOldTab) {
      return UiState.TvOnline;
    }
    if (activeFragment instanceof RemindersFragment) {
      return UiState.Reminders;
    }
    if (activeFragment instanceof EpgFragmentPhone || activeFragment instanceof EpgFragmentTab) {
      return UiState.Epg;
    }


    return UiState.Other;
  }

  public static enum UiState {
    TvOnline, Channels, Settings, Remembered, Other, Epg, Reminders, Video, Contact, DeviceLimit
  }

  /**
   * Video unlocks orientation so the player can rotate. Every other state resets system UI flags
   * to LAYOUT_STABLE, then unlocks tablets and locks phones to portrait. The drawer, logo and
   * title are then refreshed. The logo shows only on TvOnline, and only Channels and Epg get a
   * title. ViewHierarchyChanged is posted only when the state actually differs from before.
   */
  private void updateCurrentAppContentIndicator() {
    UiState prevState = uiState;
    uiState = getCurrentUiState();
    if (uiState == UiState.Video) {
      unlockOrientation();
    } else {
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
      if (isTablet()) {
        unlockOrientation();
      } else {
        lockOrientationPortrait();
      }
    }
    navigationFragment.update();
    if (uiState == UiState.TvOnline) {
      toolbar.findViewById(R.id.logo).setVisibility(View.VISIBLE);
    } else {
      toolbar.findViewById(R.id.logo).setVisibility(View.GONE);
    }
    switch (uiState) {
      case Channels:
        toolbar.setTitle(R.string.tv);
        break;
      case Epg:
        toolbar.setTitle(R.string.menu_title_epg);
        break;
      default:
        toolbar.setTitle("");
    }

    if (uiState != prevState) {
      bus.post(new ViewHierarchyChanged());
    }
  }

  /**
   * Opens the drawer and switches the navigation fragment to its search view.
   */
  public void showSearch() {
    drawerLayout.openDrawer(Gravity.LEFT);
    navigationFragment.showSearch();
  }

  /**
   * Null until the options menu is created; updateDrawerState checks for that.
   */
  MenuItem searchMenuItem;

  /**
   * Keeps the search item so its visibility can follow login state.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    getMenuInflater().inflate(R.menu.search, menu);
    this.searchMenuItem = menu.findItem(R.id.menu_search);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.menu_search) {
      showSearch();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Clears history, then shows settings in the main slot on the back stack.
   */
  public void showSettings() {
    dropHistory();
    replaceFragment(SettingsFragment_.builder().build(), SETTINGS_TAG, true);
  }

  public void hideKeyboard() {
    AndroidUtils.hideKeyboard(drawerLayout);
  }

  /**
   * When a video or product screen is present, a tablet player's open remote or a visible channel
   * picker is closed first and consumes the press. The player is checked, or the EPG fragment when
   * no player exists. An open drawer is checked here only when neither screen is present; search
   * inside it is cancelled before the drawer closes. Next, a back stack entry is popped, ignoring
   * IllegalStateException after state is saved. Then the drawer is checked again. Only after all
   * that does the exit logic run.
   */
  @Override
  public void onBackPressed() {
    if (getSupportFragmentManager().findFragmentByTag(VIDEO_TAG) != null || getSupportFragmentManager().findFragmentByTag(PRODUCT_TAG) != null) {
      Fragment fragment = getSupportFragmentManager().findFragmentByTag(VIDEO_TAG);
      if (fragment == null) {
        fragment = getSupportFragmentManager().findFragmentByTag(EPG_TAG);
      }
      if (fragment instanceof VideoFragmentTab) {
        VideoFragmentTab videoFragmentTab = (VideoFragmentTab) fragment;
        if (videoFragmentTab.isRemoteOpen()) {
          videoFragmentTab.onCloseRemoteControl();
          return;
        }
      } else if (fragment instanceof ChannelPickerFragment.ChannelPickerParent) {
        ChannelPickerFragment.ChannelPickerParent channelsPickerParent = (ChannelPickerFragment.ChannelPickerParent) fragment;
        if (channelsPickerParent.isPickerVisible()) {
          channelsPickerParent.hideChannelPicker();
          return;
        }
      }
    } else if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
      if (navigationFragment.isSearchVisible()) {
        navigationFragment.cancelSearch();
      } else {
        drawerLayout.closeDrawer(Gravity.LEFT);
      }
      return;
    }
    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
      try {
        super.onBackPressed();
      } catch(IllegalStateException e) {

      }
      return;
    } else if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
      if (navigationFragment.isSearchVisible()) {
        navigationFragment.cancelSearch();
      } else {
        drawerLayout.closeDrawer(Gravity.LEFT);
      }
      return;
    } else if (System.currentTimeMillis() - lastBackClick > 1500) {
      // exiting needs a second back press within 1.5 s
      lastBackClick = System.currentTimeMillis();
      toastUtils.displayShort(R.string.press_back_x2);
    } else {
      // Cached providers are reset before finishing. The app state reset is posted to run on a
      // later pass of the main looper, after super.onBackPressed has returned.
      devicesProvider.reset();
      epgProvider.reset();
      epgManager.reset();
      allEpgProvider.reset();
      super.onBackPressed();
      new Handler().post(new Runnable() {
        @Override public void run() {
          appStateController.reset();
        }
      });
    }
  }

  /**
   * Posted from onPause for other subscribers.
   */
  public class OnPause {
  }

  /**
   * Posted on every back stack change, even when the UI state stays the same.
   */
  public class ViewHierarchyUpdated {
  }

  /**
   * Posted only when updateCurrentAppContentIndicator finds a different UI state.
   */
  public class ViewHierarchyChanged {
  }

  /**
   * Login or logout changes both the drawer lock and which screen the flow shows.
   */
  @Subscribe
  public void onEvent(LoginManager.LoginStatusChanged event) {
    updateDrawerState();
    updateMainFlowState();
  }

  /**
   * The gates are checked in order: logged in, all agreements accepted, device created, no device
   * limits. The first failing gate decides the screen. Only the final home branch dismisses the
   * error snackbar and follows any link stored in urlToFollow.
   */
  protected void updateMainFlowState() {
    if (loginManager.isLoggedIn()) {
      if (!preferencesManager.allAgreementsAccepted().get()) {
        log("MFS show agreements");
        showAgreements();
      } else {
        if (!preferencesManager.isDeviceCreated().get()) {
          log("MFS show device creator");
          showDeviceCreator(appStateController.getLimit());
        } else {
          if (shouldShowLimit()) {
            log("MFS show limits");
            showDeviceLimit(null, appStateController.getLimit());
          } else {
            log("MFS show home");
            closeError();
            showHome();
            followUrl(urlToFollow);
          }
        }
      }
    } else {
      log("MFS show login");
      showLogIn();
    }
  }

  /**
   * Logs the current limits as JSON, then defers to appStateController.hasLimits.
   */
  private boolean shouldShowLimit() {
    Timber.d("MFS: " + ToStringHelper.toJson(appStateController.getLimits()));
    return appStateController.hasLimits();
  }

  /**
   * Uses the two-argument detail replace, so no back stack entry is created and back cannot return
   * behind this gate.
   */
  private void showDeviceCreator(Limit limit) {
    toastUtils.dev("add device, limit " + limit);
    dropHistory();
    BaseFragment fragment = AddDeviceFragment_.builder().limit(limit).build();
    replaceFragmentAsDetail(fragment, ADD_DEVICE_TAG);
  }

  /**
   * Like the device creator, agreements replace the detail slot without a back stack entry.
   */
  private void showAgreements() {
    toastUtils.dev("agreements");
    dropHistory();
    BaseFragment fragment = AgreementsFragment_.builder().build();
    replaceFragmentAsDetail(fragment, AGREEMENTS_TAG);
  }

  /**
   * Flow changes, accepted agreements and an added device each re-run the gate chain in
   * updateMainFlowState.
   */
  @Subscribe
  public void onEvent(AppStateController.FlowChanged event) {
    updateMainFlowState();
  }

  @Subscribe
  public void onEvent(LoginManager.AgreementsUpdated event) {
    updateMainFlowState();
  }

  @Subscribe
  public void onEvent(AddDeviceManager.DeviceAdded updated) {
    updateMainFlowState();
  }

  /**
   * Clears history and the product queued for reload, then shows login in the detail slot with no
   * back stack entry.
   */
  public void showLogIn() {
    dropHistory();
    loginManager.clearProductToReload();
    BaseFragment fragment = LoginFragment_.builder().build();
    replaceFragmentAsDetail(fragment, LOGIN_TAG);
  }

  /**
   * addNewFragment with true puts the devices list in the detail slot on the back stack.
   */
  public void openDevicesList() {
    BaseFragment fragment = DevicesFragment_.builder().build();
    addNewFragment(fragment, DEVICES_TAG, true);
  }

  @Subscribe
  public void onShowLoginScreenMessage(ShowLoginScreen event) {
    showLogIn();
  }

  /**
   * An event that any component can post to force the login screen.
   */
  public static class ShowLoginScreen {
  }

  /**
   * deviceId is passed to the fragment as its device name. The screen replaces the detail slot
   * without a back stack entry, so getCurrentUiState then finds DEV_LIMIT_TAG first.
   */
  public void showDeviceLimit(String deviceId, Limit limit) {
    log("show device limit fragment");
    dropHistory();
    DeviceLoginLimitFragment f = DeviceLoginLimitFragment_.builder().limit(limit).deviceName(deviceId).build();

    log("device limit fragment 3");

    replaceFragmentAsDetail(f, DEV_LIMIT_TAG);
  }

  /**
   * Priority -1 means this runs after subscribers with the default priority 0 on the same delivery
   * thread. The limit screen goes on the back stack with the channel's live id.
   */
  @Subscribe(priority = -1)
  public void onEvent(PlayerConfigurationManager.DeviceLimitExceeded event) {
    log("device limit fragment");
    DeviceLimitFragment f = DeviceLimitFragment_.builder().liveId(event.getLiveId()).build();
    log("device limit fragment 2");
    replaceFragmentAsDetail(f, DEV_LIMIT_TAG, true);
  }

  /**
   * Queues a PIN prompt whose post action is retryLastConfiguration; showParentPin ignores it if a
   * prompt is already shown.
   */
  @Subscribe(priority = -1)
  public void onEvent(PlayerConfigurationManager.ParentalControlLock event) {
    log("parent pin fragment");
    showParentPin(ParentPinFragment.PostAction.retryLastConfiguration);
  }

  /**
   * With a back stack entry, the fragment goes to the detail slot and the back stack listener
   * refreshes the state. Without one, it goes to the root slot and nothing refreshes the state,
   * unlike the replace methods.
   */
  protected void addNewFragment(BaseFragment fr, String tag, boolean addToBackStack) {
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    int container = addToBackStack ? R.id.detail_container : R.id.innerContainer;
    ft.replace(container, fr, tag);
    if (addToBackStack) {
      ft.addToBackStack(tag);
    }
    ft.commitAllowingStateLoss();
  }

  /**
   * Runs pending transactions at once, so getCurrentUiState can find the new fragment by tag.
   * Without a back stack entry the listener does not fire, so the state is refreshed here
   * directly.
   */
  protected void replaceFragmentAsDetail(BaseFragment fr, String tag, boolean addToBackStack) {
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    int container = addToBackStack ? R.id.detail_container : R.id.innerContainer;
    ft.replace(container, fr, tag);
    if (addToBackStack) {
      ft.addToBackStack(tag);
    }
    ft.commitAllowingStateLoss();
    fm.executePendingTransactions();
    if (!addToBackStack) {
      updateCurrentAppContentIndicator();
    }
  }

  /**
   * Always targets the detail slot and never adds a back stack entry, which suits the gate screens
   * that back must not return behind.
   */
  protected void replaceFragmentAsDetail(BaseFragment fr, String tag) {
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    ft.replace(R.id.detail_container, fr, tag);
    ft.commitAllowingStateLoss();
    fm.executePendingTransactions();
    updateCurrentAppContentIndicator();
  }

  /**
   * Same pattern as replaceFragmentAsDetail, but back-stacked screens go to the main slot instead
   * of the detail slot.
   */
  protected void replaceFragment(BaseFragment fr, String tag, boolean addToBackStack) {
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    int container = addToBackStack ? R.id.container : R.id.innerContainer;
    ft.replace(container, fr, tag);
    if (addToBackStack) {
      ft.addToBackStack(tag);
    }

    ft.commitAllowingStateLoss();
    fm.executePendingTransactions();
    if (!addToBackStack) {
      updateCurrentAppContentIndicator();
    }
  }

  /**
   * Safe to call with no snackbar shown; clearing the field stops a later call from dismissing it
   * twice.
   */
  public void closeError() {
    if (snackbar != null) {
      snackbar.dismiss();
      snackbar = null;
    }
  }

  private void clearErrorForPrevView() {
    closeError();
  }

  /**
   * Called by ErrorManager while this activity is registered, between onResume and onPause. Any
   * previous snackbar is dismissed, and the new one stays until dismissed. A retry action appears
   * when the holder allows it. The text is recoloured and limited to three lines. Tapping the bar
   * itself dismisses it.
   */
  @Override
  public void dispatchError(final ErrorManager.ErrorHolder holder) {
    Timber.i("show error" + holder);
    closeError();
    final Snackbar sbar = Snackbar.make(snackbarAnchor, holder.getErrorMessage(), Snackbar.LENGTH_INDEFINITE).setCallback(new Snackbar.Callback() {
      @Override
      public void onDismissed(Snackbar snackbar, int event) {
        super.onDismissed(snackbar, event);

      }
    });
    if (holder.canRetry()) {
      sbar.setAction(getString(R.string.try_again), new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          holder.retry();
        }
      });
    }

    View view = sbar.getView().findViewById(R.id.snackbar_text);
    if (view instanceof TextView) {
      TextView tx = (TextView) view;
      tx.setTextColor(getResources().getColor(R.color.text_inv));
      tx.setMaxLines(3);
    }
    view = sbar.getView().findViewById(R.id.snackbar_action);
    if (view instanceof TextView) {
      TextView tx = (TextView) view;
      tx.setTextColor(getResources().getColor(R.color.text_accent));
    }
    sbar.getView().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        sbar.dismiss();
      }
    });
    sbar.show();
    snackbar = sbar;
  }

  /**
   * Set-top box conflicts from the recordings manager are shown as an error dialog, not the
   * snackbar.
   */
  @Subscribe
  public void onEvent(RecordingsManager.StbConflictError e) {
    toastUtils.showErrorDialog(this, strings.get(R.string.stb_conflict_error));
  }

  public void playLive(int liveId, String extra) {
    play(liveId, extra, "LIVE");
  }

  /**
   * A logged-out user is sent to login and nothing plays. Only the "LIVE" type triggers loading a
   * player configuration; other types fall through the switch with no effect.
   */
  private void play(int productId, String extra, String productType) {
    if (!loginManager.isLoggedIn()) {
      showLogIn();
      return;
    }

    switch(productType) {
      case "LIVE":
        playerConfigurationManager.loadForLive(productId);
        break;
    }
  }


}
