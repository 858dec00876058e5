package com.calvania.pendo.components

import android.content.Intent
import android.view.ViewGroup
import com.calvania.pendo.CreationActivity
import com.calvania.pendo.constant.CommonConstant
import com.calvania.pendo.model.Note
import com.calvania.pendo.todo.TodoCreationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ComponentsTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun moView(width: Int, height: Int) = MoView(context, "m").apply {
        layoutParams = ViewGroup.LayoutParams(width, height)
        x = 100f
        y = 100f
    }

    @Test
    fun moveIsClampedPerStepAndKeepsPartOfTheViewInside() {
        val view = moView(200, 100)
        view.move(400f, -40f, 1080f, 1920f)
        assertEquals(250f, view.x)
        assertEquals(60f, view.y)
        repeat(10) { view.move(150f, 0f, 1080f, 1920f) }
        assertEquals(1055f, view.x)
        repeat(20) { view.move(-150f, -150f, 1080f, 1920f) }
        assertEquals(-175f, view.x)
        assertEquals(-75f, view.y)
    }

    @Test
    fun scaleRefusesTinySizesAndDampsLargeGrowth() {
        val view = moView(100, 100)
        view.scale(1.1f)
        assertEquals(110, view.layoutParams.width)
        view.scale(0.5f)
        assertEquals(110, view.layoutParams.width)
        val large = moView(1200, 600)
        large.scale(1.5f)
        assertTrue(large.layoutParams.width in 1201..1224)
    }

    @Test
    fun optionsOfferTheOtherTypesThenShareAndMapToTheirEditors() {
        val labels = { type: Note.Type -> CreationBottomOptionsAdapter(type, context).let { a -> (0 until a.count).map { a.getItem(it).label } } }
        assertEquals(listOf("Journal", "Todo", "Share"), labels(Note.Type.note))
        assertEquals(listOf("Note", "Todo", "Share"), labels(Note.Type.journal))
        assertEquals(listOf("Journal", "Note", "Share"), labels(Note.Type.todo))

        val note = CreationBottomOptionsHandler.handleOptionClick("Note", context)
        assertEquals(CreationActivity::class.java.name, note.component!!.className)
        assertEquals("note", note.getStringExtra(CommonConstant.EXTRA_NOTE_TYPE))
        assertTrue(note.getBooleanExtra(CommonConstant.EXTRA_NOTE_HAS_EDITED, false))
        assertEquals("journal", CreationBottomOptionsHandler.handleOptionClick("Journal", context).getStringExtra(CommonConstant.EXTRA_NOTE_TYPE))
        assertEquals(TodoCreationActivity::class.java.name, CreationBottomOptionsHandler.handleOptionClick("Todo", context).component!!.className)
        assertEquals(Intent.ACTION_SEND, CreationBottomOptionsHandler.handleOptionClick("Share", context).action)
        assertNull(CreationBottomOptionsHandler.handleOptionClick("share", context).component)
    }
}
