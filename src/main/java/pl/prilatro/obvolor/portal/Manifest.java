/*
 * Holds the app's custom messaging permission name as a constant.
 */
package pl.prilatro.obvolor.portal;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "pl.vectra.tv.permission.C2D_MESSAGE";
  }
}
