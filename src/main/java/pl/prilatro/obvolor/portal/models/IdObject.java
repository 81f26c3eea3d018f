package pl.prilatro.obvolor.portal.models;

/**
 * Equivalent for:
 * <pre>
 *     {
 *         id: %id
 *     }
 * </pre>
 */
public class IdObject {
    /**
     * Final, so the id cannot change after construction.
     */
    final int id;

    public IdObject(final int id) {
        this.id = id;
    }
}
