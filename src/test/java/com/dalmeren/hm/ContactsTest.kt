/*
 * Defines two view helpers used across these test files, then tests the dashboard's contact and
 * recent screens as user 3. The first test checks that the contact list hides the signed-in user's
 * row, and that tapping a contact opens a dialog whose chat button starts ChatActivity with that
 * contact's name and id. It also checks that rows stay shown after recycling and that the groups
 * list shows member names. The second test checks that the recent tab's two buttons switch which
 * list is visible.
 */
package com.dalmeren.hm

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.dalmeren.hm.activity.ChatActivity
import com.dalmeren.hm.activity.DashBoardActivity
import com.dalmeren.hm.fragment.CustomDialogFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Lays the list out and gives its rows. */
fun RecyclerView.laidOutRows(height: Int = 4000): List<View> {
    // The list is measured at exactly 1080 wide and the given height, so only rows that fit in
    // that height become children. The 4000 default fits every row here, while a height of 1 or
    // 100 leaves some rows out.
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, height)
    return (0 until childCount).map { getChildAt(it) }
}

/**
 * Throws if no view with that id exists under this view.
 */
fun View.textOf(id: Int) = findViewById<TextView>(id).text.toString()

@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestApi.reset()
        TestApi.signIn(context, 3)
    }

    @Test
    fun contactsHideTheOwnRowAndATapOpensTheChat() {
        val activity = Robolectric.buildActivity(DashBoardActivity::class.java).setup().get()
        val contacts = activity.findViewById<RecyclerView>(R.id.contactRecyclerView)
        val groups = activity.findViewById<RecyclerView>(R.id.groupRecyclerView)
        TestApi.await { contacts.adapter != null && groups.adapter != null }

        // All four users come back; the signed-in user's (3, Ravi) row is hidden.
        val rows = contacts.laidOutRows()
        // All four rows are children even though one of them is hidden, because the own row is
        // laid out but isn't VISIBLE.
        assertEquals(4, rows.size)
        val shown = rows.filter { it.visibility == View.VISIBLE }
        assertEquals(listOf("Sara", "Omar", "Lina"), shown.map { it.textOf(R.id.user_first_name) })

        shown.last().performClick()
        // The tap opens a dialog fragment, and idling the looper lets its transaction commit so
        // findFragmentByTag can find it.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("CustomDialogFragment") as CustomDialogFragment
        dialog.requireView().findViewById<View>(R.id.chatLayout).performClick()
        val chat = shadowOf(activity).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals("Lina", chat.getStringExtra("userName"))
        assertEquals(4, chat.getIntExtra("userId", 0))

        // Scrolled down and back in a short list, rows recycled from the hidden own row show their contacts.
        contacts.setItemViewCacheSize(0)
        contacts.laidOutRows(height = 100)
        contacts.scrollBy(0, 1000)
        contacts.scrollBy(0, -1000)
        // Each row must be either Ravi's or shown with a nonzero height. A view reused from Ravi's
        // hidden row therefore has to be made visible again when bound to another contact.
        assertTrue((0 until contacts.childCount).map { contacts.getChildAt(it) }.all { it.textOf(R.id.user_first_name) == "Ravi" || it.isShown && it.height > 0 })

        // A technician sees the groups he is in; the members button lists their members.
        val group = groups.laidOutRows().single()
        assertEquals("Field Team", group.textOf(R.id.group_name))
        group.findViewById<View>(R.id.members_list).performClick()
        // The members dialog's content view is the RecyclerView itself.
        val members = ShadowAlertDialog.getLatestAlertDialog().let { shadowOf(it).view as RecyclerView }
        assertEquals(listOf("Omar", "Ravi", "Lina"), members.laidOutRows().single().findViewById<ViewGroup>(R.id.members_container)
            .let { c -> (0 until c.childCount).map { c.getChildAt(it).textOf(R.id.member_name) } })
    }

    @Test
    fun recentTabsSwitchTheCallAndChatLists() {
        val activity = Robolectric.buildActivity(DashBoardActivity::class.java).setup().get()
        // Setting the selected id runs the same listener as a tap, and the idle lets the fragment
        // switch complete.
        activity.findViewById<BottomNavigationView>(R.id.bottm_menu).selectedItemId = R.id.recents
        shadowOf(Looper.getMainLooper()).idle()
        val calls = activity.findViewById<View>(R.id.callRecyclerView)
        val chats = activity.findViewById<View>(R.id.chatRecyclerView)

        activity.findViewById<View>(R.id.chat_view).performClick()
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(calls.visibility, chats.visibility))
        activity.findViewById<View>(R.id.call_view).performClick()
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(calls.visibility, chats.visibility))
    }
}
