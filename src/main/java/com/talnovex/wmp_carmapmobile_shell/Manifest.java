/*
 * Exposes one custom permission name as a compile-time string constant.
 */
package com.talnovex.wmp_carmapmobile_shell;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.talnovex.wmp_carmapmobile_shell.permission.JPUSH_MESSAGE";
  }
}
