/*
 * Bundles an array of Agreement objects with a test flag; the constructor stores the array as
 * given and replaces the field's default of true.
 */
package pl.prilatro.obvolor.portal.models;

public class AgreementsForm {
    Agreement[] agreements;
    boolean test = true;

    public AgreementsForm(Agreement[] agreements, boolean test) {
        this.agreements = agreements;
        this.test = test;
    }

    public Agreement[] getAgreements() {
        return agreements;
    }

    public boolean isTest() {
        return test;
    }
}
