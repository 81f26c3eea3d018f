// Stand-in for the Carbon UI library's AnimUtils: the styles of a view's show/hide animation.
package carbon.animation;

public class AnimUtils {
    public static final long DURATION = 200;

    public enum Style {
        None, Fade
    }
}
