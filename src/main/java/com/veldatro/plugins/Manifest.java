package com.veldatro.plugins;

public final class Manifest {
    public static final class permission {
		/**
		 * Same permission string as the tellalin Manifest class, kept as one constant.
		 */
		public static final String C2D_MESSAGE = "com.zapak.gl2017.permission.C2D_MESSAGE";
	}
}
