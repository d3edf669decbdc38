/*
 * Static holder for the MainActivity reference and a shared price string; init stores the activity
 * and a fresh instance, while getInstance creates one lazily.
 */
package cyneria.io.lightsaber3d;

public class LSingleton {
    public static String price = "";
    public static LSingleton instance = null;
    public static MainActivity context = null;

    public static MainActivity getActivity() {
        return context;
    }

    public static void init(MainActivity activity) {
        instance = new LSingleton();
        context = activity;
    }

    public static LSingleton getInstance() {
        if (instance == null) {
            instance = new LSingleton();
        }
        return instance;
    }
}
