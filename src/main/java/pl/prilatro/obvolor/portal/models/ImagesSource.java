/*
 * Contract for types that expose cover lists grouped by key for images, logos and screenshots.
 */
package pl.prilatro.obvolor.portal.models;

import java.util.List;
import java.util.Map;

public interface ImagesSource {
    Map<String, List<Cover>> getImages();

    Map<String, List<Cover>> getLogos();

    Map<String, List<Cover>> getScreenshots();
}
