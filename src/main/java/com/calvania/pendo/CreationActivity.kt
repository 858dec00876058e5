/*
 * Runs the editing screen for one stored note: it loads the note whose id comes in the launching
 * intent, fills the title and text fields, and lays image views over the text container at
 * positions stored with each media record. mediaIdToViews maps media ids to their views;
 * updateMediaViews brings it in line with the note's media, and touch handlers drag or pinch views
 * and record them in metaEditedMediaIds. saveNote writes the text, the map's ids and those edited
 * sizes and positions back to the database. Scrolling shifts the views by editTextScrollYOffset,
 * which saveNote takes out again. Camera or gallery images pass a permission check, arrive in
 * onActivityResult, and are resized and stored as new media.
 */
package com.calvania.pendo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.FragmentActivity
import android.support.v4.content.FileProvider
import android.support.v4.view.VelocityTrackerCompat
import android.text.TextUtils
import android.util.Log
import android.view.ContextMenu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.VelocityTracker
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.Toast

import com.calvania.pendo.components.CreationBottomOptionsAdapter
import com.calvania.pendo.components.CreationBottomOptionsHandler
import com.calvania.pendo.components.ExtEditText
import com.calvania.pendo.components.MoView
import com.calvania.pendo.constant.CommonConstant
import com.calvania.pendo.db.LaDB
import com.calvania.pendo.model.Media
import com.calvania.pendo.model.Note
import com.calvania.pendo.todo.TodoUtil
import com.calvania.pendo.utils.AnimeUtil
import com.calvania.pendo.utils.BaseUtil
import com.calvania.pendo.utils.FileUtil
import com.calvania.pendo.utils.ImageUtil
import com.calvania.pendo.utils.MediaSaveUtil
import com.calvania.pendo.utils.ModelUtil
import com.calvania.pendo.utils.NoteSaveUtil
import com.stfalcon.frescoimageviewer.ImageViewer

import java.io.File
import java.io.IOException

import kotlin.math.max
import kotlin.math.min

class CreationActivity : FragmentActivity() {

    companion object {
        /**
         * Item id of the only context-menu entry; onContextItemSelected compares the chosen item
         * against it to delete the pressed media.
         */
        internal val menuIDDelete = 0
        /**
         * Request code used for the permission check by both the camera and the gallery button, so
         * the two isCheckingPermission flags are what tell which action to resume.
         */
        internal var permissionRequestCode = 101
        /**
         * Request codes that tell onActivityResult whether the result comes from the camera, which
         * wrote to pictureImagePath, or from the gallery picker, which returns a content uri.
         */
        internal var requestImageCapture = 1
        internal var requestPickImage = 2
        /**
         * Cap on media: callImageMethod refuses to add another image once 12 views exist, and
         * updateMediaViews switches new views to thumbnails when the note holds more than 12.
         */
        internal var maxPhotos = 12
        /**
         * Longest side, in pixels, of a bitmap before it is stored; larger captured or picked
         * images are scaled down to it in onActivityResult.
         */
        internal var maxImageSide = 1200.0
        /**
         * Longest side of the initial width and height recorded for a new media view; it sets only
         * the stored layout size, not the stored bitmap.
         */
        internal var maxImageDisplaySide = 500.0
    }

    /**
     * Path of the image being added: createImageFile sets it before the camera starts, the gallery
     * branch of onActivityResult sets it from the picked uri, and onActivityResult then reads it.
     */
    private var pictureImagePath: String? = ""

    private var note: Note? = null
    private var backButton: ImageView? = null
    private var tagButton: ImageView? = null
    private var cameraButton: ImageView? = null
    private var galleryButton : ImageView? = null
    private var switchButton: ImageView? = null
    private var editButton: ImageView? = null
    private var createTitle: EditText? = null
    private var editText: ExtEditText? = null
    private var editContainer: FrameLayout? = null
    private var db: LaDB? = null
    private var velocityTracker: VelocityTracker? = null
    /**
     * Taken from the launching intent and passed to NoteSaveUtil on every save; onCreate saves
     * once when it is true and then resets it to false.
     */
    private var hasEdited: Boolean = false

    /**
     * Gesture state shared by the media touch listener and the context-menu callbacks:
     * touchDidMove marks a drag or pinch in the current gesture, touchShouldMove is false when the
     * press began near a view's edge, and touchIsMenu marks that a context menu opened.
     */
    private var touchDidMove = false
    private var touchShouldMove = true
    private var touchIsMenu = false
    private var scaleDetector: ScaleGestureDetector? = null
    internal var windowWidth = 0
    internal var windowHeight = 0
    /**
     * Negative of the text field's vertical scroll; a media view's screen y is its stored y plus
     * this value, and saveNote subtracts it again.
     */
    private var editTextScrollYOffset = 0

    /**
     * Set by updateMediaViews when the note has more than maxPhotos media; addMediaViews then
     * loads thumbnails instead of full images.
     */
    private var isTooManyImages:Boolean = false
    /**
     * Media currently shown, keyed by media id; its key set is also what saveNote stores as the
     * note's media id list, so removing an entry removes the media from the note on the next save.
     */
    private val mediaIdToViews = HashMap<String, MoView>()
    /**
     * Ids of media whose view was dragged or scaled since the last save; saveNote writes their
     * geometry and clears the set.
     */
    private val metaEditedMediaIds = HashSet<String>()

    /**
     * Id of the media view whose context menu opened, kept for onContextItemSelected.
     */
    private var menuMediaId: String? = null

    /**
     * Remember which picker the user asked for while a permission request may be pending;
     * callImageMethod reads and clears both.
     */
    private var isCheckingPermissionForCameraImage = false
    private var isCheckingPermissionForGalleryImage = false

    private var bottomOptionsMenu: GridView? = null

    /**
     * Scroll listener handed to the ExtEditText in prefillFromNote; only the vertical values t and
     * oldt are used.
     */
    interface OnScrolledCallback {
        fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int)
    }

    /**
     * Pending per-event scale from the pinch detector; 1 means nothing to apply, and the
     * ACTION_MOVE branch consumes it and resets it to 1.
     */
    private var scaleFactor = 1f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Screen size, later passed to MoView.move as the drag bounds.
        windowWidth = windowManager.defaultDisplay.width
        windowHeight = windowManager.defaultDisplay.height
        setContentView(R.layout.creation_main)

        createTitle = findViewById(R.id.creation_title) as EditText
        editText = findViewById(R.id.creation_edit) as ExtEditText
        editContainer = findViewById(R.id.creation_container) as FrameLayout
        backButton =  findViewById(R.id.creation_back) as ImageView
        cameraButton = findViewById(R.id.creation_camera) as ImageView
        galleryButton = findViewById(R.id.creation_gallery) as ImageView
        switchButton = findViewById(R.id.creation_more_options) as ImageView

        val id = intent.getStringExtra(CommonConstant.EXTRA_NOTE_ID)
        val type = intent.getStringExtra(CommonConstant.EXTRA_NOTE_TYPE)
        hasEdited = intent.getBooleanExtra(CommonConstant.EXTRA_NOTE_HAS_EDITED, false)

        db = LaDB(this@CreationActivity)
        // Without a note id the screen has nothing to edit and closes before any view is set up.
        if (id == null || id.isEmpty()) {
            Log.d("", "Expect note")
            finish()
            return
        }

        note = db!!.selectNoteWithId(id)
        // The type comes from the intent rather than the database row, and prefillFromNote reads
        // noteType right after.
        note!!.type = type
        prefillFromNote()
        updateMediaViews()
        setupButtons()
        setupBottomOptionMenu()

        val realText = note!!.text
        // the keyboard stays as it is only for an empty text with a title and media
        if (!(realText.isEmpty() && !note!!.title.isEmpty() && !note!!.mediaIDs.isEmpty()))  {
            createTitle!!.clearFocus()
            editText!!.clearFocus()
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(createTitle!!.windowToken, 0)
            imm.hideSoftInputFromWindow(editText!!.windowToken, 0)
        }
        // A note handed over as already edited is written once straight away, then later saves
        // pass false.
        if (hasEdited) {
            saveNote(false)
            hasEdited = false
        }
        // Puts the cursor at the end of the prefilled text.
        editText!!.setSelection(editText!!.text.length)
    }

    private fun prefillFromNote() {
        // Null title or text becomes empty so the string calls below and in onCreate can run.
        if (note!!.title == null) note!!.title = ""
        if (note!!.text == null) note!!.text = ""

        // determine type of creation view
        if (note!!.noteType === Note.Type.note) {
            // plain notes hide the title and keep it merged into the text
            createTitle!!.visibility = View.GONE
            // The title is folded into the text and cleared, so with the title field hidden and
            // empty, later saves store an empty title.
            note!!.text = ModelUtil.mergeTitle(note!!.title, note!!.text)
            note!!.title = ""
        } else {  // other types keep an editable title
            createTitle!!.visibility = View.VISIBLE
            if (note!!.title.isEmpty()) {  // then try to set from text
                // extractTitleFromText returns a pair of title and remaining text; the note
                // changes only when a non-empty title was found.
                val titlePlusText = ModelUtil.extractTitleFromText(note!!.text)
                val extractedTitle = titlePlusText.first
                val revisedText = titlePlusText.second
                if (!extractedTitle.isEmpty()) {
                    note!!.title = extractedTitle
                    note!!.text = revisedText
                }
            }
        }
        createTitle!!.setText(note!!.title)
        editText!!.setText(note!!.text)
        editText!!.onScrolledCallback = object : OnScrolledCallback {
            override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
                // Example: scrolling the text down to t = 120 makes the offset -120, so a view
                // stored at y 300 is drawn at 180.
                editTextScrollYOffset = t * -1
                // oldt - t is the change in this step; scrolling from 100 to 120 moves edited
                // views up by 20.
                updateMediaViewsY(oldt - t)
            }
        }
    }

    private fun updateMediaViewsY(scrollDeltaY: Int) {
        // Passing false here, as in the other read-only calls, while the add and delete paths pass
        // true right after changing the database.
        val idsToMedia = note!!.getMediaIdToObjs(db!!, false)
        if (idsToMedia !== null) {
            for ((key, moView) in mediaIdToViews) {
                val media = idsToMedia[key]
                // A view moved or scaled since the last save has no stored y yet, so it scrolls
                // with the text from where it is.
                if (metaEditedMediaIds.contains(key)) {
                    moView.setY(moView.y + scrollDeltaY)
                } else if (media !== null) {
                    // Views not edited since the last save are placed from their stored y plus the
                    // scroll offset.
                    moView.setY(media.y.toFloat() + editTextScrollYOffset)
                }
            }
        }
    }

    private fun updateMediaViews() {
        isTooManyImages = false;

        // Called from onCreate and after media are added or deleted; it changes only views whose
        // ids appeared or disappeared.
        val idsToMedia = note!!.getMediaIdToObjs(db!!, false)
        if (idsToMedia.size > maxPhotos) {
            isTooManyImages = true;
            Toast.makeText(this@CreationActivity, R.string.noteHasTooManyPhotosDesc, Toast.LENGTH_SHORT).show()
        }

        // staleIds are shown but no longer in the note; newIds are in the note but not shown.
        // Example: views {a, b} and note media {b, c} remove a and add c, and b stays untouched.
        val staleIds = HashSet<String>()
        staleIds.addAll(mediaIdToViews.keys)
        staleIds.removeAll(idsToMedia.keys)
        val newIds = HashSet<String>()
        newIds.addAll(idsToMedia.keys)
        newIds.removeAll(mediaIdToViews.keys)

        removeNonExistingMediaViews(staleIds)
        val medias = HashSet<Media>()
        for (key in newIds) {
            val media = idsToMedia[key]
            if (media != null) medias.add(media)
        }
        addMediaViews(medias)
        // Re-runs the touch setup for every view, including existing ones, and builds a new scale
        // detector each time.
        setupImageViewTouches()
    }

    private fun addMediaViews(medias: Set<Media>) {
        for (media in medias) {
            val moView = MoView(this@CreationActivity, media.id)
            moView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            moView.setX(media.x.toFloat())
            // Stored y is in text coordinates, so the current scroll offset is added, as in
            // updateMediaViewsY.
            moView.setY(media.y.toFloat() + editTextScrollYOffset)
            moView.layoutParams.width = media.width.toInt()
            moView.layoutParams.height = media.height.toInt()
            moView.requestLayout()

            // The tooMany flag applies only to views created in this pass; views already shown
            // keep their bitmap.
            var bitmap: Bitmap?
            if (isTooManyImages) {
                // with too many images, show thumbnails instead of the full data image
                bitmap = media.getThumbImage(db)
            } else {
                bitmap = media.getDataImage()
            }
            // Media without a bitmap get no view and no map entry, so the next updateMediaViews
            // treats them as new and tries again.
            if (bitmap == null) {
                Log.e("", "should have bitmap for media:" + media);
            } else {
                moView.setImageBitmap(bitmap)
                moView.setScaleType(ImageView.ScaleType.FIT_CENTER)
                editContainer!!.addView(moView)
                mediaIdToViews.put(media.id, moView)
            }
        }
    }

    private fun removeNonExistingMediaViews(nonExistingIds: Set<String>) {
        for (mediaId in nonExistingIds) {

            // Removing the map entry also drops this id from the media list on the next save.
            editContainer!!.removeView(mediaIdToViews[mediaId])
            mediaIdToViews.remove(mediaId)
        }
    }

    private fun setupScaleDetector() {
        // media scaling set up
        scaleDetector =  ScaleGestureDetector(this@CreationActivity, object : ScaleGestureDetector.OnScaleGestureListener {
            override fun onScaleEnd(detector: ScaleGestureDetector) {
                scaleFactor = 1f
            }

            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                scaleFactor = 1f
                return true
            }

            override fun onScale(detector: ScaleGestureDetector): Boolean {
                // The detector's factor for this event is damped and clamped, then stored for the
                // touch listener to apply on the next move.
                scaleFactor = detector.scaleFactor
                // damp the gesture, growing more than shrinking
                if (scaleFactor > 1) {
                    // Example: a raw factor of 1.2 becomes 1 + 0.2 × 0.03 = 1.006, and 0.8 becomes
                    // 1 - 0.2 × 0.05 = 0.99.
                    scaleFactor = 1 + (scaleFactor - 1) * 0.03f
                } else {
                    scaleFactor = 1 - (1 - scaleFactor) * 0.05f
                }
                // For a positive raw factor a shrink step stays above 0.95, so in practice only
                // the 1.1 upper bound can apply, once the raw factor passes about 4.33.
                scaleFactor = max(0.9f, min(scaleFactor, 1.1f))
                Log.d("", "zoom ongoing, scale: " + scaleFactor);
                return false
            }
        })
    }

    private fun viewImages(startMediaId: String?) {
        val imageUrls = ArrayList<Uri>()
        var startPosition = 0
        var index = 0
        for(media in note!!.getMediaIdToObjs(db!!, false).values) {
            // Media whose file yields no uri are skipped and do not advance index.
            val imageUri = FileUtil.genUri(media.dataFilePath)
            if (imageUri != null) {
                imageUrls.add(imageUri)
                // startPosition counts only listed images; example: if the first media has no uri
                // and the pressed one is second, the viewer opens at 0.
                if (media.id == startMediaId) startPosition = index
                index++
            }
        }
        // Opens the full-screen viewer over every image of the note, starting at the pressed one.
        ImageViewer.Builder(this@CreationActivity, imageUrls)
                .setStartPosition(startPosition)
                .show()
    }

    private fun setupImageViewTouches() {
        // media touch set up
        setupScaleDetector()
        for (moView in mediaIdToViews.values) {
            // A long press opens the context menu handled in onCreateContextMenu.
            registerForContextMenu(moView)
            moView.setOnTouchListener { view, event ->
                scaleDetector!!.onTouchEvent(event)

                val action = event.actionMasked
                val index = event.actionIndex
                val id = event.getPointerId(index)

                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        if (velocityTracker == null) {
                            velocityTracker = VelocityTracker.obtain()
                        } else {
                            velocityTracker!!.clear()
                        }

                        // if did not touch edge, then can move
                        val eventX = event.x
                        val eventY = event.y
                        val viewY = view.y
                        val viewXLimit = view.width.toFloat()
                        val viewYLimit = view.height.toFloat()
                        // On views larger than 90 pixels in both sides, a press within 40 pixels
                        // of an edge does not start a drag. Example: a 200 × 200 view pressed at
                        // (20, 100) sets touchShouldMove to false.
                        if (viewXLimit > 3 * 30 && viewYLimit > 3 * 30 && (eventX < 40 || eventY < 40 || eventX > viewXLimit - 40 || eventY > viewYLimit - 40)) {
                            touchShouldMove = false
                        } else {
                            touchShouldMove = true
                            velocityTracker!!.addMovement(event)
                            touchDidMove = false
                            touchIsMenu = false
                            Log.d("", "touchDid move false action down");
                        }
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // check scale
                        if (scaleFactor != 1f) {
                            moView.scale(scaleFactor)
                            scaleFactor = 1f
                            // a scale is saved like a move, and its release opens no viewer
                            touchDidMove = true
                            metaEditedMediaIds.add(moView.getStringId())
                            return@setOnTouchListener true
                        }

                        if (!touchShouldMove) return@setOnTouchListener false
                        velocityTracker!!.addMovement(event)
                        // Units of 15 give velocity in pixels per 15 milliseconds; the tracker is
                        // cleared after each reading.
                        velocityTracker!!.computeCurrentVelocity(15)
                        val velocityX = VelocityTrackerCompat.getXVelocity(velocityTracker, id)
                        val velocityY = VelocityTrackerCompat.getYVelocity(velocityTracker, id)
                        Log.d("", "imageMove X velocity: " + velocityX);
                        Log.d("", "imageMove Y velocity: " + velocityY);
                        velocityTracker!!.clear()
                        // slower movements are not treated as a drag
                        if (!(velocityX > -5 && velocityX < 5 && velocityY > -5 && velocityY < 5)) {
                            // A drag starts when either velocity reaches 5 pixels per 15 ms in
                            // magnitude; MoView.move gets the screen size as bounds.
                            moView.move(velocityX, velocityY, windowWidth.toFloat(), windowHeight.toFloat())

                            touchDidMove = true;
                            Log.d("", "touchDid move");

                            // remember the moved media so its position gets saved
                            metaEditedMediaIds.add(moView.getStringId())
                            return@setOnTouchListener true
                        }
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        // link to images from here
                        if (!touchIsMenu && !touchDidMove) {
                            viewImages(moView.getStringId())
                        }
                        velocityTracker!!.clear()
                        Log.d("", "touchDid up");
                    }
                }
                // After a drag or pinch the rest of the gesture is consumed here; otherwise the
                // event goes to the activity's onTouchEvent.
                if (touchDidMove) return@setOnTouchListener true

                Log.d("", "touchDid suepr");
                super.onTouchEvent(event)
            }
        }
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        // A long press after a drag or pinch opens no menu.
        if (touchDidMove) return
        if (v !is MoView) {
            return
        }
        // Marks the gesture as a menu press so the release opens no image viewer.
        touchIsMenu = true
        menuMediaId = v.getStringId()
        super.onCreateContextMenu(menu, v, menuInfo)
        menu.add(0, menuIDDelete, 0, R.string.delete)
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        if (menuMediaId == null) return false
        if (item.itemId == menuIDDelete) {
            // The view and map entry go first, so the saveNote below stores a media list without
            // this id.
            val v = mediaIdToViews[menuMediaId!!]
            if (v != null) {
                editContainer!!.removeView(v)
                mediaIdToViews.remove(menuMediaId!!)
                // Deletes the media row for this note, then saves, reloads the note's media, and
                // rebuilds the views.
                MediaSaveUtil.deleteInDB(db!!, menuMediaId!!, note!!.id)
                saveNote(false)
                note!!.getMediaIdToObjs(db!!, true)
                updateMediaViews()
                return true
            }
            return false
        } else return super.onContextItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled camera or picker results change nothing.
        if (resultCode != Activity.RESULT_OK) return
        var bitmap: Bitmap? = null
        if (requestCode == CreationActivity.requestPickImage) {
            if (data === null) return
            val filePath = data.data
            try {
                bitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, filePath)
                // The file path of the picked content is needed below for orientation handling; if
                // it comes back null the image is dropped.
                this.pictureImagePath = FileUtil.getPath(this, filePath)
            } catch (e: IOException) {
                e.printStackTrace()
            }

        } else if (requestCode == CreationActivity.requestImageCapture) {
            if (this.pictureImagePath === null) {
                return
            }
            // The camera wrote its picture to the file created by createImageFile; a missing file
            // leaves the bitmap null and ends here.
            val imgFile = File(this.pictureImagePath)
            if (imgFile.exists()) {
                bitmap = BitmapFactory.decodeFile(imgFile.absolutePath)
            }
        }
        if (bitmap === null) return
        if (this.pictureImagePath === null) return
        var width: Double
        var height: Double
        try {
            // Uses the image file at pictureImagePath to return a turned bitmap; on IOException
            // the unturned bitmap is kept.
            bitmap = ImageUtil.modifyOrientation(bitmap, this.pictureImagePath!!)
        } catch (e: IOException) {
            e.printStackTrace()
        }

        if (bitmap === null) return

        // resize image if too large
        if (bitmap.width > maxImageSide || bitmap.height > maxImageSide) {
            bitmap = ImageUtil.getScaledBitmap(bitmap, maxImageSide)
        }
        // From here width and height describe the display size stored with the media, not the
        // stored bitmap.
        width = bitmap!!.width.toDouble()
        height = bitmap.height.toDouble()

        // scale down the longer side for display
        if (width > height && width > maxImageDisplaySide) {
            // Example: a 1000 × 800 image becomes 500 × 400; an 800 × 1000 image becomes 400 ×
            // 500.
            val ratio = maxImageDisplaySide / width
            width = maxImageDisplaySide
            height *= ratio
        } else if (height > width && height > maxImageDisplaySide) {
            val ratio = maxImageDisplaySide / height
            height = maxImageDisplaySide
            width *= ratio
        }

        // Staggers new images so they do not stack exactly: with 3 views a new one goes to (190,
        // 190), with 7 views to (160, 310).
        val offsetX = (mediaIdToViews.size % 5 * 30).toFloat()
        val offsetY = (mediaIdToViews.size * 30).toFloat()
        val fileName = ImageUtil.storeImage(bitmap, this@CreationActivity, BaseUtil.genUid())
        // The bitmap is stored under a new uid and a media row for this note is added with the
        // position and display size computed above.
        MediaSaveUtil.addNewToDB(db!!, fileName!!, 100 + offsetX.toDouble(), 100 + offsetY.toDouble(), width, height, bitmap, note!!.id)
        // The note is read again so its media id list includes the new row before the views are
        // rebuilt.
        note = db!!.selectNoteWithId(note!!.id) // update to get updated mediaIds
        note!!.getMediaIdToObjs(db!!, true)
        updateMediaViews()
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == CreationActivity.permissionRequestCode) {
            // Only the first requested permission is checked; on denial nothing happens and the
            // flags stay set until a button is pressed again.
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callImageMethod()
            }
        }
    }

    private fun callImageMethod() {
        // Counts shown views, not stored media, against the cap of 12.
        if (mediaIdToViews.size >= CreationActivity.maxPhotos) {
            Toast.makeText(this@CreationActivity, R.string.addingTooManyPhotosDesc, Toast.LENGTH_SHORT).show()
            return
        }
        if (isCheckingPermissionForCameraImage) {
            openBackCamera()
        } else if (isCheckingPermissionForGalleryImage) {
            openGallery()
        }
        // Both flags are cleared once a picker was tried, and each button clears the other's flag,
        // so a later permission result cannot replay an old action.
        isCheckingPermissionForCameraImage = false
        isCheckingPermissionForGalleryImage = false
    }

    private fun setupButtons() {
        backButton!!.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                handleBackAction()
                // Saves before closing; handleBackAction passes true for shouldDeleteOnEmpty.
                finish()
            }
        })

        switchButton!!.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                AnimeUtil.spinView(switchButton!!, true, false, false)

                // Toggles the bottom option grid, which starts in whatever visibility the layout
                // gives it.
                if (bottomOptionsMenu!!.visibility == View.GONE) {
                    bottomOptionsMenu!!.visibility = View.VISIBLE
                } else {
                    bottomOptionsMenu!!.visibility = View.GONE
                }
            }
        })

        cameraButton!!.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                isCheckingPermissionForCameraImage = true
                isCheckingPermissionForGalleryImage = false
                // When this returns false, the flags set above are what onRequestPermissionsResult
                // uses to resume.
                if (BaseUtil.checkFilePermission(this@CreationActivity.applicationContext, this@CreationActivity, CreationActivity.permissionRequestCode)) {
                    callImageMethod()
                }
            }
        })

        galleryButton!!.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                isCheckingPermissionForGalleryImage = true
                isCheckingPermissionForCameraImage = false
                if (BaseUtil.checkFilePermission(this@CreationActivity.applicationContext, this@CreationActivity, CreationActivity.permissionRequestCode))
                    callImageMethod()
            }
        })
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        val storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        // Fixes the target path before the camera runs, since onActivityResult reads it back from
        // this field.
        this.pictureImagePath = storageDir.absolutePath + "/" + ImageUtil.imageFileName(BaseUtil.genUid())
        return File(this.pictureImagePath!!)
    }

    private fun openBackCamera() {
        var photoURI: Uri? = null
        try {
            // Wraps the new file in a content uri under this provider authority so the camera app
            // can write to it.
            photoURI = FileProvider.getUriForFile(this@CreationActivity, "com.calvania.pendo.provider", createImageFile())
        } catch (ex: IOException) {
            return
        }

        if (photoURI == null) {
            Log.e("", "Photo URI not created")
            return
        }
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The camera writes the full image to photoURI; onActivityResult then decodes it from
        // pictureImagePath.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
        // Without an app that handles image capture, nothing starts and no result arrives.
        if (takePictureIntent.resolveActivity(this.packageManager) != null) {
            startActivityForResult(takePictureIntent, CreationActivity.requestImageCapture)
        }
    }

    private fun openGallery() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(Intent.createChooser(intent, ""), CreationActivity.requestPickImage)
    }

    override fun onBackPressed() {
        // Saves with shouldDeleteOnEmpty true before the default back handling closes the screen.
        handleBackAction()
        super.onBackPressed()
    }

    private fun setupBottomOptionMenu() {
        bottomOptionsMenu = findViewById(R.id.bottom_menu_grid_view) as GridView
        val adapter:CreationBottomOptionsAdapter = CreationBottomOptionsAdapter(note!!.noteType, this)
        bottomOptionsMenu!!.adapter = adapter
        bottomOptionsMenu!!.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(adapterView: AdapterView<*>?, view: View?, position: Int, l: Long) {
                // Saves first, so the screen opened by the option can read the latest note by its
                // id.
                saveNote(false)
                val optionLabel = adapter.getItem(position).label
                // The handler maps the option label to an intent; the note id and a new-task flag
                // are added to every such intent.
                var intent: Intent = CreationBottomOptionsHandler.handleOptionClick(optionLabel, this@CreationActivity)
                intent.putExtra(CommonConstant.EXTRA_NOTE_ID, this@CreationActivity.note!!.id)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

                if (optionLabel == "Share") {
                    // Shared text is the title, a newline only if the title is not empty, then the
                    // body.
                    var textToShare = genNoteTitle()
                    if (textToShare.isNotEmpty()) {
                        textToShare += TodoUtil.NEWLINE
                    }
                    textToShare += genNoteText()
                    var uriList = ArrayList<Uri>()

                    if (textToShare.isEmpty() && uriList.isEmpty()) {
                        Toast.makeText(this@CreationActivity, R.string.nothingToShare, Toast.LENGTH_SHORT).show()
                        return
                    }

                    if (!uriList.isEmpty()) {
                        intent.action = "android.intent.action.SEND_MULTIPLE"
                        intent.type = "*/*"
                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList)
                    }
                    intent.putExtra(Intent.EXTRA_TEXT, textToShare)
                    // The share intent goes through a chooser, and the editor stays open
                    // afterwards; every other option finishes this screen.
                    intent = Intent.createChooser(intent, this@CreationActivity.getString(R.string.share))
                }
                this@CreationActivity.startActivity(intent)
                if(optionLabel != "Share") {
                this@CreationActivity.finish()
                }
            }
        }
    }

    private fun showEditButton(shouldShow: Boolean) {
        if (shouldShow) {
            cameraButton!!.visibility = View.GONE
            galleryButton!!.visibility = View.GONE
        } else {
            cameraButton!!.visibility = View.VISIBLE
            galleryButton!!.visibility = View.VISIBLE
        }
    }

    private fun handleBackAction() {
        saveNote(true)
    }

    private fun genNoteTitle(): String {
        return if (createTitle!!.text != null) createTitle!!.text.toString() else ""
    }

    private fun genNoteText(): String {
        return if (editText!!.text != null) editText!!.text.toString() else ""
    }

    private fun genNoteMediaIDs(): String {
        // Media ids are stored as one comma-joined string of the shown views' keys, in HashMap
        // order.
        return TextUtils.join(",", mediaIdToViews.keys)
    }

    private fun saveNote(shouldDeleteOnEmpty: Boolean) {
        // Text, title and media list are written before the geometry loop, and shouldDeleteOnEmpty
        // is passed on to NoteSaveUtil.
        NoteSaveUtil.updateDb(db!!, genNoteTitle(), genNoteText(), genNoteMediaIDs(), note!!, hasEdited, shouldDeleteOnEmpty)
        // save media move changes
        for (id in metaEditedMediaIds) {
            val media = note!!.getMediaIdToObjs(db!!, false)[id]
            val moView = mediaIdToViews[id]
            // Moved or scaled media are saved from the view's current x, y and layout size; y goes
            // back to text-content coordinates by taking out the scroll.
            if (media != null && moView != null) {
                MediaSaveUtil.updateMetaToDB(
                        db!!,
                        media,
                        moView.getX().toDouble(),
                        moView.getY().toDouble() - editTextScrollYOffset,
                        moView.layoutParams.width.toDouble(),
                        moView.layoutParams.height.toDouble()
                )
            } else {
                Log.e("", "Expect media & moView")
            }
        }
        // Cleared after writing, so the next scroll places these views from their newly stored y.
        metaEditedMediaIds.clear()
        TodoUtil.rescheduleUpcomingTodoNotif(this, null)
    }

    private fun openInputMethod() {
    }

}
