/*
 * Displays recommended EPG programs supplied by its own ProgramProvider, one card each with title,
 * time range and image. Card size can be forced through setItemWidth and setItemHeight; those
 * values are applied when holders are created. Images load through imageLoaderBridge, and a stub
 * drawable is shown on failure. Taps on the image go back to the provider with the program bound
 * to that card.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Joiner;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider;
import pl.prilatro.obvolor.portal.managers.LoginManager;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToStringHelper;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

import timber.log.Timber;

@EBean
public class EpgRecommendationAdapter
        extends RecyclerView.Adapter<EpgRecommendationAdapter.ViewHolder>
{

    @Bean
    protected CurrentTimeProvider timeProvider;

    @RootContext
    protected Activity activity;

    @Bean
    protected EventBus bus;

    @Bean
    protected ToastUtils toastUtils;

    @Bean
    protected CurrentTimeProvider currentTimeProvider;

    @Bean
    protected Strings strings;

    @Bean
    protected ImageLoaderBridge imageLoaderBridge;

    @Bean
    protected LoginManager loginManager;

    /**
     * Must be set before the adapter is attached, because getItemCount and onBindViewHolder read
     * from it.
     */
    private ProgramProvider channelProvider;
    private int itemHeight;
    private int itemWidth;

    /**
     * Affects only holders created after the call; existing cards keep their size.
     */
    public void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    public void setChannelProvider(ProgramProvider channelProvider) {
        this.channelProvider = channelProvider;
    }

    private void log(String msg) {
        // Messages carry the "CCPA" prefix so they can be filtered in the log.
        Timber.i("CCPA " + msg);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup vg = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.recommended_epg, parent, false);

        // The override applies only when both values are non-zero; otherwise the size declared in
        // recommended_epg stays. The params exist because inflate was given the parent.
        if(itemWidth != 0 && itemHeight != 0) {
            ViewGroup.LayoutParams params = vg.getLayoutParams();
            params.width = itemWidth;
            params.height = itemHeight;
            vg.setLayoutParams(params);
        }

        return new ViewHolder(vg);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        EpgProgram prg = channelProvider.getRecommendedProgram(position);
        // Stored so the click handler reports this card's current program.
        holder.setProgram(prg);

        // With skipNulls the null part drops out, so the title shows alone, for example "News"; a
        // null title yields an empty string.
        holder.title.setText(Joiner.on(" - ").skipNulls().join(null, prg.getTitle()));

        Joiner joiner = Joiner.on(" | ").skipNulls();
        // The null part is skipped, so only the formatted time range is shown, with no separator.
        holder.info.setText(joiner.join(ToStringHelper.formatSinceTillTime(prg.getSince(), prg.getTill()), null));

        imageLoaderBridge.loadAnyImage(holder.getImage(), prg, new ImageLoaderBridge.ImageLoadedCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError() {
                onSuccess();
                // On a failed load the stub replaces any image left over from a recycled card.
                holder.getImage().setImageResource(R.drawable.stub);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Queried on every call, so the count follows the provider without a local copy.
        return channelProvider.countRecommendedPrograms();
    }

    /**
     * Implemented by the host to supply recommended programs and receive taps on them.
     */
    public interface ProgramProvider
    {
        EpgProgram getRecommendedProgram(int position);

        int countRecommendedPrograms();

        void recommendedProgramClicked(EpgProgram epgProgram);
    }

    public class ViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener
    {

        private final TextView title;

        private final TextView info;

        private final ImageView image;

        private EpgProgram program;

        public TextView getInfo() {
            return info;
        }

        public TextView getTitle() {
            return title;
        }

        public ImageView getImage() {
            return image;
        }

        public void setProgram(EpgProgram prog) {
            this.program = prog;
        }

        public EpgProgram getProgram() {
            return program;
        }

        public ViewHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.title);
            info = (TextView) itemView.findViewById(R.id.info);
            image = (ImageView) itemView.findViewById(R.id.image);
            // Only the image is a click target, not the whole card.
            image.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Every view id falls to the default branch, so any click reports the bound program.
            switch(v.getId()) {
                default: {
                    channelProvider.recommendedProgramClicked(program);
                    break;
                }
            }
        }
    }
}
