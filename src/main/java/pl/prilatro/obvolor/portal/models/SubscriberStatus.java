/*
 * Package-private status fields, read directly by SubscriberDetail.
 */
package pl.prilatro.obvolor.portal.models;

import java.util.List;

public class SubscriberStatus {
    boolean missingAgreements;
    boolean deviceExists;
    List<Agreement> agreements;
    List<Limit> limits;

}
