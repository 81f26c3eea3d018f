/*
 * Shows the channel list from TvOnlineTabOldProvider in a vertical RecyclerView and hosts a
 * CategoryFragment in the categories container. setup attaches the adapter, posts a first sizing
 * pass and registers a global layout listener, which resizes items whenever the list's width or
 * height changes; onDestroyView removes that listener. Bus events arrive only between onResume and
 * onPause. Provider updates redraw the list, and hide-state changes trigger a full reload.
 * setOrientationAndSize creates the layout manager lazily, and the adapter's item width follows
 * the list's current width.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.activities.MainActivity;
import pl.prilatro.obvolor.portal.managers.HideUnavailableManager;
import pl.prilatro.obvolor.portal.managers.PreferencesManager_;
import pl.prilatro.obvolor.portal.managers.TvOnlineTabOldProvider;
import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.adapters.TvOnlineTabAdapterOld;

import timber.log.Timber;

@EFragment(R.layout.fragment_tv_online_tab)
public class TvOnlineFragmentOldTab extends BaseFragment implements TvOnlineTabAdapterOld.ChannelProvider {

	private static final String TAG_CATEGORIES = "tvo_categories_tag";

	private CategoryFragment categoryFragment;

	@Pref
	protected PreferencesManager_ preferencesManager;
	@ViewById
	protected RecyclerView recyclerView;
	@ViewById
	protected View loading;

	@Bean
	protected TvOnlineTabAdapterOld adapter;
	@Bean
	protected EventBus bus;
	@Bean
	protected TvOnlineTabOldProvider provider;
	@Bean
	protected ToastUtils toastUtils;

	private LinearLayoutManager layoutManager;

	@AfterViews
	protected void setup() {


		recyclerView.setHasFixedSize(true);

		// Create a new categoryFragment and add it to the FrameLayout
		categoryFragment = (CategoryFragment)getChildFragmentManager().findFragmentByTag(TAG_CATEGORIES);
		// The lookup by tag comes first so that a CategoryFragment the child fragment manager
		// already holds, for example one restored after recreation, is reused instead of adding a
		// second one.
		if (categoryFragment == null) {
				categoryFragment = CategoryFragment_.builder()
				.source(CategoryFragment.Source.TvOnline).build();
			getChildFragmentManager().beginTransaction().add(R.id.categories, categoryFragment, TAG_CATEGORIES).commit();
		}

		// Sizing is posted because the RecyclerView may not be measured yet during setup and could
		// report a width of zero.
		postMeasure();
		recyclerView.setAdapter(adapter);
		adapter.setChannelProvider(this);


		if (isFirstRun()) {
			provider.reload();
		}

		// The size recorded here may still be zero before the first layout. In that case the first
		// real layout counts as a change and triggers a resize.
		oldHeight = recyclerView.getHeight();
		oldWidth = recyclerView.getWidth();
		getView().getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
	}

	private void postMeasure() {

		new Handler().post(new Runnable() {  //Post new execution.
			@Override
			public void run() {
				// The fragment can be detached by the time the posted task runs, and then there is
				// no activity to read the orientation from.
				if (getActivity() == null) return;
				setOrientationAndSize(getActivity().getResources().getConfiguration().orientation, recyclerView.getWidth(), recyclerView.getHeight() );
			}
		});
	}

	int oldHeight;
	int oldWidth;
	final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			Timber.i("TOFT on global lay");
			if (recyclerView == null) return;
			// Resizing only on an actual change keeps each layout pass from feeding new item
			// widths back to the adapter.
			if (recyclerView.getHeight() != oldHeight || recyclerView.getWidth() != oldWidth) {
				oldHeight = recyclerView.getHeight();
				oldWidth = recyclerView.getWidth();
				Timber.i("TOFT lay changed " + recyclerView.getWidth() + " " + recyclerView.getHeight() );

				setOrientationAndSize(getActivity().getResources().getConfiguration().orientation
						, recyclerView.getWidth(),recyclerView.getHeight());
			}
		}
	};


	@Override
	public void onResume() {
		super.onResume();
		bus.register(this);
		update();

	}

	private void update() {
		loading.setVisibility(provider.isLoading() ? View.VISIBLE : View.GONE);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		// Unregistering before super.onPause means no bus event reaches the fragment once pausing
		// has begun.
		bus.unregister(this);
		super.onPause();
	}

	@Override
	public void programClicked(Epg epg, EpgProgram program) {
		getMainActivity().showChannel(epg);
	}

	@Override
	public Epg getItem(int position) {
		return provider.getItem(position);
	}

	@Override
	public int countChannels() {
		return provider.getCount();
	}

	@UiThread
	@Override
	public void notifyEpgInvalid(int liveId) {
		provider.reloadEasy();
	}

	@Override
	public boolean isOnTop() {
		if (getActivity() == null) return false;
		return getMainActivity().isTvOnlineActive();
	}

	@Subscribe
	public void onEvent(TvOnlineTabOldProvider.Updated event) {
		update();
	}

	@Subscribe
	public void onEvent(MainActivity.ViewHierarchyChanged event) {
		if (!isOnTop()) return;
		adapter.notifyDataSetChanged();
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		Timber.i("TOFT on global lay unregister");
		// The listener is removed while getView still returns the view, so the observer stops
		// calling back into this fragment.
		getView().getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
		super.onDestroyView();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Timber.i("TOFT config changed");
	}

	/**
	 * The orientation and height arguments are not read. The layout manager is created horizontal,
	 * then always switched to vertical, and only the width reaches the adapter.
	 */
	private void setOrientationAndSize(int orientation, int width, int height) {
		if(getActivity() == null) return;
		if (layoutManager == null) {
			log("no layout manager instance");
			layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
		}
		// The layout manager is attached only once, and later calls just adjust it.
		if (recyclerView.getLayoutManager() == null) {
			log("no layout manager set");
			recyclerView.setLayoutManager(layoutManager);
		}
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		adapter.setItemWidth(width);
	}

	@Override
	protected void log(String s) {
		// Every log line gets a common prefix so messages from this fragment can be filtered
		// together.
		Timber.i("TVOFT " + s);
	}

	@Subscribe
	public void onEvent(HideUnavailableManager.HideStateChanged event) {
		provider.reload();
	}
}
