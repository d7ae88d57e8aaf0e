/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package jp.co.garvonia.blackcat;

public final class Manifest {

  public static final class permission {

    public static final java.lang.String C2D_MESSAGE="jp.co.garvonia.blackcat.permission.C2D_MESSAGE";
  }
}
