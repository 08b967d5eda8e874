/*
 * Runs ExampleActivity through its lifecycle under Robolectric, then idles the main looper so the
 * connection, inventory query and purchase flow it chains all print their results.
 */
package example

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Has Robolectric, the Android host here, start the example Activity: `mvn -B -q test -Dtest=ExampleRun`. */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        Robolectric.buildActivity(ExampleActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
