package com.BRMicro;

/** Stand-in for the BR Micro SDK's module parameter table. */
public class PARA_TABLE {
	public int dwFingerNum;
	public String cproductModel;
	public String cSWVersion;
	public String cManuFacture;
}
