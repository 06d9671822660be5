package unnamed;

import android.util.Log;

/**
 * Debug logging of plain values.
 */
public class Logx {

    public static void logint(int value) {
        Log.d("Logx", String.valueOf(value));
    }
}
