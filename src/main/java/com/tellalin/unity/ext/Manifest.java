/*
 * Holds one permission name as a constant nested in a permission class.
 */
package com.tellalin.unity.ext;

public final class Manifest {
    public static final class permission {
		public static final String C2D_MESSAGE = "com.zapak.gl2017.permission.C2D_MESSAGE";
	}
}
