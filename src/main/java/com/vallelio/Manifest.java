package com.vallelio;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {

  public static final class permission {

    /**
     * The name is the app package plus ".permission.C2D_MESSAGE", so it changes if the package
     * changes.
     */
    public static final String C2D_MESSAGE = "com.vallelio.permission.C2D_MESSAGE";

  }

}
