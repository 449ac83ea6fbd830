/*
 * Holds the app's custom permission names as string constants, grouped under a nested permission
 * class.
 */
package info.obvobex.startrackwebservices;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="info.obvobex.startrackwebservices.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE="info.obvobex.startrackwebservices.permission.MAPS_RECEIVE";
  }
}
