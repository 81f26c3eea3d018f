/*
 * Immutable SMS payment request that pairs a list of agreement id objects with a code.
 */
package pl.prilatro.obvolor.portal.models;

import java.util.List;

public class SmsPaymentRequest {
    final List<IdObject> agreements;
    final String code;

    public SmsPaymentRequest(List<IdObject> agreements, String code) {
        this.agreements = agreements;
        this.code = code;
    }
}
