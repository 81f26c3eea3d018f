/*
 * Follows the current EPG channel list to preload channel logos and to answer title lookups by EPG
 * id. When the bus delivers CurrentEpgProvider.Updated, loading has finished and at least one
 * channel exists, every channel's logo image is preloaded and a Changed event is posted. getTitle
 * starts a reload when the list is empty and no load is running, then looks the id up in the
 * current list, so an early call can return null before any data arrives.
 */
package pl.prilatro.obvolor.portal.managers;

import android.support.annotation.Nullable;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class LiveLogoProvider {
    @Bean
    protected CurrentEpgProvider allEpgProvider;

    @Bean
    protected EventBus bus;

    @Bean
    protected ImageLoaderBridge imageLoaderBridge;

    @AfterInject
    protected void setup(){
        bus.register(this);
    }

    @Subscribe
    public void onEvent(CurrentEpgProvider.Updated changed){
        // Skips the event while a load is running or when there are no channels, so no Changed
        // event is posted for those states.
        if(allEpgProvider.isLoading() || allEpgProvider.countChannels()<=0)
            return;
        for(int i = 0; i<allEpgProvider.countChannels();i++) {
            imageLoaderBridge.preloadLogoImage(allEpgProvider.getChannel(i));
        }
        notifyChanged();
    }

    @Nullable
    public String getTitle(Integer epgId){
        ensureLoaded();
        if(epgId==null)
            return null;

        Epg programme = allEpgProvider.getChannelById(epgId);
        if(programme==null)
            return null;

        return  programme.getTitle();
    }
    /**
     * Read only by the log line in notifyChanged.
     */
    int changeCounter =0;

    private void notifyChanged() {
        changeCounter++;
        log("LOGO CHANGE COUNTER " + changeCounter);
        bus.post(new Changed());
    }

    private void log(String msg){
        Timber.i("LLOGOPRV "+msg);
    }
    private void ensureLoaded(){
        if(!allEpgProvider.isLoading() && allEpgProvider.countChannels() ==0) {
            log("loading channels");
            allEpgProvider.reload();
        }
    }
    public class Changed{

    }

}
