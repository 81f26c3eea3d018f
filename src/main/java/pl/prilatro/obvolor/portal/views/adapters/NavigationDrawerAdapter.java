/*
 * Drives the main navigation drawer list as a ListView BaseAdapter. update fills a list of Item
 * values. getView inflates or reuses a menu row, labels it from a string resource, and marks it
 * selected when it matches the UI state reported by the Provider. A row tap asks MainActivity to
 * open the chosen screen and close the drawer. The activity and helper beans are filled by the
 * subclass, which then calls setup to build the list, and the MyList expanded flag is kept across
 * restarts through the instance-state Bundle.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import carbon.widget.TextView;

import com.google.common.collect.Lists;

import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.activities.MainActivity;
import pl.prilatro.obvolor.portal.managers.LoginManager;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

//main menu
@EBean
public class NavigationDrawerAdapter extends BaseAdapter
{
    /**
     * View type codes; only TYPE_MENU_ITEM is ever returned by getItemViewType.
     */
    protected static final int TYPE_MENU_HEADER = 5000;
    protected static final int TYPE_MENU_ITEM = 5001;

    @RootContext
    protected Activity activity;

    @Bean
    protected Strings strings;

    @Bean
    protected EventBus bus;

    @Bean
    protected ToastUtils toastUtils;

    /**
     * Current menu entries in display order; getView, getItem and getItemId all index into it by
     * position.
     */
    private final List<Item> items = Lists.newArrayList();

    @Bean
    LoginManager loginManager;

    private Provider provider;

    @Bean
    RestClient restClient;

    /**
     * Every possible drawer entry; ordinals double as item ids, so reordering constants changes
     * ids.
     */
    static enum Item
    {
        TvOnline,
        Channels,
        Remembered,
        Reminders,
        Settings,
        Epg, MyList, Contact
    }

    /**
     * Callbacks into the hosting screen for the current state and for the account and settings
     * actions.
     */
    public static interface Provider
    {
        MainActivity.UiState getCurrentUiState();

        void startSignIn();

        void startSignOut();

        void showSettings();
    }

    /**
     * Header holder: sign-in, register, the signed-in line and settings all go to onClick, which
     * maps view ids to Provider calls; register has no case and falls to default, doing nothing.
     * Provider is called without a null check, so setProvider must come first.
     */
    class MenuHeaderHolder implements View.OnClickListener
    {
        private final View signedInLine;
        private final View notSignedInLine;
        private final TextView userName;
        private final ImageView avatar;

        public MenuHeaderHolder(View view)
        {
            signedInLine = view.findViewById(R.id.signedInLine);
            notSignedInLine = view.findViewById(R.id.notSignedInLine);
            userName = (TextView) view.findViewById(R.id.userName);
            avatar = (ImageView) view.findViewById(R.id.avatar);
            view.findViewById(R.id.signIn).setOnClickListener(this);
            view.findViewById(R.id.register).setOnClickListener(this);
            view.findViewById(R.id.signedInLine).setOnClickListener(this);
            View settingsBtn = view.findViewById(R.id.settings);
            // The settings button is forced visible whatever the layout says.
            settingsBtn.setVisibility(View.VISIBLE);
            settingsBtn.setOnClickListener(this);
        }

        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.signIn:
                {
                    provider.startSignIn();
                    break;
                }
                case R.id.signedInLine:
                {
                    provider.startSignOut();
                    break;
                }
                case R.id.settings:
                {
                    provider.showSettings();
                    break;
                }
                default:
                {

                    break;
                }
            }
        }
    }

    /**
     * Stored as the row's view tag so recycled rows reuse their looked-up views; item is set on
     * each bind by setItem and read on tap.
     */
    class MenuItemHolder implements View.OnClickListener
    {
        private final View view;

        private Item item;

        private final TextView text;

        public View getView()
        {
            return view;
        }

        private ImageView expander;
        private View spacer;

        public MenuItemHolder(final View view)
        {
            this.view = view;

            text = (TextView) view.findViewById(R.id.text);

            expander = (ImageView) view.findViewById(R.id.expander);
            spacer = view.findViewById(R.id.spacer);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // Every entry except MyList first clears MainActivity's history before navigating.
            if (item != Item.MyList)
            {
                getMainActivity().dropHistory();
            }
            switch (item)
            {
                case TvOnline:
                    getMainActivity().showHome();
                    break;
                case Channels:
                    getMainActivity().showChannels();
                    break;
                case Epg:
                    getMainActivity().showEpg();
                    break;

                case Remembered:
                    getMainActivity().showRemembered();
                    break;
                case Reminders:
                    getMainActivity().showReminders();
                    break;

                case Contact:
                    getMainActivity().showContactForm();
                    break;

                case Settings:
                    getMainActivity().showSettings();
                    break;

                // Entries without a case here throw instead of navigating.
                default:
                    throw new IllegalArgumentException("unsupported view type");
            }
            // Reached only after a case has run, so the drawer closes once the screen change has
            // been requested.
            getMainActivity().closeNavigationDrawer();
        }
    }

    /**
     * Bundle key prefixed with the class name so it does not clash with other keys in the same
     * Bundle.
     */
    private static final String SAVE_MY_LIST_EXPANDED = NavigationDrawerAdapter.class.getName() + "_my_expanded";

    private boolean myExpanded = false;

    public void onSaveInstanceState(final Bundle outState)
    {
        outState.putBoolean(SAVE_MY_LIST_EXPANDED, myExpanded);
    }

    /**
     * A null bundle keeps the default false, and a bundle without the key keeps the current value.
     */
    public void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        if (savedInstanceState == null)
        {
            return;
        }
        myExpanded = savedInstanceState.getBoolean(SAVE_MY_LIST_EXPANDED, myExpanded);
    }

    public void setProvider(final Provider provider)
    {
        this.provider = provider;
    }

    /**
     * Runs once injection has finished, so the list is filled before the first getCount.
     */
    @AfterInject
    protected void setup()
    {
        update();
    }

    public void update()
    {
        update(true);
    }

    /**
     * Rebuilds from scratch in a fixed order: TvOnline, Channels, Epg, Remembered, Reminders,
     * Settings; Contact and MyList are not added. Passing false skips notifyDataSetChanged.
     */
    public void update(final boolean notifyAboutUpdate)
    {
        items.clear();
        items.add(Item.TvOnline);
        items.add(Item.Channels);
        items.add(Item.Epg);
        items.add(Item.Remembered);
        items.add(Item.Reminders);
        items.add(Item.Settings);

        if (notifyAboutUpdate)
        {
            notifyDataSetChanged();
        }
    }

    /**
     * Every entry maps to TYPE_MENU_ITEM, so all rows share one layout and getView can cast any
     * recycled tag to MenuItemHolder.
     */
    @Override
    public int getItemViewType(final int position)
    {
        final Item item = items.get(position);
        switch (item)
        {
            case TvOnline:
            case Channels:
            case Settings:
            case Remembered:
            case Reminders:
            case Epg:
            case MyList:
            case Contact:
            {
                return TYPE_MENU_ITEM;
            }
        }
        return TYPE_MENU_ITEM;
    }

    /**
     * Rotates the expander to -90 degrees when expanded and 90 when collapsed; the rotation is
     * absolute, so repeated calls with the same state don't accumulate, and a duration of 0 jumps
     * straight there.
     */
    private void updateExpanderRotation(final ImageView view,
                                        final boolean expanded, final int duration)
    {
        if (expanded)
        {
            view.animate().rotation(-90).setDuration(duration).start();
        } else
        {
            view.animate().rotation(90).setDuration(duration).start();
        }
    }

    /**
     * The cast assumes the root context is a MainActivity; any other Activity throws
     * ClassCastException on the first navigation.
     */
    private MainActivity getMainActivity()
    {
        return (MainActivity) activity;
    }

    /**
     * Applies the label, the remembered entry and the highlight; selection is set on the text
     * view, so the highlight comes from the text's selected state.
     */
    private void setItem(final MenuItemHolder holder, final int nameId,
                         final Item item, boolean selected)
    {
        holder.text.setText(nameId);
        holder.item = item;
        holder.text.setSelected(selected);
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(final int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(final int position)
    {
        // The id is the enum ordinal, so it stays tied to the entry rather than its position: Epg
        // sits at position 2 but has id 5.
        return items.get(position).ordinal();
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent)
    {
        View view;
        // On first use a row inflates menu_item and gets a MenuItemHolder as its tag; reused rows
        // already carry one.
        if (convertView == null)
        {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.menu_item, parent, false);
            view.setTag(new MenuItemHolder(view));
        } else
        {
            view = convertView;
        }
        final MenuItemHolder holder = (MenuItemHolder) view.getTag();

        final MainActivity.UiState currentUiState;
        if (provider == null)
        {
            // No Provider means state Other, which matches none of the cases below, so no row is
            // highlighted.
            currentUiState = MainActivity.UiState.Other;
        } else
        {
            currentUiState = provider.getCurrentUiState();
        }

        final Item item = items.get(position);
        // Reset on every bind because a recycled row may come from any position.
        holder.expander.setVisibility(View.GONE);
        holder.spacer.setVisibility(View.GONE);
        // Each case picks the label and highlights the row when the UI state has the same name as
        // the entry.
        switch (item)
        {
            case TvOnline:
                setItem(holder, R.string.menu_tv_online, item, currentUiState == MainActivity.UiState.TvOnline);
                break;
            case Channels:
                setItem(holder, R.string.menu_title_tv, item, currentUiState == MainActivity.UiState.Channels);
                break;
            case Epg:
                setItem(holder, R.string.menu_title_epg, item, currentUiState == MainActivity.UiState.Epg);
                break;
            case Remembered:
                setItem(holder, R.string.menu_title_remembered, item, currentUiState == MainActivity.UiState.Remembered);
                break;
            case Reminders:
                setItem(holder, R.string.menu_title_reminders, item, currentUiState == MainActivity.UiState.Reminders);
                break;
            case Contact:
                setItem(holder, R.string.contact, item, currentUiState == MainActivity.UiState.Contact);
                break;
            case Settings:
                setItem(holder, R.string.settings, item, currentUiState == MainActivity.UiState.Settings);
                break;
            default:
                throw new IllegalArgumentException("unsupported view type");
        }
        return view;
    }
}
