/*
 * Sends a contact form to the server and exposes sending and sent flags for the screen. send fills
 * the form with the device id and the saved login, sets sending, notifies, then posts the form in
 * the background. onSuccess or onError clear sending on the UI thread. Each change is announced
 * with a Changed event on the bus.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.models.ContactForm;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.AndroidUtils;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

@EBean(scope = EBean.Scope.Singleton)
public class ContactManager
{
	public class Changed
	{

	}
	boolean sent;
	@Bean
	protected EventBus bus;
	@Bean
	protected Strings strings;
	@Bean
	protected RestClient client;
	@RootContext
	protected Context context;
	@Bean
	protected LoginManager loginManager;
	@Bean
	protected ToastUtils toastUtils;
	private boolean sending;

	public boolean isSending()
	{
		return sending;
	}

	public boolean isSent()
	{
		return sent;
	}

	/**
	 * Clears only sent and leaves sending unchanged.
	 */
	public void reset()
	{
		sent = false;
	}

	public void send(String email, String title, String content)
	{
		send(
			ContactForm.builder()
				.title(title)
				.content(content)
				.deviceUid(AndroidUtils.getDeviceId(context))
				.senderEmail(email)
				.senderLogin(loginManager.getSavedLogin())
				.build()
		);
	}

	private void send(ContactForm form)
	{
		sending = true;
		notifyChanged();

		sendInBkg(form);
	}

	/**
	 * Only ApiException is handled here. onSuccess runs only after the API call returns without
	 * throwing.
	 */
	@Background
	protected void sendInBkg(ContactForm form)
	{
		try
		{
			client.getApi().sendContactForm(form);
			onSuccess();
		}
		catch(ApiException e)
		{
			onError(e, form);
		}
	}

	@UiThread
	protected void onError(ApiException e, ContactForm form)
	{
		sending = false;
		notifyChanged();

		// An invalid-email error on the senderEmail field gets its own string resource. Any other
		// API error shows a generic retry message.
		if(e.hasErrorsFor("senderEmail") && e.getErrorsFor("senderEmail").contains("email.is.not.valid"))
		{
			toastUtils.displayShort(strings.get(R.string.not_well_formed_email));
		}
		else
		{
			toastUtils.displayShort("Nie udało się wysłać zgłoszenia. Spróbuj ponownie później.");
		}
	}

	@UiThread
	protected void onSuccess()
	{
		sending = false;
		sent = true;
		notifyChanged();
	}

	private void notifyChanged()
	{
		bus.post(new Changed());
	}
}
