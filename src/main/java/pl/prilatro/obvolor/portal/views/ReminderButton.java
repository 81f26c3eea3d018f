/*
 * A star button showing whether one programme has a reminder, and letting the user add or remove
 * it after a confirmation dialog. The constructor reads the optional on/off images from XML.
 * setProgramId binds the view to an id and calls update, which shows a progress placeholder while
 * the manager is adding or removing that id, and otherwise picks the star image from
 * hasReminderForProgram. While attached to a window the view is registered on the bus, and every
 * handled event funnels into updateIfNeeded, which refreshes only for the bound id. A click needs
 * an id to have been set first.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import carbon.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import junit.framework.Assert;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.ProgramDetailsManager;
import pl.prilatro.obvolor.portal.managers.ReminderManager;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

@SuppressWarnings("IfCanBeSwitch")
@EViewGroup(R.layout.reminder_button)
public class ReminderButton extends RelativeLayout implements View.OnClickListener {
    @Bean
    protected ReminderManager reminderManager;
    @Bean
    protected EventBus bus;

    @ViewById
    protected ImageView star;
    @ViewById
    protected carbon.widget.ProgressBar favPlaceholder;
    /**
     * Defaults used unless the XML attributes reminderImageOn or reminderImageOff are present;
     * getResourceId returns the passed default when an attribute is absent.
     */
    private int starImageOn = R.drawable.ic_reminder_on_36;
    private int starImageOff = R.drawable.ic_reminder_36;

    /**
     * Null until setProgramId runs; update and updateIfNeeded do nothing while it is null, and
     * onClick asserts it is set.
     */
    protected Integer epgProgrammeId = null;

    @Bean
    protected ToastUtils toastUtils;

    /**
     * ANDed with the visible argument in setProgramId, so while it is true only that argument
     * decides between VISIBLE and GONE.
     */
    public static final boolean enabled = true;

    public ReminderButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ReminderButton, 0, 0);
        if (a != null) {
            starImageOn = a.getResourceId(R.styleable.ReminderButton_reminderImageOn, starImageOn);
            starImageOff = a.getResourceId(R.styleable.ReminderButton_reminderImageOff, starImageOff);

            // The TypedArray must be recycled once read, and both values are already copied into
            // fields.
            a.recycle();
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    @AfterViews
    protected void setup() {
        setOnClickListener(this);
    }

    public Integer getEpgProgrammeId() {
        return epgProgrammeId;
    }

    protected void update() {
        if (epgProgrammeId != null) {
            // Non-short-circuit OR, so both queries run. If either operation is pending, e.g.
            // isAdding returns true, the placeholder becomes VISIBLE and the method returns,
            // leaving the star image as it was until a later event calls update again.
            boolean fullUpdate = reminderManager.isAdding(epgProgrammeId) | reminderManager.isRemoving(epgProgrammeId);
            favPlaceholder.setVisibility(fullUpdate ? VISIBLE : INVISIBLE);
            if (fullUpdate) {
                return;
            }

            if (reminderManager.hasReminderForProgram(epgProgrammeId)) {
                star.setImageResource(starImageOn);
            } else {
                star.setImageResource(starImageOff);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is tied to attachment, so only views on screen receive bus events.
        bus.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering before super keeps a detached view from being updated by later events.
        bus.unregister(this);
        super.onDetachedFromWindow();
    }

    @Subscribe
    public void onEvent(ReminderManager.ReminderStateChanged event) {
        updateIfNeeded(event.getId());
    }

    @Subscribe
    public void onEvent(ReminderManager.RemoveStarted event) {
        updateIfNeeded(event.getId());
    }

    @Subscribe
    public void onEvent(ReminderManager.ReminderRemoved event) {
        updateIfNeeded(event.getId());
    }

    private void updateIfNeeded(int id) {
        // The null check must come first: comparing the int id with a null Integer would unbox it
        // and throw a NullPointerException.
        if (epgProgrammeId != null && id == epgProgrammeId) {
            update();
        }
    }

    @Override
    public void onClick(View v) {
        // junit's Assert throws AssertionFailedError here if the view was clicked before
        // setProgramId.
        Assert.assertNotNull(epgProgrammeId);
        if (reminderManager.hasReminderForProgram(epgProgrammeId)) {
            new MaterialDialog.Builder(getContext())
                    .content(R.string.rem_reminder_question)
                    .positiveText(R.string.ok)
                    .positiveColorRes(R.color.text_accent)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // The field is read when OK is pressed, not when the dialog opened, so
                            // a rebind while the dialog is showing changes which id is removed.
                            reminderManager.remove(epgProgrammeId, true);
                        }
                    })
                    .neutralText(R.string.cancel)
                    .neutralColorRes(R.color.text_accent)
                    .show();
        } else {
            new MaterialDialog.Builder(getContext())
                    .content(R.string.add_reminder_question)
                    .positiveText(R.string.ok)
                    .positiveColorRes(R.color.text_accent)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            reminderManager.addReminder(epgProgrammeId);
                        }
                    })
                    .neutralText(R.string.cancel)
                    .neutralColorRes(R.color.text_accent)
                    .show();
        }
    }

    public void setProgramId(Integer id, boolean visible) {
        // The manager's ensureLoaded runs before update queries it about the new id.
        reminderManager.ensureLoaded();
        setVisibility(enabled & visible ? VISIBLE : GONE);
        epgProgrammeId = id;
        update();
    }

    @Subscribe
    public void onEvent(ProgramDetailsManager.Changed event) {
        updateIfNeeded(event.getId());
    }
}
