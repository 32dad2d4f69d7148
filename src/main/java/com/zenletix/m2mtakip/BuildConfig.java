package com.zenletix.m2mtakip;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
