/*
 * Exercises the title, image and file helpers in a Robolectric Android environment, with native
 * graphics so bitmaps really hold and encode pixels. The title tests check that mergeTitle and
 * extractTitleFromText undo each other. The image tests build bitmaps in memory or in a temp JPEG
 * and check scaled sizes, a pixel colour after a string round trip, and EXIF rotation. The last
 * test checks that storeImage, genImageFile, genUri and getPath all agree on one path.
 */
package com.calvania.pendo.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UtilsTest {

    @Test
    fun titleMergesIntoTextAndComesBack() {
        assertEquals("text", ModelUtil.mergeTitle("", "text"))
        assertEquals("# Title\ntext", ModelUtil.mergeTitle("Title", "text"))
        assertEquals(Pair("Title", "text\nmore"), ModelUtil.extractTitleFromText("# Title\ntext\nmore"))
        assertEquals(Pair("Title", ""), ModelUtil.extractTitleFromText("# Title"))
        // Without a space after "#" the line is not a heading, so the title is empty and the text
        // comes back whole.
        assertEquals(Pair("", "#Title\ntext"), ModelUtil.extractTitleFromText("#Title\ntext"))
    }

    @Test
    fun scalingKeepsTheRatioOrTakesTheGivenSize() {
        val bitmap = Bitmap.createBitmap(1600, 800, Bitmap.Config.ARGB_8888)
        // The limit applies to the longer side and the ratio is kept: 1600x800 at 1200 gives
        // 1200x600, and the tall 300x900 at 600 gives 200x600.
        val scaled = ImageUtil.getScaledBitmap(bitmap, 1200.0)
        assertEquals(listOf(1200, 600), listOf(scaled.width, scaled.height))
        val tall = ImageUtil.getScaledBitmap(Bitmap.createBitmap(300, 900, Bitmap.Config.ARGB_8888), 600.0)
        assertEquals(listOf(200, 600), listOf(tall.width, tall.height))
        // The overload with an explicit width and height ignores the ratio, so 2:1 becomes 80x80.
        // Its result is nullable.
        val thumb = ImageUtil.getScaledBitmap(bitmap, 80, 80)!!
        assertEquals(listOf(80, 80), listOf(thumb.width, thumb.height))
    }

    @Test
    fun thumbStringsRoundTripThroughTheDbBlob() {
        val bitmap = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val string = ImageUtil.bitmapToString(bitmap)
        // The string form and the byte form convert into each other without change.
        assertEquals(string, ImageUtil.bytesToString(ImageUtil.stringToBytes(string)))
        val back = ImageUtil.stringToBitmap(string)!!
        // The far corner must come back exactly red, so the encoding may not shift the colour.
        assertEquals(Color.RED, back.getPixel(7, 3))
        // Empty input gives a null bitmap and a null blob gives an empty string, not an exception.
        assertNull(ImageUtil.stringToBitmap(""))
        assertEquals("", ImageUtil.bytesToString(null))
    }

    @Test
    fun exifOrientationTurnsTheImageUpright() {
        val file = File.createTempFile("side", ".jpg")
        FileOutputStream(file).use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val bitmap = BitmapFactory.decodeFile(file.absolutePath)
        // With no orientation tag, the bitmap keeps its 40-pixel width.
        assertEquals(40, ImageUtil.modifyOrientation(bitmap, file.absolutePath).width)

        // The tag is written after the bitmap was decoded, yet the same bitmap must now turn from
        // 40x20 to 20x40. So modifyOrientation reads the rotation from the file at the path, not
        // from the bitmap.
        ExifInterface(file.absolutePath).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        val upright = ImageUtil.modifyOrientation(bitmap, file.absolutePath)
        assertEquals(listOf(20, 40), listOf(upright.width, upright.height))
    }

    @Test
    fun storedImagesLandInTheAppsPicturesFolder() {
        val context = RuntimeEnvironment.getApplication()
        val path = ImageUtil.storeImage(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), context, "abc")!!
        // The returned path must equal genImageFile's file for the same name, and that file is
        // named as the name plus ".jpg".
        assertEquals(ImageUtil.genImageFile(context, "abc")!!.absolutePath, path)
        assertEquals("abc.jpg", File(path).name)
        assertEquals(10, BitmapFactory.decodeFile(path).width)
        // getPath must map genUri's uri back to the same path, and an empty path gives a null uri.
        assertEquals(path, FileUtil.getPath(context, FileUtil.genUri(path)))
        assertNull(FileUtil.genUri(""))
    }
}
