/*
 * Boots the app's launcher activity under Robolectric with a fixed device id and follows at most
 * one activity that it starts. It then prints the final screen's visible text to stdout and saves
 * its drawing as a PNG. The steps run in a fixed order: settings are written before MainActivity
 * is built, queued main-thread work runs before the view tree is read, and the bitmap is sized
 * from the decor view.
 */
package it.velnoza.velnoza

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import it.velnoza.velnoza.activity.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as the launcher would, under Robolectric (the host's part only): launches
 * MainActivity, follows the screen it opens, prints that screen's visible text and saves it as
 * target/screen.png. Run with: mvn -B -ntp -Pstart test
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Written before buildActivity, so any read of ANDROID_ID during MainActivity's setup
        // already sees this value.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        var activity: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Only the first started intent is followed, and its target class is loaded by name from
        // the intent's component.
        val next = shadowOf(activity).nextStartedActivity
        if (next != null) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(next.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(cls, next).setup().get()
        }
        // Runs the tasks already queued on the main looper, so the printed text and the image show
        // the screen after that work.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        println("Screen: " + activity.javaClass.simpleName)
        visibleText(root).forEach { println("  $it") }
        // A view with no layout has width or height 0, which createBitmap rejects;
        // coerceAtLeast(1) yields at least a 1x1 image.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/screen.png")
    }

    /**
     * Depth-first walk in child order. A view that is not VISIBLE prunes its whole subtree. A
     * TextView gives its text, or its hint in brackets when the text is blank (empty text with
     * hint "Name" yields "[Name]"). Other leaf views give nothing.
     */
    private fun visibleText(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() } ?: v.hint?.toString()?.let { "[$it]" })
        v is ViewGroup -> (0 until v.childCount).flatMap { visibleText(v.getChildAt(it)) }
        else -> emptyList()
    }
}
