/*
 * A plain ArrayList of Product adding no behaviour of its own.
 */
package pl.prilatro.obvolor.portal.models;

import java.util.ArrayList;

public class Recommendations extends ArrayList<Product> {}
