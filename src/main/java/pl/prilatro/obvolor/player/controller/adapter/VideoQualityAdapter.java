/*
 * Lists quality choices as (label, value) pairs and colours the row whose value equals the current
 * quality. onBindViewHolder stores each value in the row's view tag. A click goes through an
 * internal listener that reads that tag back, updates the selection and rebinds every row. When
 * fixedBitrate is set, clicks do nothing and the caller's listener is never called.
 */
package pl.prilatro.obvolor.player.controller.adapter;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.annotation.LayoutRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilatro.obvolor.player.controller.R;

import java.util.ArrayList;
import java.util.List;

public class VideoQualityAdapter extends RecyclerView.Adapter<VideoQualityAdapter.ViewHolder> {
	/**
	 * This empty list is replaced in the constructor by the caller's list itself, not a copy.
	 */
	private List<Pair<String, Integer>> items = new ArrayList<>();

	private final Context context;
	private final LayoutInflater layoutInflater;
	private final View.OnClickListener onClickListener;
	private final View.OnClickListener onClickListenerInternal;

	private int currentQuality;

	@ColorRes
	public int selectedColor;
	@ColorRes
	public int notSelectedColor;

	/**
	 * The layout must contain a TextView with id text; a change only affects view holders created
	 * afterwards.
	 */
	@LayoutRes
	public int itemView = R.layout.smp_item_video_quality;

	public VideoQualityAdapter(Context context, List<Pair<String, Integer>> items, int currentQuality, final View.OnClickListener onClickListener, final boolean fixedBitrate) {
		this.context = context;
		this.currentQuality = currentQuality;
		this.onClickListenerInternal = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (fixedBitrate) {
					return;
				}
				// The caller's listener runs before the selection changes and before the rows
				// rebind.
				onClickListener.onClick(v);
				// v is the row's itemView, whose Integer tag was set in onBindViewHolder.
				VideoQualityAdapter.this.currentQuality = (Integer) v.getTag();
				// A full rebind recolours both the old and the new selected row.
				VideoQualityAdapter.this.notifyDataSetChanged();
			}
		};
		this.selectedColor = ContextCompat.getColor(context, R.color.smp_video_quality_text_selected);
		this.notSelectedColor = ContextCompat.getColor(context, R.color.smp_video_quality_text_not_selected);
		this.onClickListener = onClickListener;
		layoutInflater = LayoutInflater.from(context);
		this.items = items;
	}

	@Override
	public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		return new ViewHolder(layoutInflater.inflate(itemView, parent, false), onClickListenerInternal);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		final String item = items.get(position).first;
		// Unboxing here throws if a pair holds a null value.
		final int value = items.get(position).second;

		holder.itemView.setTag(value);
		holder.qualityName.setTag(value);
		holder.qualityName.setText(item);

		// Example: items ("HD", 2000) and ("SD", 800) with currentQuality 800 give SD the selected
		// colour and HD the other.
		holder.qualityName.setTextColor(currentQuality == value ? selectedColor : notSelectedColor);

	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		protected TextView qualityName;

		public ViewHolder(final View itemView, final View.OnClickListener onClickListener) {
			super(itemView);

			// The listener is attached once per holder, not on each bind.
			itemView.setOnClickListener(onClickListener);

			qualityName = (TextView) itemView.findViewById(R.id.text);
		}
	}
}
