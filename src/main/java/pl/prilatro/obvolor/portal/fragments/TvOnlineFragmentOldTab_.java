/*
 * Subclass that performs the injection and view binding declared by annotations on
 * TvOnlineFragmentOldTab. During onCreate, init_ fills the preference and bean fields and
 * registers this fragment with a notifier that is installed only for that call. onViewCreated then
 * fires onViewChanged, which looks up the views and calls setup. onDestroyView clears the view
 * references, and notifyEpgInvalid is routed to the main thread.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.PreferencesManager_;
import pl.prilatro.obvolor.portal.managers.TvOnlineTabOldProvider_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;
import pl.prilatro.obvolor.portal.views.adapters.TvOnlineTabAdapterOld_;

public final class TvOnlineFragmentOldTab_
		extends TvOnlineFragmentOldTab
		implements HasViews, OnViewChangedListener {

	private View contentView_;

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This fragment's notifier is installed so that the registration in init_ reaches it. The
		// previous notifier is restored afterwards so other objects are not registered here.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		// Returns null before onCreateView and after onDestroyView, when no content view is held.
		return (contentView_ == null) ? null : (T) contentView_.findViewById(id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView_ = super.onCreateView(inflater, container, savedInstanceState);
		// When the parent creates no view, the tab layout is inflated here instead.
		if (contentView_ == null) {
			contentView_ = inflater.inflate(R.layout.fragment_tv_online_tab, container, false);
		}
		return contentView_;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The view fields are cleared after super.onDestroyView, which still needs getView and
		// recyclerView. The parent's null checks on recyclerView depend on this clearing.
		contentView_ = null;
		recyclerView = null;
		loading = null;
	}

	private void init_(Bundle savedInstanceState) {
		preferencesManager = new PreferencesManager_(getActivity());
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		bus = EventBus_.getInstance_(getActivity());
		adapter = TvOnlineTabAdapterOld_.getInstance_(getActivity());
		provider = TvOnlineTabOldProvider_.getInstance_(getActivity());
		toastUtils = ToastUtils_.getInstance_(getActivity());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	public static FragmentBuilder_ builder() {
		return new FragmentBuilder_();
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// setup runs only after the views are assigned, because it dereferences recyclerView and
		// loading.
		recyclerView = (RecyclerView) hasViews.internalFindViewById(R.id.recyclerView);
		loading = hasViews.internalFindViewById(R.id.loading);
		setup();
	}

	@Override
	public void notifyEpgInvalid(final int liveId) {
		// The parent implementation is posted to the main thread with no delay.
		UiThreadExecutor.runTask("", new Runnable() {

			@Override
			public void run() {
				TvOnlineFragmentOldTab_.super.notifyEpgInvalid(liveId);
			}

		}

		, 0L);
	}

	public static class FragmentBuilder_
			extends FragmentBuilder<FragmentBuilder_, TvOnlineFragmentOldTab> {
		@Override
		public TvOnlineFragmentOldTab build() {
			// The builder creates this subclass rather than the parent, so that injection happens,
			// and passes on the arguments collected by the builder.
			TvOnlineFragmentOldTab_ fragment_ = new TvOnlineFragmentOldTab_();
			fragment_.setArguments(args);
			return fragment_;
		}
	}
}
