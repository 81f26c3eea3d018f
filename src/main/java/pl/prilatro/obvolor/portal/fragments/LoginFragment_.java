/*
 * Subclass that makes LoginFragment's annotations work: it fetches the shared beans, inflates the
 * loginv layout, binds the three views, attaches the click and text listeners, and then calls
 * setup. onCreate fetches the beans and registers this instance with its own notifier.
 * onCreateView inflates the layout, and onViewCreated makes the notifier call onViewChanged, which
 * binds the views. onDestroyView drops every view reference, so while no view exists the fields
 * and internalFindViewById are null. builder creates instances with their arguments attached.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dd.CircularProgressButton;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.LoginManager_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class LoginFragment_ extends LoginFragment
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this instance's notifier so the static registration in init_ reaches it, then
        // restores the previous notifier so other fragments being created are not affected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Null before onCreateView has run or after onDestroyView, so the lookups in onViewChanged
        // only find views while a layout exists.
        return ((contentView_ == null)?null:contentView_.<T>findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the superclass is used if one is supplied. Otherwise loginv is inflated with
        // attachToRoot false, and the container adds the returned view.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.loginv, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Dropping the references lets the destroyed views be collected. The null check in
        // LoginFragment's focus listener relies on this.
        super.onDestroyView();
        contentView_ = null;
        loginButton = null;
        login = null;
        password = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The beans are obtained before super.onCreate, so every later lifecycle method has them,
        // including onResume's bus registration.
        loginManager = LoginManager_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
        toastUtils = ToastUtils_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Through the notifier this instance registered with in init_, this calls onViewChanged.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static LoginFragment_.FragmentBuilder_ builder() {
        return new LoginFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each listener is attached only if its view was found in the layout.
        loginButton = ((CircularProgressButton) hasViews.internalFindViewById(R.id.loginButton));
        login = ((EditText) hasViews.internalFindViewById(R.id.login));
        password = ((EditText) hasViews.internalFindViewById(R.id.password));
        if (loginButton != null) {
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LoginFragment_.this.loginButton();
                }
            });
        }
        {
            TextView view = ((TextView) hasViews.internalFindViewById(R.id.login));
            if (view != null) {
                // Only afterTextChanged forwards, so onTextChanged runs once per edit, after the
                // text has changed.
                view.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        LoginFragment_.this.onTextChanged();
                    }
                });
            }
        }
        {
            TextView view = ((TextView) hasViews.internalFindViewById(R.id.password));
            if (view != null) {
                view.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        LoginFragment_.this.onTextChanged();
                    }
                });
            }
        }
        // Runs last, after every view is bound and every listener attached, because setup uses
        // loginButton and login.
        setup();
    }

    /**
     * Builder whose build puts the collected arguments on a new LoginFragment_ and returns it as
     * the base type, so callers get the wired subclass.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<LoginFragment_.FragmentBuilder_, LoginFragment>
    {


        @Override
        public LoginFragment build() {
            LoginFragment_ fragment_ = new LoginFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
