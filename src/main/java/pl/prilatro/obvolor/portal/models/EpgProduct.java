/*
 * A Product subtype with no extra fields whose toString renders the object through
 * ToStringHelper.toJson.
 */
package pl.prilatro.obvolor.portal.models;

import pl.prilatro.obvolor.portal.utils.ToStringHelper;

public class EpgProduct extends Product {

    @Override
    public String toString() {
        return ToStringHelper.toJson(this);
    }
}
