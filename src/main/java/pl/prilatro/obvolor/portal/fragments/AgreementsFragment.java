/*
 * List screen for user agreements. It shows a recycler whose adapter pulls its row count, each
 * agreement and the set of checked agreements through this fragment, and each of these calls is
 * forwarded to the shared login manager. While resumed, it redraws the list and the loading
 * indicator whenever the login manager posts a change or a login-status event. The accept button
 * asks the manager to save the agreements.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.LoginManager;
import pl.prilatro.obvolor.portal.models.Agreement;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.views.adapters.AgreementsAdapter;

@EFragment(R.layout.agreements)
public class AgreementsFragment extends BaseFragment implements AgreementsAdapter.AgreementsProvider {

    @Bean protected EventBus bus;
    @Bean protected LoginManager loginManager;
    @FragmentArg protected Integer liveId;
    @Bean protected AgreementsAdapter adapter;
    @ViewById protected RecyclerView recycler;
    @ViewById protected View loading;
    @ViewById protected Toolbar toolbar;

    /**
     * The adapter gets this fragment as its provider before it is attached, so the first layout
     * pass already has a data source; rows are laid out vertically and not reversed.
     */
    @AfterViews protected void setup() {
        if (toolbar != null) {
            toolbar.setTitle(R.string.agreement_frag_title);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_left_36);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    getActivity().onBackPressed();
                }
            });
        }
        adapter.setProvider(this);
        recycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recycler.setAdapter(adapter);
    }

    /**
     * The login manager is the only store behind the count, rows and checked set, so the adapter
     * always reflects its current state.
     */
    @Override
    public int getCount() {
        return loginManager.countAgreements();
    }

    @Override
    public Agreement getAgreement(int pos) {
        return loginManager.getAgreement(pos);
    }

    @Override
    public Set<Integer> getCheckedAgreements() {
        return loginManager.getCheckedAgreement();
    }

    @Override
    public void onResume() {
        super.onResume();

        bus.register(this);

        update();
    }

    /**
     * Unregistering before the parent pause stops events from reaching a fragment that is no
     * longer active.
     */
    @Override
    public void onPause() {
        bus.unregister(this);

        super.onPause();
    }

    @Subscribe
    public void onEvent(LoginManager.Changed event) {
        update();
    }

    @Subscribe
    public void onEvent(LoginManager.LoginStatusChanged event) {
        update();
    }

    /**
     * Redraws the whole list, because neither event type says which agreements changed.
     */
    private void update() {
        loading.setVisibility(loginManager.isLoading() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    /**
     * Only the save request starts here; the loading view and list refresh arrive later through
     * the bus events.
     */
    @Click protected void acceptButton() {
        loginManager.saveAgreements();
    }
}
