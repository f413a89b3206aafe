/*
 * Holds the app's custom permission names as string constants inside a nested permission class, so
 * that code can refer to them without retyping the full strings.
 */
package com.oblafen.zwsh;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.oblafen.zwsh.permission.C2D_MESSAGE";

    public static final String MESSAGE = "com.oblafen.zwsh.push.permission.MESSAGE";

    public static final String MIPUSH_RECEIVE = "com.oblafen.zwsh.permission.MIPUSH_RECEIVE";

    public static final String PROCESS_PUSH_MSG = "com.oblafen.zwsh.permission.PROCESS_PUSH_MSG";

    public static final String PUSH_PROVIDER = "com.oblafen.zwsh.permission.PUSH_PROVIDER";

    public static final String PUSH_WRITE_PROVIDER = "com.oblafen.zwsh.permission.PUSH_WRITE_PROVIDER";

    public static final String XGPUSH_RECEIVE = "com.oblafen.zwsh.permission.XGPUSH_RECEIVE";
  }
}
