/*
 * Shows agreements as rows, each with HTML-rendered text and a checkbox, and keeps the ids of
 * checked agreements in a set owned by the provider. The RecyclerView gets the count and the rows
 * through the provider, so setProvider must be called before the list is shown. Binding a row
 * reads its checked state from the set, and toggling a box edits that set, so the choices survive
 * row recycling.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.Set;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.models.Agreement;
import pl.prilatro.obvolor.portal.utils.EventBus;

import timber.log.Timber;

@EBean
public class AgreementsAdapter extends RecyclerView.Adapter<AgreementsAdapter.RowViewHolder> {
    @Bean
    protected EventBus bus;

    /**
     * Source of rows and owner of the checked-id set; it is null until setProvider runs, and then
     * getItemCount would throw.
     */
    private AgreementsProvider provider;


    @Override
    public RowViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.single_agreement, viewGroup, false);
        return new RowViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RowViewHolder holder, int position) {
        final Agreement agreement = provider.getAgreement(position);
        holder.setAgreement(agreement);
        holder.agreementText.setText(Html.fromHtml(agreement.getContent()));
        // The listener is replaced before setChecked below. That way, changing the box fires this
        // row's listener for the current agreement. If the order were reversed, a recycled
        // holder's old listener would fire and add or remove the previous agreement's id.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Timber.i("CHECKEDDD: "+agreement.getId()+" "+isChecked);
                if (isChecked) {
                    // Set semantics make a repeated add or a remove of a missing id harmless.
                    provider.getCheckedAgreements().add(agreement.getId());
                } else {
                    provider.getCheckedAgreements().remove(agreement.getId());
                }
            }
        });
        Timber.i("CHECKEDDD: set "+agreement.getId()+" "+provider.getCheckedAgreements().contains(agreement.getId()));
        // When this changes the box, the new listener fires with the same state, so the set stays
        // unchanged.
        holder.checkBox.setChecked(provider.getCheckedAgreements().contains(agreement.getId()));
    }

    @Override
    public int getItemCount() {
        return provider.getCount();
    }

    public void setProvider(AgreementsProvider provider) {
        this.provider = provider;
    }

    public class RowViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView agreementText;
        private final CheckBox checkBox;
        private Agreement agreement;

        public RowViewHolder(View itemView) {
            super(itemView);
            agreementText = (TextView) itemView.findViewById(R.id.agreement_text);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
        }

        public void setAgreement(Agreement agreement) {
            this.agreement = agreement;
        }

        @Override
        public void onClick(View view) {
        }

    }

    /**
     * getAgreement takes positions 0 to getCount() - 1, and getCheckedAgreements returns the
     * mutable set that the adapter edits in place.
     */
    public interface AgreementsProvider {
        int getCount();

        Agreement getAgreement(int position);

        Set<Integer> getCheckedAgreements();

    }
}
