/*
 * Renders subtitle cues as plain text in a TextView. The constructor fixes the caption style once,
 * and each onCues call from the text renderer replaces the whole text with the new cue list.
 */
package pl.obvolor.player;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.text.TextRenderer;

import java.util.List;

/**
 * Shows the current subtitle cues at the bottom of the video.
 */
public class ObvoLorSubtitlesLayout extends TextView implements TextRenderer {

    public ObvoLorSubtitlesLayout(Context context) {
        this(context, null);
    }

    public ObvoLorSubtitlesLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        setShadowLayer(2, 1, 1, Color.BLACK);
        // Converts 24 dp of bottom padding to pixels; at density 2.0 this is 48 px.
        setPadding(0, 0, 0, (int) (24 * context.getResources().getDisplayMetrics().density));
    }

    @Override
    public void onCues(List<Cue> cues) {
        StringBuilder text = new StringBuilder();
        // Non-null cue texts are joined with a newline between them, so two cues give two lines.
        // An empty list sets empty text and clears the captions.
        for (Cue cue : cues) {
            if (cue.text != null) {
                text.append(text.length() > 0 ? "\n" : "").append(cue.text);
            }
        }
        setText(text);
    }
}
