/*
 * Tests MoView's move and scale limits, LinedEditText's ruling by drawing it into a real bitmap,
 * and the creation bottom options. For the options, the adapter supplies the labels and the
 * handler turns a chosen label into an Intent. Each test builds its own views, so no state passes
 * between tests.
 */
package com.calvania.pendo.components

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.calvania.pendo.CreationActivity
import com.calvania.pendo.R
import com.calvania.pendo.constant.CommonConstant
import com.calvania.pendo.model.Note
import com.calvania.pendo.todo.TodoCreationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class ComponentsTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Every MoView here starts at (100, 100), so the expected positions below are offsets from
     * that corner.
     */
    private fun moView(width: Int, height: Int) = MoView(context, "m").apply {
        layoutParams = ViewGroup.LayoutParams(width, height)
        x = 100f
        y = 100f
    }

    @Test
    fun moveIsClampedPerStepAndKeepsPartOfTheViewInside() {
        val view = moView(200, 100)
        // The request is +400 in x, but the test expects only +150, so one move is capped. The -40
        // in y is under the cap and applies in full, giving 60.
        view.move(400f, -40f, 1080f, 1920f)
        assertEquals(250f, view.x)
        assertEquals(60f, view.y)
        // Ten capped steps would reach 1750, but x stops at 1055. That leaves 25 pixels of the
        // 200-wide view inside the 1080-wide area.
        repeat(10) { view.move(150f, 0f, 1080f, 1920f) }
        assertEquals(1055f, view.x)
        // Moving back stops at -175 and -75, which again keeps 25 pixels of the 200 by 100 view
        // inside the left and top edges.
        repeat(20) { view.move(-150f, -150f, 1080f, 1920f) }
        assertEquals(-175f, view.x)
        assertEquals(-75f, view.y)
    }

    @Test
    fun scaleRefusesTinySizesAndDampsLargeGrowth() {
        val view = moView(100, 100)
        view.scale(1.1f)
        assertEquals(110, view.layoutParams.width)
        // Halving 110 would give 55; the width stays at 110, so this step is refused rather than
        // clamped.
        view.scale(0.5f)
        assertEquals(110, view.layoutParams.width)
        val large = moView(1200, 600)
        // A factor of 1.5 would make this view 1800 wide, but the test allows growth of only 1 to
        // 24 pixels.
        large.scale(1.5f)
        assertTrue(large.layoutParams.width in 1201..1224)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun linedTextRulesEveryLine() {
        // The background is removed and the bitmap starts transparent, so any nonzero pixel below
        // comes from the ruling. NATIVE graphics mode makes Robolectric really rasterize.
        val text = LinedEditText(context, Robolectric.buildAttributeSet().build()).apply { background = null }
        text.setText("   \n   \n   ")
        text.shouldDraw(true, android.R.color.holo_red_dark)
        text.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        text.layout(0, 0, 300, text.measuredHeight)
        val bitmap = Bitmap.createBitmap(300, text.measuredHeight, Bitmap.Config.ARGB_8888)
        text.draw(Canvas(bitmap))
        val bounds = Rect()
        for (line in 0 until 3) {
            text.getLineBounds(line, bounds)
            val ruled = (bounds.top until bounds.bottom).any { bitmap.getPixel(bounds.left + 5, it) != 0 }
            assertTrue("line $line", ruled)
        }
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun optionsOfferTheOtherTypesThenShareAndMapToTheirEditors() {
        val labels = { type: Note.Type -> CreationBottomOptionsAdapter(type, context).let { a -> (0 until a.count).map { a.getItem(it).label } } }
        assertEquals(listOf("Journal", "Todo", "Share"), labels(Note.Type.note))
        assertEquals(listOf("Note", "Todo", "Share"), labels(Note.Type.journal))
        assertEquals(listOf("Journal", "Note", "Share"), labels(Note.Type.todo))
        val row = CreationBottomOptionsAdapter(Note.Type.note, context).getView(0, null, FrameLayout(context)) as TextView
        assertEquals(context.resources.getDimensionPixelSize(R.dimen.creation_bottom_option_menu_text_size).toFloat(), row.textSize)

        val note = CreationBottomOptionsHandler.handleOptionClick("Note", context)
        assertEquals(CreationActivity::class.java.name, note.component!!.className)
        assertEquals("note", note.getStringExtra(CommonConstant.EXTRA_NOTE_TYPE))
        assertTrue(note.getBooleanExtra(CommonConstant.EXTRA_NOTE_HAS_EDITED, false))
        assertEquals("journal", CreationBottomOptionsHandler.handleOptionClick("Journal", context).getStringExtra(CommonConstant.EXTRA_NOTE_TYPE))
        assertEquals(TodoCreationActivity::class.java.name, CreationBottomOptionsHandler.handleOptionClick("Todo", context).component!!.className)
        assertEquals(Intent.ACTION_SEND, CreationBottomOptionsHandler.handleOptionClick("Share", context).action)
        // Labels match case-sensitively; an unknown one still gives an Intent, but with no
        // component.
        assertNull(CreationBottomOptionsHandler.handleOptionClick("share", context).component)
    }
}
