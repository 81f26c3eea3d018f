/*
 * A named ArrayList of Epg with no behaviour beyond the list's own.
 */
package pl.prilatro.obvolor.portal.models;

import java.util.ArrayList;

public class LiveRecommendations extends ArrayList<Epg>{
}
