/*
 * A page of EpgProgram items plus its Meta; the items can be swapped with setItems, while meta can
 * only be read.
 */
package pl.prilatro.obvolor.portal.models;

import java.util.List;

public class EpgProducts {

    List<EpgProgram> items;

    Meta meta;

    public Meta getMeta() {
        return meta;
    }

    public void setItems(List<EpgProgram> items) {
        this.items = items;
    }

    public List<EpgProgram> getItems() {
        return items;
    }
}
