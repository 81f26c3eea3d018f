/*
 * Keeps an EPG snapshot of live channels at the current moment: every channel, the subset that has
 * a program, and a lookup by channel id. Each load runs in the background with a request id.
 * update applies a result on the UI thread only if that id is still the latest, then posts Updated
 * on the bus. A change in the channel-category selection triggers reload, while reloadNoClear
 * fetches again and keeps the current data until the answer arrives.
 */
package pl.prilatro.obvolor.portal.managers;

import android.support.annotation.Nullable;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Calendar;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.models.Epgs;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.utils.NoProgramFix;

@EBean(scope = EBean.Scope.Singleton)
public class ChannelsProvider extends EpgProvider
{
	/**
	 * Every channel from the last accepted result, including channels with no programs.
	 */
	final List<Epg> listOfAll = Lists.newArrayList();
	private Set<Integer> changedChannels = Sets.newHashSet();

	@Bean
	protected LiveLogoProvider liveLogoProvider;
	@Bean
	protected CurrentTimeProvider currentTimeProvider;
	@Bean
	protected NoProgramFix noProgramFix;

	/**
	 * A selection change in ChannelsCategoryProvider, whose selection getMatrixParams sends,
	 * triggers a full reload.
	 */
	@Subscribe
	public void onEvent(ChannelsCategoryProvider.SelectionChanged allChanged)
	{
		reload();
	}

	@Override
	public void loadIfNeeded()
	{
		super.loadIfNeeded();
	}

	/**
	 * Skips while a load is running. Otherwise it bumps requestId, which invalidates any answer
	 * still in flight, and fetches without clearing or notifying first.
	 */
	public void reloadNoClear()
	{
		if(loading)
		{
			return;
		}

		loadInBackground(getMatrixParams(), ++requestId);
	}

	public int countAllChannels()
	{
		return listOfAll.size();
	}

	public Epg getChannelFromAll(int position)
	{
		return listOfAll.get(position);
	}

	/**
	 * Returns early when the channel is listed in changedChannels or a load is running. Otherwise
	 * it fetches everything again through reloadNoClear.
	 */
	public void reloadToUpdateChannel(int channelId)
	{
		if(changedChannels.contains(channelId))
		{
			// already appended - do not repeat
			return;
		}

		if(isLoading())
		{
			// dont fetch if already loading
			return;
		}

		reloadNoClear();
	}

	@Background
	@Override
	protected void loadInBackground(List<String> matrixParams, long id)
	{
		try
		{
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(currentTimeProvider.currentTimeMillis());

			Calendar calendarFrom = Calendar.getInstance();
			calendarFrom.setTimeInMillis(currentTimeProvider.currentTimeMillis());
			calendarFrom.set(Calendar.HOUR_OF_DAY, 23);
			calendarFrom.set(Calendar.MINUTE, 59);
			calendarFrom.set(Calendar.SECOND, 59);

			log("range " + calendar.getTime() + " - " + calendarFrom.getTime());

			long startTime = System.currentTimeMillis();
			// The fetched EPG passes through noProgramFix.fill here, and update later applies
			// removeUnavailable, so both steps run on every accepted result.
			Epgs result = client.getApi().getEpgByCategory(calendar.getTimeInMillis(), calendar.getTimeInMillis(), matrixParams);
			result = noProgramFix.fill(result);
			update(result, id);

			log("range time " + (System.currentTimeMillis() - startTime) + "ms");
		}
		catch(ApiException e)
		{
			onLoadError(e, id);
		}
	}

	public class Updated
	{

	}

	protected void notifyChanged()
	{
		bus.post(new Updated());
	}

	/**
	 * Time comes from currentTimeProvider, which update keeps in step with the server's now value.
	 */
	@Override
	protected long getSince()
	{
		return currentTimeProvider.currentTimeMillis();
	}

	@Override
	protected long getTill()
	{
		return getSince()+1000; // jedna sekunda
	}

	@Nullable
	public EpgProgram getChannelCurrentProgram(int channel)
	{
		// Returns null when the channel is unknown or has no programs. Otherwise it returns the
		// first program held for that channel.
		if(!map.containsKey(channel))
		{
			return null;
		}

		if(map.get(channel).countPrograms() == 0)
		{
			return null;
		}

		return map.get(channel).getEpgProgrammes().get(0);
	}

	public void reset()
	{
		listOfAll.clear();
		super.reset();
	}

	@UiThread
	void update(Epgs result, long id)
	{
		// Drops stale answers. If requests 3 and 4 were started, a late result for 3 sees
		// requestId 4 and is logged and ignored.
		if(id != requestId)
		{
			log("invalid request " + id + ", expected " + requestId);
			return;
		}

		result = noProgramFix.removeUnavailable(result);
		loading = false;
		changedChannels.clear();
		currentTimeProvider.updateServerTime(result.getNow());
		list.clear();

		listOfAll.clear();
		listOfAll.addAll(result.getLives());

		map.clear();
		// Every channel goes into map, but only channels with at least one program go into list.
		// With lives A (2 programs) and B (none), listOfAll and map hold both, while list holds
		// only A.
		for(Epg epg : result.getLives())
		{
			if(epg.countPrograms() > 0)
			{
				list.add(epg);
			}
			this.map.put(epg.getId(), epg);
		}

		notifyChanged();
	}


}
