/*
 * Stand-in for the device the app runs on: starts the API stand-in (stubs/api) on this machine,
 * points the app at it ("hm.api.url", "hm.files.url"), then has Robolectric launch the manifest's
 * launcher activity and prints what the screen shows. With "email password" as arguments it also
 * signs in and prints the screen that follows.
 */
package stub.host

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.api.ApiServer

object AppHost {
    @JvmStatic
    fun main(args: Array<String>) {
        // A property, as Robolectric loads LaunchApp in a class loader of its own.
        System.setProperty("start.signIn", args.joinToString(" "))
        val server = ApiServer().start()
        System.setProperty("hm.api.url", server.url)
        System.setProperty("hm.files.url", server.url)
        println("API stand-in at ${server.url}")
        val result = JUnitCore().run(LaunchApp::class.java)
        result.failures.forEach { println(it.trace) }
        server.stop()
        System.exit(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun launch() {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = start(intent)
        show(activity)
        val signIn = System.getProperty("start.signIn", "").split(' ').filter { it.isNotBlank() }
        if (signIn.size == 2) {
            activity.findViewById<EditText>(com.dalmeren.hm.R.id.email).setText(signIn[0])
            activity.findViewById<EditText>(com.dalmeren.hm.R.id.password).setText(signIn[1])
            activity.findViewById<View>(com.dalmeren.hm.R.id.loginButton).performClick()
            val end = System.currentTimeMillis() + 10_000
            var next: Intent? = null
            while (next == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                next = shadowOf(activity).nextStartedActivity
                Thread.sleep(20)
            }
            show(if (next == null) activity else start(next))
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    private fun show(activity: Activity) {
        shadowOf(Looper.getMainLooper()).idle()
        println("== ${activity.javaClass.simpleName}: ${activity.title}")
        print(activity.window.decorView, "")
    }

    private fun print(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val name = view.javaClass.simpleName
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        when {
            view is EditText -> println("$indent[$name ${id ?: ""}] \"${view.text}\" hint: ${view.hint ?: ""}")
            view is TextView && view.text.isNotEmpty() -> println("$indent[$name ${id ?: ""}] ${view.text}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), "$indent  ")
    }
}
