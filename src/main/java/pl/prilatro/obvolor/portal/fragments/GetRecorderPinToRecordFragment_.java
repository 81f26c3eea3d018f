/*
 * Subclass of GetRecorderPinToRecordFragment that fills the programme id from the fragment
 * arguments and offers a builder to set it. The builder stores the id under the key that
 * injectFragmentArguments_ reads in onCreate, before the parent's onCreate. The id is therefore in
 * place before the dialog is built. The content view is held for id lookups until onDestroyView
 * clears it.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GetRecorderPinToRecordFragment_
    extends GetRecorderPinToRecordFragment
    implements HasViews
{

    /**
     * Argument key shared by the builder setter and injectFragmentArguments_.
     */
    public static final String EPG_PROGRAMME_ID_ARG = "epgProgrammeId";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Uses this fragment's notifier during init_ and the parent's onCreate, then restores the
        // previous one.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the parent's view, if any; when it is null, internalFindViewById returns null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        injectFragmentArguments_();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Example: builder().epgProgrammeId(9).build() gives a fragment whose epgProgrammeId is 9 once
     * created.
     */
    public static GetRecorderPinToRecordFragment_.FragmentBuilder_ builder() {
        return new GetRecorderPinToRecordFragment_.FragmentBuilder_();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        // Without a bundle or the key, epgProgrammeId stays 0.
        if (args!= null) {
            if (args.containsKey(EPG_PROGRAMME_ID_ARG)) {
                epgProgrammeId = args.getInt(EPG_PROGRAMME_ID_ARG);
            }
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<GetRecorderPinToRecordFragment_.FragmentBuilder_, GetRecorderPinToRecordFragment>
    {


        @Override
        public GetRecorderPinToRecordFragment build() {
            GetRecorderPinToRecordFragment_ fragment_ = new GetRecorderPinToRecordFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public GetRecorderPinToRecordFragment_.FragmentBuilder_ epgProgrammeId(int epgProgrammeId) {
            args.putInt(EPG_PROGRAMME_ID_ARG, epgProgrammeId);
            return this;
        }

    }

}
