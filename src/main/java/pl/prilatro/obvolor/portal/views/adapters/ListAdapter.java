/*
 * Builds the view holders for a RecyclerView list of settings-style rows. onCreateViewHolder maps
 * each of seven fixed row-type codes to a layout and a matching holder. The inner holder classes
 * look up their child views once and expose setters for text, listeners and visibility. The class
 * is abstract and supplies no item count, binding or type lookup, so a subclass decides which type
 * each position has and casts the holder it receives in binding to fill it. HeaderHolder is the
 * only holder not built on ListItemHolder, and PendingInfoHolder builds on InfoHolder.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import carbon.widget.CheckBox;
import carbon.widget.TextView;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.views.StyledSwitchImpl;

public abstract class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{

    /**
     * Row type codes that a subclass returns from getItemViewType; each code below has a case in
     * onCreateViewHolder, and any other value that reaches it throws.
     */
    protected static final int TYPE_HEADER = 0;
    protected static final int TYPE_INFO = 1;
    protected static final int TYPE_ACTION = 2;
    protected static final int TYPE_BUTTON = 3;
    protected static final int TYPE_CHECKBOX = 4;
    protected static final int TYPE_SWITCH = 5;
    protected static final int TYPE_PENDING_INFO = 6;


    /**
     * First code free for subclass-specific rows; codes from here up have no case in the switch
     * below, so a subclass that uses them must override onCreateViewHolder and handle them before
     * falling back to this one.
     */
    protected static final int TYPE_USER = 1000;

    /**
     * Inflates against the parent so the layout's params resolve against it, but with attachToRoot
     * false because RecyclerView adds item views to itself later.
     */
    protected View inflate(final ViewGroup parent, final int layoutId)
    {
        return LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
    {
        // Each case pairs one layout with the holder that reads that layout's ids, so a changed
        // layout must keep the ids its holder looks up.
        switch (viewType)
        {
            case ListAdapter.TYPE_HEADER:
            {
                return new HeaderHolder(inflate(parent, R.layout.list_header));
            }
            case ListAdapter.TYPE_INFO:
            {
                return new InfoHolder(inflate(parent, R.layout.listitem_info));
            }
            case ListAdapter.TYPE_ACTION:
            {
                return new ActionHolder(inflate(parent, R.layout.listitem_action));
            }
            case ListAdapter.TYPE_BUTTON:
            {
                return new ButtonHolder(inflate(parent, R.layout.listitem_button));
            }
            case ListAdapter.TYPE_CHECKBOX:
            {
                return new CheckboxHolder(inflate(parent, R.layout.listitem_checkbox));
            }
            case ListAdapter.TYPE_SWITCH:
            {
                return new SwitchHolder(inflate(parent, R.layout.listitem_switch));
            }
            case ListAdapter.TYPE_PENDING_INFO:
            {
                return new PendingInfoHolder(inflate(parent, R.layout.listitem_pending_info));
            }
            default:
            {
                // An unknown code fails loudly here instead of producing no holder.
                throw new RuntimeException("unknown view type: " + viewType);
            }
        }
    }

    /**
     * Header row with a single text view; setText takes a string resource id, not a literal.
     */
    class HeaderHolder extends RecyclerView.ViewHolder
    {

        private final TextView text;

        public HeaderHolder(final View view)
        {
            super(view);
            text = (TextView) view.findViewById(R.id.text);
        }

        public void setText(int headerNameId)
        {
            text.setText(headerNameId);
        }
    }

    /**
     * Common base for the item rows, adding nothing beyond the ViewHolder.
     */
    class ListItemHolder extends RecyclerView.ViewHolder
    {
        public ListItemHolder(final View view)
        {
            super(view);
        }
    }

    /**
     * Info row with a loading indicator; the inner container and the progress view are toggled
     * separately, so a caller can show progress with the content hidden, content alone, or both.
     */
    class PendingInfoHolder extends InfoHolder
    {
        protected final View loading;
        protected final View innerContainer;

        /**
         * GONE rather than INVISIBLE, so a hidden container takes no space in the row.
         */
        public void setVisible(final boolean v)
        {
            innerContainer.setVisibility(v ? View.VISIBLE : View.GONE);
        }

        public void setProgressVisible(final boolean v)
        {
            loading.setVisibility(v ? View.VISIBLE : View.GONE);
        }

        public PendingInfoHolder(final View view)
        {
            super(view);
            this.loading = view.findViewById(R.id.internal_progress);
            this.innerContainer = view.findViewById(R.id.inner_container);
        }
    }

    /**
     * Key/value row; the key may come from a resource id or a string, and the value is always a
     * string.
     */
    class InfoHolder extends ListItemHolder
    {

        protected final TextView key;
        protected final TextView value;

        public InfoHolder(final View view)
        {
            super(view);
            this.key = (TextView) view.findViewById(R.id.key);
            this.value = (TextView) view.findViewById(R.id.value);
        }

        public void setText(final int keyId, final String valueString)
        {
            key.setText(keyId);
            value.setText(valueString);
        }

        public void setText(final String keyString, final String valueString)
        {
            key.setText(keyString);
            value.setText(valueString);
        }

        /**
         * Sets the listener on the whole row (itemView), not just on the value text.
         */
        public void setOnClickListener(final View.OnClickListener clickListener)
        {
            itemView.setOnClickListener(clickListener);
        }
    }

    /**
     * Tappable row with a label and a trailing arrow; its look follows whether a click listener is
     * set.
     */
    class ActionHolder extends ListItemHolder
    {

        private final TextView text;
        private final View view;
        private final View arrow;

        public TextView getText()
        {
            return text;
        }

        public void setText(final int resId)
        {
            text.setText(resId);
        }

        public void setText(final String textString)
        {
            text.setText(textString);
        }

        public ActionHolder(final View view)
        {
            super(view);
            this.view = view;
            text = (TextView) view.findViewById(R.id.text);
            arrow = view.findViewById(R.id.arrow);
        }

        /**
         * A null listener also hides the arrow, disables the label and makes the row unclickable;
         * a non-null one restores all three, so callers need no separate enabled flag.
         */
        public void setOnClickListener(final View.OnClickListener clickListener)
        {
            this.view.setOnClickListener(clickListener);
            if (clickListener == null)
            {
                showArrow(false);
                text.setEnabled(false);
                this.view.setClickable(false);
            }
            else
            {
                showArrow(true);
                text.setEnabled(true);
                this.view.setClickable(true);
            }
        }

        public void showArrow(final boolean v)
        {
            arrow.setVisibility(v ? View.VISIBLE : View.GONE);
        }

        public void setSelected(final boolean selected)
        {
        }
    }

    /**
     * Row with a description and a separate button; only the button receives the click listener,
     * so taps on the text do nothing.
     */
    class ButtonHolder extends ListItemHolder
    {

        private final TextView text;
        private final TextView button;

        public ButtonHolder(final View view)
        {
            super(view);
            text = (TextView) view.findViewById(R.id.text);
            button = (TextView) view.findViewById(R.id.button);
        }

        public void setText(final String textString, final int buttonNameId)
        {
            text.setText(textString);
            button.setText(buttonNameId);
        }

        public void setText(final String textString, final String buttonNameString)
        {
            text.setText(textString);
            button.setText(buttonNameString);
        }

        public void setText(final int textNameId, final int buttonNameId)
        {
            text.setText(textNameId);
            button.setText(buttonNameId);
        }

        public void setOnClickListener(final View.OnClickListener clickListener)
        {
            this.button.setOnClickListener(clickListener);
        }
    }

    /**
     * Row made of a single checkbox whose own text is the label; no change listener is exposed, so
     * state only flows into it through setChecked.
     */
    class CheckboxHolder extends ListItemHolder
    {

        private final CheckBox checkBox;

        public CheckboxHolder(final View view)
        {
            super(view);
            checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        }

        public void setText(final String textString)
        {
            checkBox.setText(textString);
        }

        public void setText(final int textNameId)
        {
            checkBox.setText(textNameId);
        }

        public void setChecked(final boolean checked)
        {
            this.checkBox.setChecked(checked);
        }
    }

    /**
     * Row with a label, a StyledSwitchImpl toggle and a progress view.
     */
    class SwitchHolder extends ListItemHolder
    {

        private final TextView text;
        private final StyledSwitchImpl sw;
        private final View progress;

        public SwitchHolder(final View view)
        {
            super(view);
            text = (TextView) view.findViewById(R.id.text);
            sw = (StyledSwitchImpl) view.findViewById(R.id.butt);
            progress = view.findViewById(R.id.internal_progress);
        }

        public void setText(final String textString)
        {
            text.setText(textString);
        }

        /**
         * INVISIBLE rather than GONE keeps the progress view's space, so the row layout does not
         * shift when it appears or disappears.
         */
        public void showProgress(final boolean show)
        {
            progress.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }

        public void setOnCheckedChangeListener(final CompoundButton.OnCheckedChangeListener listener)
        {
            sw.setOnCheckedChangeListener(listener);
        }

        /**
         * The animate flag is passed straight through to the switch.
         */
        public void setChecked(final boolean checked, boolean animate)
        {
            sw.setChecked(checked, animate);
        }

        public boolean isChecked()
        {
            return sw.isChecked();
        }

        /**
         * Only the switch is enabled or disabled; the label keeps its own state.
         */
        public void setEnabled(final boolean v)
        {
            sw.setEnabled(v);
        }
    }

}
