/*
 * Singleton bean of text-formatting helpers for the UI. It turns dates, durations, prices, phone
 * numbers and the app version into display strings, and returns some of them as styled
 * CharSequences. Date output goes through shared SimpleDateFormat fields, each with a fixed
 * pattern. The countdown texts measure against currentTimeProvider rather than the system clock.
 * The context, colours and time provider must be set at injection before any formatter that reads
 * them is called, and insertPeriodically is the only member usable without an instance.
 */
package pl.prilatro.obvolor.portal.utils;

import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.res.ColorRes;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider;

import timber.log.Timber;

@EBean(scope = EBean.Scope.Singleton)
public class Strings {
    /**
     * Colour ints resolved from resources at injection. reminderTimeLeftColor tints the time-left
     * suffix and recordingColor tints the recording label.
     */
    @ColorRes(R.color.text_sec)
    protected int textSecColor;
    @ColorRes(R.color.orange)
    protected int reminderTimeLeftColor;
    @ColorRes(R.color.red)
    protected int recordingColor;
    /**
     * Each format uses the default locale and time zone. fullDateAndTime only prints and
     * availableFormatIn only parses, although both share the same pattern.
     */
    SimpleDateFormat fullDateAndTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat availableFormatIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * The quoted 'do' is printed literally in front of the day and month.
     */
    SimpleDateFormat availableFormatOut = new SimpleDateFormat("'do' dd.MM");
    SimpleDateFormat hourAndMinutes = new SimpleDateFormat("HH:mm");
    SimpleDateFormat availableFormatOutFull = new SimpleDateFormat("'do' dd.MM.yyyy");
    SimpleDateFormat dayDate = new SimpleDateFormat("dd.MM.yyyy");
    SimpleDateFormat hourAndMinutesRange = new SimpleDateFormat("HH:mm - HH:mm");
    SimpleDateFormat hms = new SimpleDateFormat("HH:mm:ss");
    @RootContext
    protected Context context;
    @Bean
    protected CurrentTimeProvider currentTimeProvider;

    @AfterInject
    void setup() {
    }

    /**
     * Resolves a string resource through the injected context; formatPrice takes its pattern from
     * here.
     */
    public String get(int resource) {
        return context.getString(resource);
    }

    /**
     * Null or empty input returns "", and a parse failure is logged and also returns "", so
     * callers cannot tell the two cases apart. A date in the current calendar year prints as day
     * and month only; any other year appends the year.
     */
    public String formatAvailableDate(String availableDate) {
        if (TextUtils.isEmpty(availableDate)) {
            return "";
        }

        try {
            Date availableTill = availableFormatIn.parse(availableDate);

            // The year is compared with the device clock through new Date(), not
            // currentTimeProvider. getYear counts from 1900 on both sides, so the comparison still
            // holds.
            if (availableTill.getYear() == new Date().getYear()) {
                return availableFormatOut.format(availableTill);
            } else {
                return availableFormatOutFull.format(availableTill);
            }
        } catch (ParseException e) {
            Timber.e(e, "available till parse exception");
            return "";
        }
    }

    /**
     * Same year rule as the String overload, but null input returns null instead of "".
     */
    public String formatAvailableDate(Date d) {
        if (d == null) return null;

        if (d.getYear() == new Date().getYear()) {
            return availableFormatOut.format(d);
        } else {
            return availableFormatOutFull.format(d);
        }
    }

    /**
     * Splits whole minutes into hours and a remainder. 135 prints both parts (2 and 15), 120
     * prints only hours, and 45 or 0 prints only minutes.
     */
    public String formatDuration(int durationMinutes) {

        int minutes = durationMinutes % 60;
        int hours = durationMinutes / 60;
        if (hours > 0) {
            if (minutes > 0) {
                return String.format("%d godz. %d min.", hours, minutes);
            } else {
                return String.format("%d godz.", hours, minutes);
            }
        } else {
            return String.format("%d min.", minutes);
        }
    }

    /**
     * Clock-style output: 3725 seconds gives 1:02:05, while 125 gives 2:05 because the hour field
     * is dropped under an hour. Minutes and seconds are zero-padded to two digits; hours are not.
     */
    public String formatDurationFromSeconds(int durationSeconds){
        int seconds = durationSeconds % 60;
        int minutes = (durationSeconds / 60) % 60;
        int hours = durationSeconds / 3600;
        if(hours>0){
            return String.format("%d:%02d:%02d",hours,minutes,seconds);
        }
        return String.format("%d:%02d",minutes,seconds);
    }

    /**
     * Divides hundredths by 100 as a double, so 1999 becomes 19.99 before the price_format pattern
     * is applied. The dot-to-comma swap then runs over the whole result, including any dot in the
     * resource text.
     */
    public String formatPrice(int grosze) {
        return String.format(get(R.string.price_format), (double) grosze / (double) 100).replace('.', ',');
    }

    /**
     * Trims, then uppercases the first character and lowercases the rest, so " hELLO " gives
     * "Hello". Null comes back null, a blank string comes back "", and case conversion uses the
     * default locale.
     */
    public String toFirstLetterUpperCase(String given) {
        if (given == null) return given;
        String trimmedGiven = given.trim();
        if (trimmedGiven.length() == 1) {
            return trimmedGiven.toUpperCase();
        } else if (trimmedGiven.length() >= 2) {
            return trimmedGiven.substring(0, 1).toUpperCase() + trimmedGiven.substring(1).toLowerCase();
        }

        return trimmedGiven;
    }

    /**
     * Counts seconds from the provider's now until the given instant. A past instant gives a
     * negative count, which the int overload renders as "". The division truncates sub-second
     * remainders, and the int cast limits the span to about 68 years.
     */
    public String formatLongDuration(Date until) {
        if (until == null) return null;
        return formatLongDuration((int) ((until.getTime() - currentTimeProvider.currentTimeMillis()) / 1000));
    }

    /**
     * Same measurement as formatLongDuration(Date), handed to the variant that leaves out minutes.
     */
    public String formatLongDurationNoMinutes(Date until) {
        if (until == null) return null;
        return formatLongDurationNoMinutes((int) ((until.getTime() - currentTimeProvider.currentTimeMillis()) / 1000));
    }

    /**
     * Days are whole 86400-second blocks, and hours are total hours minus days*24, so 90000
     * seconds gives 1 day and 1 hour. Minutes are never shown, so anything under an hour yields
     * "", the same as a negative count. Non-empty output ends with a space.
     */
    public String formatLongDurationNoMinutes(int seconds) {
        if (seconds < 0) {
            return "";
        }
        int days = (int) TimeUnit.SECONDS.toDays(seconds);
        long hours = TimeUnit.SECONDS.toHours(seconds) - (days * 24);

        StringBuilder sb = new StringBuilder(32);
        if (days != 0) {
            sb.append(days);
            sb.append(" dni ");
        }
        //if we have days display them and add hours even if they are 0
        if (days != 0 || hours != 0) {
            sb.append(hours);
            sb.append(" godz. ");
        }
        return sb.toString();
    }

    /**
     * Minutes are total minutes minus total hours*60, which keeps them in 0..59. 3900 seconds
     * gives 0 days, 1 hour and 5 minutes, printed as hours then minutes. Zero minutes are left
     * out, and anything under 60 seconds yields "".
     */
    public String formatLongDuration(int seconds) {
        if (seconds < 0) {
            return "";
        }
        int days = (int) TimeUnit.SECONDS.toDays(seconds);
        long hours = TimeUnit.SECONDS.toHours(seconds) - (days * 24);

        long minutes = TimeUnit.SECONDS.toMinutes(seconds)
                - (TimeUnit.SECONDS.toHours(seconds) * 60);

        StringBuilder sb = new StringBuilder(32);
        if (days != 0) {
            sb.append(days);
            sb.append(" dni ");
        }
        //if we have days display them and add hours even if they are 0
        if (days != 0 || hours != 0) {
            sb.append(hours);
            sb.append(" godz. ");
        }
        if (minutes != 0) {
            sb.append(minutes);
            sb.append(" min. ");
        }
        return sb.toString();
    }

    /**
     * A null date gives "" instead of throwing.
     */
    public String formatFullDate(Date date) {
        return date == null ? "" : fullDateAndTime.format(date);
    }

    /**
     * Longer input keeps only its last nine characters, dropping any leading prefix, then digits
     * are grouped in threes from the right: "12123456789" becomes "123 456 789".
     */
    public String formatPhoneNumber(String number) {
        if (number == null) return null;

        if (number.length() > 9) {
            number = number.substring(number.length() - 9);
            return addPhoneNumberSpaces(number);
        } else {
            return addPhoneNumberSpaces(number);
        }
    }

    /**
     * Reversing before and after the grouping makes the short group land at the front: "12345678"
     * becomes "12 345 678".
     */
    private String addPhoneNumberSpaces(String number) {
        StringBuilder stringBuilder = new StringBuilder(number);
        stringBuilder = stringBuilder.reverse();
        String formatted = insertPeriodically(stringBuilder.toString(), " ", 3);
        stringBuilder = new StringBuilder(formatted);
        return stringBuilder.reverse().toString();
    }

    /**
     * The separator goes before every chunk except the first, so nothing is added at either end:
     * ("abcdefg", "-", 3) gives "abc-def-g". Empty text gives "". period must be positive, because
     * zero throws ArithmeticException while the buffer size is computed.
     */
    public static String insertPeriodically(
            String text, String insert, int period) {
        StringBuilder builder = new StringBuilder(
                text.length() + insert.length() * (text.length() / period) + 1);

        int index = 0;
        String prefix = "";
        while (index < text.length()) {
            // Insert the string:
            builder.append(prefix);
            prefix = insert;
            builder.append(text.substring(index,
                    Math.min(index + period, text.length())));
            index += period;
        }
        return builder.toString();
    }

    /**
     * Colours from idx to the end of the text, so callers pass a prefix length to tint only the
     * appended suffix. SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted later at either edge out of
     * the span.
     */
    protected SpannableStringBuilder colorFrom(String text, int idx, int color) {
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        sb.setSpan(new ForegroundColorSpan(color), idx, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    /**
     * Same shape as colorFrom, but applies bold from idx to the end.
     */
    protected SpannableStringBuilder bold(String text, int idx) {
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        sb.setSpan(new StyleSpan(Typeface.BOLD), idx, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    /**
     * An event that has already started gets the plain range. A future event also gets " | " and a
     * time-left suffix tinted with reminderTimeLeftColor. Neither date may be null.
     */
    public CharSequence formatEventTimeAndTimeTo(Date timeFrom, Date timeTo) {
        if (timeFrom.before(currentTimeProvider.getCurrentTime())) {
            return hourAndMinutes.format(timeFrom) + " - " + hourAndMinutes.format(timeTo);
        } else {
            String time = hourAndMinutes.format(timeFrom) + " - " + hourAndMinutes.format(timeTo) + " | ";
            return colorFrom(time + formatTimeLeft(timeFrom), time.length(), reminderTimeLeftColor);
        }
    }

    /**
     * Only the label after the separator takes recordingColor; the start time keeps the default
     * colour.
     */
    public CharSequence formatRecordingInfo(Date timeFrom) {
        String time = hourAndMinutes.format(timeFrom) + " | ";
        return colorFrom(time + "Nagrywanie", time.length(), recordingColor);
    }


    /**
     * Splits the millisecond gap into days, hours within the day and minutes within the hour, so 1
     * day 2 h 5 min gives "za 1d 2h i 5 minut". The connector before minutes appears only after a
     * printed day or hour part. Zero parts are skipped, so a gap under a minute, or one already
     * past, leaves just "za ".
     */
    private String formatTimeLeft(Date timeFrom) {
        long diff = timeFrom.getTime() - currentTimeProvider.currentTimeMillis();
        long days = diff / AlarmManager.INTERVAL_DAY;
        long hours = (diff % AlarmManager.INTERVAL_DAY) / AlarmManager.INTERVAL_HOUR;
        long minutes = (diff % AlarmManager.INTERVAL_HOUR) / 60000L;
        StringBuilder s = new StringBuilder();
        s.append("za ");
        boolean whatever = false;
        if (days > 0) {
            s.append(days);
            s.append("d ");
            whatever = true;
        }
        if (hours > 0) {
            s.append(hours);
            s.append("h ");
            whatever = true;
        }
        if (minutes > 0) {
            if (whatever) s.append("i ");
            s.append(minutes);
            s.append(" minut");
        }
        return s.toString();
    }

    /**
     * Returns the version name followed by the version code in parentheses, or null if the app's
     * own package cannot be found.
     */
    public String getAppVersion() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return String.format("%s (%d)", packageInfo.versionName, packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A null date gives "" instead of throwing.
     */
    public String formatDayDate(Date date) {
        return date == null ? "" : dayDate.format(date);
    }

    /**
     * The label stays plain and only the countdown appended after it is bold.
     */
    public CharSequence formatTimeToProgram(Date sinceTime) {
        String shortTime = "Oglądaj za:";
        return bold(shortTime + formatTimeToProgramLeft(sinceTime),shortTime.length());
    }
    /**
     * Days are printed separately. Hours, minutes and seconds overwrite those fields of a current
     * Date, so hms prints them zero-padded: 1 day 3 h 4 min 5 s gives " 1 dni 03:04:05". The
     * Date's own day is never printed.
     */
    private String formatTimeToProgramLeft(Date sinceTime) {
        long diff = sinceTime.getTime() - currentTimeProvider.currentTimeMillis();
        long days = diff / AlarmManager.INTERVAL_DAY;
        long hours = (diff % AlarmManager.INTERVAL_DAY) / AlarmManager.INTERVAL_HOUR;
        long minutes = (diff % AlarmManager.INTERVAL_HOUR) / 60000L;
        long seconds = (diff % 60000L) / 1000L;
        StringBuilder s = new StringBuilder();

        if (days > 0) {
            s.append(" "+days);
            s.append(" dni");
        }
        Date resultDate = new Date();
        resultDate.setHours((int)hours);
        resultDate.setMinutes((int)minutes);
        resultDate.setSeconds((int)seconds);
        s.append(" " + hms.format(resultDate));
        return s.toString();
    }

    private String formatPrice(int grosze, boolean withCurrency) {
        return null;
    }

    public CharSequence makeVeryLongIfDebug(CharSequence text, boolean showTime) {
        return text;
    }
}
