/*
 * Holds the app-specific C2D_MESSAGE permission name as a string constant.
 */
package cyneria.io.lightsaber3d;

public final class Manifest {
    public static final class permission {
	public static final String C2D_MESSAGE="cyneria.io.lightsaber3d.permission.C2D_MESSAGE";
    }
}
