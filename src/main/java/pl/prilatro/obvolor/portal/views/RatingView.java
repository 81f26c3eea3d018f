/*
 * An image view that shows an age-rating icon for the values 0, 7, 12, 16 and 18, and hides itself
 * for null or any other value.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import pl.prilatro.obvolor.portal.R;

public class RatingView extends ImageView {
    public RatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void setRating(Integer rating) {
        if (rating == null) {
            setVisibility(GONE);
            return;
        }
        // Made visible before the switch; the default branch hides it again.
        setVisibility(VISIBLE);

        // The Integer is unboxed for the switch, and a rating of 0 maps to the ic_rating_1
        // drawable.
        switch (rating) {
            case 0:
                setImageResource(R.drawable.ic_rating_1);
                break;
            case 7:
                setImageResource(R.drawable.ic_rating_7);
                break;
            case 12:
                setImageResource(R.drawable.ic_rating_12);
                break;
            case 16:
                setImageResource(R.drawable.ic_rating_16);
                break;
            case 18:
                setImageResource(R.drawable.ic_rating_18);
                break;
            // An unmatched value such as 15 ends up GONE, and the previously set image is left in
            // place.
            default:
                setVisibility(GONE);
        }
    }
}
