/*
 * Supplies slide covers grouped into lists under string keys.
 */
package pl.prilatro.obvolor.portal.models;

import java.util.List;
import java.util.Map;

public interface SlidesSource {
    Map<String, List<Cover>> getSlides();
}
