/*
 * Prepares EPG data for display. fill gives each channel with no programmes a single placeholder
 * programme titled with the no-program string. removeUnavailable drops channels whose isAvailable
 * is false when the hide-unavailable setting is on. The Epgs overloads build a new Epgs with the
 * same now value but pass the Epg objects themselves through.
 */
package pl.prilatro.obvolor.portal.utils;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.res.StringRes;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.HideUnavailableManager;
import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.models.Epgs;

@EBean(scope = EBean.Scope.Singleton)
public class NoProgramFix {

    @StringRes(R.string.no_program)
    protected String noProgramText;

    @Bean
    protected HideUnavailableManager hideUnavailableManager;


    /**
     * The returned Epgs shares its Epg objects with the input, and fill(Epg) changes them in
     * place, so the input's channels are modified too.
     */
    public Epgs fill(Epgs epgs) {
        Epgs e = new Epgs(epgs.getNow());
        for (Epg epg : epgs.getLives()) {
            e.getLives().add(fill(epg));
        }
        return e;
    }

    public Epg fill(Epg epg) {
        // The placeholder spans from the epoch to one millisecond after it and is added to the
        // list returned by getEpgProgrammes.
        if (epg.countPrograms() == 0) {
            EpgProgram noProgram = new EpgProgram();
            noProgram.setLiveId(epg.getId());
            noProgram.setTitle(noProgramText);
            noProgram.setSince(new Date(0));
            noProgram.setTill(new Date(1));
            epg.getEpgProgrammes().add(noProgram);
        }
        return epg;
    }

    public Epgs removeUnavailable(Epgs epgs) {
        // With the setting off, the same Epgs is returned rather than a new one, whereas the list
        // overload returns a fresh list in both cases.
        if (!hideUnavailableManager.isHideUnavailable()) return epgs;

        Epgs e = new Epgs(epgs.getNow());
        for (Epg epg : epgs.getLives()) {
            if (epg.isAvailable())
                e.getLives().add(epg);
        }
        return e;
    }

    public List<Epg> removeUnavailable(List<Epg> epgs) {
        if (!hideUnavailableManager.isHideUnavailable()) return Lists.newArrayList(epgs);

        List<Epg> e = Lists.newArrayList();
        for (Epg epg : epgs) {
            if (epg.isAvailable())
                e.add(epg);
        }
        return e;
    }
}
