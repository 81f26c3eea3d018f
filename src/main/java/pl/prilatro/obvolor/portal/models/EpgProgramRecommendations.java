/*
 * A named ArrayList of EpgProgram with no added behaviour, usable as a concrete list type.
 */
package pl.prilatro.obvolor.portal.models;

import java.util.ArrayList;

public class EpgProgramRecommendations extends ArrayList<EpgProgram> {
}
