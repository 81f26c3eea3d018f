package pl.prilatro.obvolor.portal.models;

import lombok.ToString;

/**
 * A programme's details as kept by EpgProgramDetailsManager, keyed by the programme id.
 */
@ToString(callSuper = true)
public class EpgProgramDetails extends EpgProgram {
}
