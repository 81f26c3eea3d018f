/*
 * Base for TV screens that holds login and REST helpers and decides what picking a channel does.
 */
package pl.prilatro.obvolor.portal.fragments;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;

import pl.prilatro.obvolor.portal.managers.LoginManager;
import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.network.RestClient;

@EFragment
public class TvBaseFragment extends BaseFragment
{
    @Bean
    protected LoginManager loginManager;

    @Bean
    protected RestClient restClient;

    /**
     * Paid channels play live. Unpaid ones ask for login when signed out and do nothing when
     * signed in.
     */
    public void playChannel(Epg epg)
    {
        if (epg.isPaid())
        {
            getMainActivity().playLive(epg.getId(), epg.getTitle());
        }
        else if (!loginManager.isLoggedIn())
        {
            getMainActivity().showLogIn();
        }
    }
}
