/*
 * Subclass of GetRecorderPinToDeleteFragment that fills its two int ids from the fragment
 * arguments and offers a builder to set them. The builder writes the ids under the same keys that
 * injectFragmentArguments_ reads. That read happens in onCreate before the parent's onCreate, so
 * both ids are set before the dialog is built. The content view is kept for id lookups until the
 * view is destroyed.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GetRecorderPinToDeleteFragment_
    extends GetRecorderPinToDeleteFragment
    implements HasViews
{

    /**
     * Argument keys shared by the builder setters and injectFragmentArguments_.
     */
    public static final String RECORDING_ID_ARG = "recordingId";
    public static final String EPG_PROGRAMME_ID_ARG = "epgProgrammeId";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this fragment's notifier while init_ and the parent's onCreate run, then puts
        // the previous one back.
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
        // Keeps whatever view the parent returns. When that is null, internalFindViewById returns
        // null as well.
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
     * Example: builder().recordingId(5).epgProgrammeId(9).build() yields a fragment whose
     * recordingId is 5 and epgProgrammeId 9 once onCreate has run.
     */
    public static GetRecorderPinToDeleteFragment_.FragmentBuilder_ builder() {
        return new GetRecorderPinToDeleteFragment_.FragmentBuilder_();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        // A missing bundle or key leaves that field at its default 0. Skipping one builder setter
        // therefore sends 0 for that id.
        if (args!= null) {
            if (args.containsKey(RECORDING_ID_ARG)) {
                recordingId = args.getInt(RECORDING_ID_ARG);
            }
            if (args.containsKey(EPG_PROGRAMME_ID_ARG)) {
                epgProgrammeId = args.getInt(EPG_PROGRAMME_ID_ARG);
            }
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<GetRecorderPinToDeleteFragment_.FragmentBuilder_, GetRecorderPinToDeleteFragment>
    {


        @Override
        public GetRecorderPinToDeleteFragment build() {
            GetRecorderPinToDeleteFragment_ fragment_ = new GetRecorderPinToDeleteFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public GetRecorderPinToDeleteFragment_.FragmentBuilder_ recordingId(int recordingId) {
            args.putInt(RECORDING_ID_ARG, recordingId);
            return this;
        }

        public GetRecorderPinToDeleteFragment_.FragmentBuilder_ epgProgrammeId(int epgProgrammeId) {
            args.putInt(EPG_PROGRAMME_ID_ARG, epgProgrammeId);
            return this;
        }

    }

}
