/*
 * Feeds a RecyclerView with products by passing view creation and binding to an injected
 * ChannelGridAdapter, so every row uses the channel grid's holder. The product click listener is
 * the only data source. setup wires a ChannelProvider that reads counts, items (converted with
 * asEpg) and clicks through that listener. setup also registers the adapter on the event bus, so a
 * LiveLogoProvider change redraws all rows. The listener must be set before any count, bind or
 * click happens.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import junit.framework.Assert;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.activities.MainActivity;
import pl.prilatro.obvolor.portal.managers.LiveLogoProvider;
import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.Product;
import pl.prilatro.obvolor.portal.utils.EventBus;

import timber.log.Timber;

@EBean
public class UniversalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ConfigurableAdapter {

	@RootContext
	protected MainActivity activity;
	@Bean
	protected EventBus bus;

	private ProductClickListener productClickListener;

	@Bean
	protected ChannelGridAdapter channelGridAdapter;

	public interface ProductClickListener {
		void productClicked(Product product);

		int size();

		Product get(int position);
	}

	public void setProductClickListener(ProductClickListener productClickListener) {
		this.productClickListener = productClickListener;
	}

	private boolean vodAsProgram = true;

	@Subscribe
	public void onEvent(LiveLogoProvider.Changed event) {
		Timber.i("live logo provider updated");
		notifyDataSetChanged();
	}

	@AfterInject
	protected void setup() {
		channelGridAdapter.setChannelProvider(new ChannelGridAdapter.ChannelProvider() {
			@Override
			public void channelClicked(Epg epg) {
				// A channel click comes back as an Epg and is passed on to the listener as a
				// Product.
				productClickListener.productClicked(epg);
			}

			@Override
			public Epg getChannel(int position) {
				return productClickListener.get(position).asEpg();
			}

			@Override
			public int countChannels() {
				return productClickListener.size();
			}
		});
		bus.register(this);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// viewType is an ordinal produced by getItemViewType, so it indexes straight into the enum
		// values.
		final ViewType type = ViewType.values()[viewType];
		RecyclerView.ViewHolder result;
		switch (type) {
			case Live:
				result = channelGridAdapter.onCreateViewHolder(parent, 0);
				break;
			default:
				throw new RuntimeException("unsupported view type");
		}
		return result;
	}

	public void setVodAsProgram(boolean vodAsProgram) {
		this.vodAsProgram = vodAsProgram;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		final ViewType viewType = ViewType.values()[getItemViewType(position)];
		switch (viewType) {
			case Live:
				// Positions map one to one, so the channel grid adapter looks up the same position
				// through the provider wired in setup.
				channelGridAdapter.bindViewHolder((ChannelGridAdapter.ViewHolder) holder, position);
				break;
			default:
				throw new RuntimeException("unsupported view type");
		}
	}

	@Override
	public int getItemCount() {
		return productClickListener.size();
	}

	@Override
	public long getItemId(int position) {
		final Product product = productClickListener.get(position);
		return product.getId();
	}

	@Override
	public int getItemViewType(int position) {
		// Live products and all other products both map to Live, so the error branch in
		// onCreateViewHolder is not reached from here.
		final Product product = productClickListener.get(position);
		if (product.isLive()) {
			return ViewType.Live.ordinal();
		} else {
			Assert.assertFalse(false);
			return ViewType.Live.ordinal();
		}
	}

	private enum ViewType {
		Live,
	}

	@Override
	public RecyclerView.Adapter asAdapter() {
		return this;
	}

}
