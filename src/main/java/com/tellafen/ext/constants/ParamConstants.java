/*
 * Algorithm name strings shared across the provider, such as SM2, which the SM2 key classes pass
 * to their superclasses.
 */
package com.tellafen.ext.constants;

public class ParamConstants {
    public static final String SM2 = "SM2";
    public static final String SM3WithSM2 = "SM3WithSM2";
    public static final String SM3 = "SM3";
    public static final String SM4 = "SM4";
}
