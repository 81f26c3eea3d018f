/*
 * A spinner of sort choices, each pairing an icon, a label and a SortOptions value. Nothing is
 * shown until setSelectionChangedListener builds the item list, with or without the
 * production-year option, stores the listener and runs setup, which installs the adapter and
 * selection callback. That call needs the spinner already bound by inflation, because setup uses
 * it directly. getCurrentSort maps the spinner's selected position back into the same list, so
 * item order defines position meaning.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.collect.Lists;

import java.util.List;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.network.SortOptions;

import timber.log.Timber;

@EViewGroup(R.layout.sort_spinner)
public class SortView extends FrameLayout {

    /**
     * Null until setSelectionChangedListener; the adapter and getCurrentSort both index into it by
     * spinner position.
     */
    private List<ItemData> items;

    private void log(String s) {
        Timber.i("SORTV " + s);
    }

    class ItemData {
        int image;
        int text;
        SortOptions sort;

        public ItemData(int image, int text, SortOptions sort) {
            this.image = image;
            this.text = text;
            this.sort = sort;
        }

        public int getImage() {
            return image;
        }

        public int getText() {
            return text;
        }

        public SortOptions getSort() {
            return sort;
        }
    }

    class Adapter extends ArrayAdapter<ItemData> {
        int elemItemId;

        public Adapter(Context context, int elemItemId, List<ItemData> items) {
            super(context, elemItemId, items);
            this.elemItemId = elemItemId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            log("getView " + position);

            // Inflates a fresh view on every call and ignores convertView; rows are read from the
            // outer items list, the same list the adapter was built with.
            View v = LayoutInflater.from(getContext()).inflate(elemItemId, parent, false);
            ((ImageView) v.findViewById(R.id.image)).setImageResource(items.get(position).getImage());
            ((TextView) v.findViewById(R.id.text)).setText(items.get(position).getText());
            return v;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            log("getDropDownView " + position + " selected " + spinner.getSelectedItemPosition());
            // Reuses getView for dropdown rows, then marks the image selected only for the row
            // matching the spinner's current selection, e.g. row 1 of three when position 1 is
            // chosen.
            View v = getView(position, convertView, parent);
            v.findViewById(R.id.image).setSelected(position == spinner.getSelectedItemPosition());
            return v;
        }
    }

    @ViewById(R.id.sortSpinnerSpinner)
    protected Spinner spinner;

    private Adapter spinnerArrayAdapter;
    private SelectionChangedListener selectionChangedListener;

    public SortView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSelectionChangedListener(SelectionChangedListener selectionChangedListener, boolean includeYear) {
        if (includeYear) {
            // Three items with the year option, two without, so positions differ: TITLE is
            // position 2 here but position 1 in the other branch.
            items = Lists.newArrayList(new ItemData(R.drawable.ic_sort_date_selector, R.string.sort_create_date, SortOptions.CREATED_AT)
                    , new ItemData(R.drawable.ic_sort_year_selector, R.string.sort_prod_date, SortOptions.YEAR)
                    , new ItemData(R.drawable.ic_sort_alphabet_selector, R.string.sort_alpha, SortOptions.TITLE));
        } else {
            items = Lists.newArrayList(new ItemData(R.drawable.ic_sort_date_selector, R.string.sort_create_date, SortOptions.CREATED_AT)
                    , new ItemData(R.drawable.ic_sort_alphabet_selector, R.string.sort_alpha, SortOptions.TITLE));
        }
        this.selectionChangedListener = selectionChangedListener;
        setup();
    }

    public interface SelectionChangedListener {
        void selectionChanged(SortOptions sortOptions);
    }

    private void setup() {
        spinnerArrayAdapter = new Adapter(getContext(), R.layout.sort_item, items);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.sort_item);

        spinner.setAdapter(spinnerArrayAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                log("onItemSelected " + position + " id=" + id);
                // The listener is called without a null check, so a non-null listener must be
                // passed; getCurrentSort re-reads the position instead of using the position
                // argument.
                selectionChangedListener.selectionChanged(getCurrentSort());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                log("onNothingSelected");
            }
        });
    }

    public SortOptions getCurrentSort() {
        return items.get(spinner.getSelectedItemPosition()).getSort();
    }
}
