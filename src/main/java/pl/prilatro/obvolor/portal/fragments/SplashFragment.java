/*
 * Shows the splash layout and, while resumed, watches the app state controller. When the
 * controller reports an error, an error dialog appears, and dismissing it finishes the hosting
 * activity.
 */
package pl.prilatro.obvolor.portal.fragments;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.AppStateController;
import pl.prilatro.obvolor.portal.managers.LoginManager;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

@EFragment(R.layout.splash)
public class SplashFragment extends BaseFragment
{
    @Bean
    protected EventBus bus;
    @Bean
    protected LoginManager loginManager;
    @Bean
    protected RestClient restClient;
    @Bean
    protected AppStateController appStateController;
    @Bean
    protected ToastUtils toastUtils;

    @Override
    public void onPause()
    {
        // Unregisters before the base pause, mirroring onResume, which registers after the base
        // resume.
        bus.unregister(this);
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        bus.register(this);
        // Checks the current state at once, because changes posted while paused were not received.
        update();
    }

    @Subscribe
    public void onAppStateChanged(AppStateController.Changed changed)
    {
        update();
    }

    private void update()
    {
        if (appStateController.hasError())
        {
            toastUtils.showErrorDialog(getActivity(),
                    appStateController.getError(),
                    new ToastUtils.OnDismiss()
                    {
                        @Override
                        public void dismiss()
                        {
                            // The dialog may be dismissed after the fragment is detached, when
                            // getActivity returns null.
                            if (getActivity() != null)
                            {
                                getActivity().finish();
                            }
                        }
                    });
        }
    }
}
