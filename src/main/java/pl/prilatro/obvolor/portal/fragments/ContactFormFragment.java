/*
 * A contact form that checks the topic, email and message, hands them to ContactManager for
 * sending, and follows its progress through bus events received while resumed. Each update shows
 * or hides the spinner from isSending(). Once isSent() is true, it shows a thank-you toast and
 * leaves the screen through the activity's back press.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.ContactManager;
import pl.prilatro.obvolor.portal.managers.LoginManager;
import pl.prilatro.obvolor.portal.utils.AndroidUtils;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

@EFragment(R.layout.fragment_send_message_wrapper)
public class ContactFormFragment extends BaseFragment
{

    @ViewById
    protected Toolbar toolbar;

    @ViewById
    protected EditText topic;

    @ViewById
    protected EditText content;

    @ViewById
    protected EditText email;

    @ViewById
    protected View loading;

    @Bean
    protected ToastUtils toastUtils;

    @Bean
    protected ContactManager contactManager;

    @Bean
    protected EventBus bus;

    @Bean
    protected LoginManager loginManager;

    @Bean
    protected Strings strings;

    /**
     * The getters trim their input, so text made only of whitespace counts as empty in isValid.
     */
    private String getTopic()
    {
        return topic.getText().toString().trim();
    }


    private String getContent()
    {
        return content.getText().toString().trim();
    }


    private String getEmail()
    {
        return email.getText().toString().trim();
    }

    @Click
    protected void send()
    {
        // Nothing is sent unless all three fields pass. The keyboard is hidden before the send
        // starts.
        if (isValid())
        {
            AndroidUtils.hideKeyboard(topic);
            contactManager.send(getEmail(), getTopic(), getContent());
        }
    }

    private boolean isValid()
    {
        // Checks run in the order topic, email, content, and only the first empty field gets a
        // long toast. For example, with topic and email both empty, only the topic message
        // appears.
        if (TextUtils.isEmpty(getTopic()))
        {
            toastUtils.displayLong("Należy wpisać temat");
            return false;
        }

        if (TextUtils.isEmpty(getEmail()))
        {
            toastUtils.displayLong("Należy podać email");
            return false;
        }

        if (TextUtils.isEmpty(getContent()))
        {
            toastUtils.displayLong("Należy wpisać treść");
            return false;
        }

        return true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        bus.unregister(this);
    }

    @Override
    public void onResume()
    {
        // update also runs on resume, so a send that finished while the fragment was paused is
        // still reported.
        super.onResume();
        bus.register(this);
        update();
    }

    @Subscribe
    public void onEvent(ContactManager.Changed changed)
    {
        update();
    }

    private void update()
    {
        loading.setVisibility(contactManager.isSending() ? View.VISIBLE : View.GONE);

        // This fires on every update while isSent() stays true.
        if (contactManager.isSent())
        {
            toastUtils.displayLong("Dziękujemy za przesłane zgłoszenie");
            getActivity().onBackPressed();
        }
    }

    @AfterViews
    protected void setup()
    {
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left_36);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The keyboard is hidden before leaving, since one of the inputs may still have
                // focus.
                AndroidUtils.hideKeyboard(topic);
                getActivity().onBackPressed();
            }
        });

        // The reset happens in setup, before the first update in onResume, and only when
        // isFirstRun() is true.
        if (isFirstRun())
        {
            contactManager.reset();
        }
    }
}
