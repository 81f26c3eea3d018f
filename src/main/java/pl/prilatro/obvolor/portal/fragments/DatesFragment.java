/*
 * Shows a horizontal strip of 22 days, from seven days before to fourteen days after the time
 * provider's current time, and highlights and centers the selected day. setup runs once the views
 * are bound: it selects today, builds the parallel label and date lists and centers the strip.
 * onResume rebuilds both lists so the labels follow the clock. Tapping a day passes its midnight
 * Date to the enclosing fragment or activity through DateSwitcher, and setCurrentDate moves the
 * highlight and re-centers.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import carbon.widget.LinearLayout;
import carbon.widget.TextView;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

@EFragment(R.layout.dates_fragment)
public class DatesFragment extends BaseFragment {

  /**
   * Static and shared by every instance. The pattern gives the full Polish weekday name, a
   * newline, then a two-digit day, month and year, so each label spans two lines. Only days other
   * than yesterday, today and tomorrow are formatted with it.
   */
  static final SimpleDateFormat sdf = new SimpleDateFormat("EEEE\ndd.MM.yy", new Locale("pl", "PL"));
  @Bean protected EventBus bus;
  @ViewById protected RecyclerView recycler;
  @Bean protected ToastUtils toastUtils;
  @Bean protected CurrentTimeProvider timeProvider;
  /**
   * Reads dates and spinnerDates by position and takes its row count from dates.
   */
  final CategoryAdapter adapter = new CategoryAdapter();
  /**
   * dates and spinnerDates are parallel lists. Index i holds the label and the midnight Date of
   * the same day, and updateDates always fills both together.
   */
  private final List<String> dates = Lists.newArrayList();
  private final List<Date> spinnerDates = Lists.newArrayList();
  /**
   * The selected day. It is compared by year, month and day only, so its time of day never
   * matters.
   */
  private Date currentDate;

  /**
   * The parent fragment is checked before the activity. If neither implements DateSwitcher it
   * throws, so this fragment must be hosted by one that does.
   */
  protected DateSwitcher getParent() {
    if (getParentFragment() instanceof DateSwitcher) {
      return (DateSwitcher) getParentFragment();
    } else if (getActivity() instanceof DateSwitcher) {
      return (DateSwitcher) getActivity();
    }

    throw new RuntimeException("parent must implement DateSwitcher iface");
  }

  @AfterViews
  protected void setup() {
    // The first selection is the current time, so today is highlighted until setCurrentDate
    // changes it.
    currentDate = timeProvider.getCurrentTime();
    recycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
    recycler.setAdapter(adapter);

    updateDates();

    centerSelectedCategory();
  }

  public void centerSelectedCategory() {
    // recycler is null once the view is destroyed. The method can still be called then through
    // setCurrentDate.
    if (recycler == null) return;
    final int index = getCurrentDateIndex();
    log("center to " + index);

    // -1 means the selected day lies outside the 22-day window, so there is nothing to center.
    if (index < 0) return;

    // scrollToPosition only brings the row into layout. The posted runnable runs after layout,
    // when findViewByPosition can return the row's view.
    recycler.scrollToPosition(index);
    recycler.post(new Runnable() {
      @Override
      public void run() {
        if (recycler == null) return;
        View view = recycler.getLayoutManager().findViewByPosition(index);

        if (view != null) {
          final int offset;
          // Both branches compute -width/2 + left, because left is 0 in the first. Example: a
          // recycler 1000 wide and a row at left 300, width 200, gives offset -200 and
          // scrollBy(-100), which moves the row's center from 400 to 500, the middle.
          if (view.getLeft() == 0){
            offset = -recycler.getWidth() / 2;
          } else {
            offset = -recycler.getWidth() / 2 + view.getLeft();
          }
          recycler.scrollBy(offset + view.getWidth() / 2, 0);
        }
      }
    });
  }

  private int getCurrentDateIndex() {
    // Returns the first index whose year, month and day-of-month equal currentDate, or -1.
    // onBindViewHolder calls it for every bound row.
    return Iterables.indexOf(spinnerDates, new Predicate<Date>() {
      @Override
      public boolean apply(@Nullable Date input) {
        if (input == null) return false;
        return input.getYear() == currentDate.getYear()
                && input.getMonth() == currentDate.getMonth()
                && input.getDate() == currentDate.getDate();
      }
    });
  }

  @Override
  public void onResume() {
    super.onResume();
    update();
  }

  private void updateDates() {
    dates.clear();
    spinnerDates.clear();
    // Each day is computed from a fresh reading of the time provider, shifted by i days and
    // truncated to midnight. The loop gives 22 entries, with today at index 7.
    for (int i = -7; i <= +14; i++) {
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(timeProvider.getCurrentTime());
      calendar.add(Calendar.DAY_OF_YEAR, i);
      calendar.set(Calendar.HOUR_OF_DAY, 0);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);

      spinnerDates.add(calendar.getTime());
      // Offsets -1, 0 and +1 get the Polish words for yesterday, today and tomorrow. Every other
      // offset gets the formatted date.
      switch (i) {
        case -1:
          dates.add("wczoraj");
          break;
        case 0:
          dates.add("dziś");
          final int index = dates.size();
          break;
        case +1:
          dates.add("jutro");
          break;
        default:
          dates.add(sdf.format(calendar.getTime().getTime()));
      }
    }
  }

  /**
   * Rebuilds and redraws the rows but does not re-center, so the scroll position is kept.
   */
  private void update() {
    updateDates();
    adapter.notifyDataSetChanged();
  }

  @Override public void onPause() {
    super.onPause();
    bus.unregister(this);
  }

  public class CategoryAdapter extends RecyclerView.Adapter<CategoryViewHolder> {

    @Override public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      View view = inflater.inflate(R.layout.date_item, parent, false);
      return new CategoryViewHolder(view);
    }

    @Override public void onBindViewHolder(CategoryViewHolder holder, int position) {
      holder.setDate(spinnerDates.get(position), dates.get(position));
      // Only the row whose date matches currentDate is marked selected. If the selection is
      // outside the window, no row is.
      holder.getTitle().setSelected(position == getCurrentDateIndex());
    }

    @Override public int getItemCount() {
      return dates.size();
    }
  }

  /**
   * Rebinds all rows so the highlight moves, then scrolls the new selection to the middle.
   */
  public void setCurrentDate(Date date) {
    this.currentDate = date;
    adapter.notifyDataSetChanged();
    centerSelectedCategory();
  }

  /**
   * Keeps the Date of the row it last showed. Only the title view listens for clicks, and a click
   * hands that Date to the DateSwitcher.
   */
  public class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final LinearLayout button;
    private final TextView title;
    private Date date;

    public LinearLayout getButton() {
      return button;
    }

    public TextView getTitle() {
      return title;
    }

    public Date getDate() {
      return date;
    }

    public void setDate(Date date, String text) {
      this.date = date;
      title.setText(text);
    }

    public CategoryViewHolder(View itemView) {
      super(itemView);
      button = ((LinearLayout) itemView.findViewById(R.id.button));
      title = (TextView) itemView.findViewById(R.id.title);
      title.setOnClickListener(this);
    }

    @Override public void onClick(View v) {
      getParent().setDate(date);
    }
  }

  public static interface DateSwitcher {
    public void setDate(Date day);
  }
}
