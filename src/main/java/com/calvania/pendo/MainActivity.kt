/*
 * Runs the main timeline screen. It loads notes from LaDB, shows them in a RecyclerView through
 * TimelineAdapter, filters them in memory by the search bar text, and runs a CloudKit sync cycle
 * through DroidNubeKit and Syncer. Reads follow one path: reloadData(true) calls fetchContent and
 * then search, and the adapter is refreshed with searchNotes when that list holds matches, else
 * with notes. Sync is a chain of callbacks: initAndSync installs the auth handler, a successful
 * auth leads to a permission check and then Syncer.sync, and its result schedules the next run on
 * a Timer. Every path that ends an attempt clears the shared startedSync flag. Edits from the
 * adapter, the context menu and the date picker are written through NoteSaveUtil and then reloaded
 * from the db.
 */
package com.calvania.pendo

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.support.design.widget.BottomSheetDialog
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateUtils
import android.util.Log
import android.view.ContextMenu
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.RotateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.crashlytics.android.Crashlytics
import com.facebook.drawee.backends.pipeline.Fresco
import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker
import com.calvania.pendo.constant.CommonConstant
import com.calvania.pendo.db.LaDB
import com.calvania.pendo.model.Data
import com.calvania.pendo.model.Media
import com.calvania.pendo.model.Meta
import com.calvania.pendo.model.Note
import com.calvania.pendo.syncer.Syncer
import com.calvania.pendo.timeline.TimelineAdapter
import com.calvania.pendo.timeline.TimelineItemViewHolder
import com.calvania.pendo.todo.TodoUtil
import com.calvania.pendo.utils.AnimeUtil
import com.calvania.pendo.utils.BaseUtil
import com.calvania.pendo.utils.ColorizerUtil
import com.calvania.pendo.utils.NoteSaveUtil

import de.hdodenhof.circleimageview.CircleImageView

import io.fabric.sdk.android.Fabric

import java.util.ArrayList
import java.util.Date
import java.util.HashSet
import java.util.Timer
import java.util.TimerTask

import net.moddity.droidnubekit.DroidNubeKit
import net.moddity.droidnubekit.DroidNubeKitConstants
import net.moddity.droidnubekit.errors.DNKAuthenticationRequiredException
import net.moddity.droidnubekit.interfaces.DNKCloudKitAuth
import net.moddity.droidnubekit.requests.DNKCallback
import net.moddity.droidnubekit.responsemodels.DNKUser

/**
 * Most fields are nullable and are only set in onCreate, while later methods unwrap them with !!,
 * so those methods must not run before onCreate has assigned the views, db and adapter.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    internal var addButton: FloatingActionButton? = null
    private var adapter: TimelineAdapter? = null
    private var db: LaDB? = null
    private var didFirstReload = false
    private var drawerLayout: DrawerLayout? = null
    private var layoutManager: LinearLayoutManager? = null
    internal var menuButton: FloatingActionButton? = null
    private var recyclerView: RecyclerView? = null
    private var searchBar: EditText? = null
    private var searchButton: FloatingActionButton? = null
    private var searchTextWatcher: TextWatcher? = null
    private var startedSync = false
    internal var syncRotationAnimation: RotateAnimation? = null
    internal var syncSpinner: ImageView? = null
    private var syncTimer: Timer? = null
    /**
     * Holds the matches for the current search text, and reloadData shows this list instead of
     * notes whenever it is non-empty; a query that matches nothing leaves it empty, so the full
     * list is shown then.
     */
    private val searchNotes: MutableList<Note> = ArrayList()
    /**
     * Replaced as a whole by fetchContent; the adapter is built with the initial empty list and
     * only gets real data through refreshItems.
     */
    private var notes: List<Note> = ArrayList()
    /**
     * search lowercases this value in place, so after a search it may differ in case from the text
     * in the search bar.
     */
    private var searchText = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fresco is set up before setContentView, as the library needs before any of its views are
        // inflated.
        Fabric.with(this, Crashlytics())
        Fresco.initialize(this)

        this.db = LaDB(this)
        setContentView(R.layout.activity_drawer)

        this.drawerLayout = findViewById(R.id.drawer_layout) as DrawerLayout
        // Locked closed, so the drawer cannot be opened by a swipe from the edge.
        drawerLayout!!.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        setupSearchButton()
        setupSearchBar()
        // Must be found before initAndSync runs below, because any failure callback calls
        // spinSync, which unwraps syncSpinner.
        syncSpinner = findViewById(R.id.sync_spinner) as ImageView;
        setupMenuButton()
        setupAddButton()

        this.recyclerView = findViewById(R.id.timeline) as RecyclerView
        this.layoutManager = LinearLayoutManager(this)
        // The adapter reports inline edits through these callbacks; each one persists the change
        // and reloads the list from the db.
        this.adapter = TimelineAdapter(this.db!!, this.notes, object:onUpdateItemCallback {
            override fun onUpdateText(id: String, newVal: String) {
                this@MainActivity.updateNoteText(id, newVal)
            }

            override fun onUpdateTimestamp(id: String, newVal: Long) {
                this@MainActivity.updateNoteDate(id, newVal)
            }

            override fun onDeleteItem(id: String) {
                this@MainActivity.deleteNote(id)
            }
        }, this.supportFragmentManager)

        this.recyclerView!!.setLayoutManager(this.layoutManager)
        this.recyclerView!!.setAdapter(this.adapter)

        // Long presses on timeline rows open a context menu; onContextItemSelected reads
        // adapter.menuNote to learn which note was pressed.
        registerForContextMenu(this.recyclerView)

        this.initAndSync()
    }


    override fun onResume() {
        super.onResume()

        // Each resume refetches from the db, so notes created or edited in CreationActivity appear
        // when the user returns.
        this.reloadData(true)
    }

    override fun onDestroy() {
        // A pending sync timer would otherwise keep this activity alive and sync on it later.
        this.syncTimer?.cancel()
        super.onDestroy()
    }

    override fun onPostResume() {
        super.onPostResume()

    }

    /**
     * reloads the data by fetching from the db and refreshing adapter items

     * @param refetch whether the notes should be fetched from the db
     */
    @JvmOverloads
    internal fun reloadData(refetch:Boolean = false) {
        // search() itself calls reloadData without refetching, so the adapter is refreshed inside
        // it and again below; passing false there keeps the two methods from recursing.
        if (refetch) {
            this.fetchContent()
            this.search()
        }

        if (!this.searchNotes.isEmpty())
            this.adapter!!.refreshItems(this.searchNotes)
        else
            this.adapter!!.refreshItems(this.notes)

        // Only the first reload scrolls, so later reloads after edits or syncs keep the user's
        // scroll position.
        if (!this.didFirstReload) { //scroll to today
            this.didFirstReload = true
            this.scrollToToday()
        }
    }

    private fun fetchContent() {
        this.notes = this.db!!.selectNotes()
    }

    /**
     * Picks the row to scroll to, and is only meaningful when notes run from the latest to the
     * earliest date. Example: dates [tomorrow, today 18:00, today 09:00, yesterday] with the time
     * now 12:00. Index 0 is in the future and is skipped, index 1 sets found to 1, index 2 sets
     * found to 2, and index 3 breaks, so the list scrolls to 2. Because found == 0 also means
     * nothing found, a today note at index 0 that is already past ends the loop at 0, and an empty
     * list scrolls to 0.
     */
    private fun scrollToToday() {
        val ts = Date().time
        var idx = 0
        var found = 0
        for (n: Note in this.notes) {
            val noteTs = n.date
            if (DateUtils.isToday(noteTs))
                found = idx
            else if (found > 0)
                break
            if (found == 0 && n.date < ts) {
                // no note today: stop at the first past note
                found = idx
                break
            }
            idx += 1
        }

        this.recyclerView!!.smoothScrollToPosition(found)
    }

    //init CloudKit and sync notes
    internal fun initAndSync() {
        // This guard also stops a second initNube when the activity calls this again while an
        // attempt is in progress.
        if (this.startedSync)
            return
        this.startedSync = true

        var token = ckDevToken
        var environment = DroidNubeKitConstants.kEnvironmentType.kDevelopmentEnvironment
        // With useCKProd set, the production token and environment replace the development
        // defaults chosen above.
        if (useCKProd) {
            token = ckProdToken
            environment = DroidNubeKitConstants.kEnvironmentType.kProductionEnvironment
        }

        // These model classes are the record types DroidNubeKit is told it may persist.
        val persistableClassList = HashSet<Class<*>>()
        persistableClassList.add(Meta::class.java)
        persistableClassList.add(Note::class.java)
        persistableClassList.add(Media::class.java)
        persistableClassList.add(Data::class.java)

        // Success only logs here, and the sync itself starts from onAuthSucceed below; failure
        // hides the spinner and clears the flag so a later sync can retry.
        DroidNubeKit.initNube(token, ckAppContainerID, environment, persistableClassList, this, object : DNKCallback<DNKUser> {
            override fun success(dnkUser: DNKUser) {
                Log.d("", "init DroidNubeKit success");
            }

            override fun failure(t: Throwable) {
                Log.d("", "init DroidNubeKit failed:" + t);
                spinSync(true)
                startedSync = false;
            }
        });

        // Every session check reports through this handler, and a success moves on to the
        // permission check and the actual sync.
        DroidNubeKit.setCloudKitAuthHandler(object: DNKCloudKitAuth {
            override fun onAuthSucceed() {
                spinSync(false)
                checkMediaPermissionAndSync()
            }

            override fun onAuthFailure(t: Throwable) {
                if (t is DNKAuthenticationRequiredException) {
                    // An authentication error with this code ends the attempt at once, without a
                    // login prompt.
                    if (t.errorCode == 421) {
                        spinSync(true)
                        startedSync = false;
                        return
                    }
                }
                // The flag is set only by sync(true) from the menu, and it is cleared before the
                // logout and new session check so this branch runs at most once per request;
                // startedSync stays set on this branch.
                if (DroidNubeKit.showLoginOnAuthRequired) {
                    DroidNubeKit.showLoginOnAuthRequired = false;
                    DroidNubeKit.logout();
                    DroidNubeKit.getInstance().checkForSessionAndCallbackAuthHandler();
                }
                else {
                    spinSync(true)
                    startedSync = false;
                }
            }
        })
    }

    /**
     * Cancels any pending timer first, so only one scheduled sync exists at a time. The delay is
     * in seconds: 600 becomes 600000 ms (10 minutes) and 30 becomes 30000 ms. The task runs on the
     * Timer's own thread, which is why spinSync posts its work to the UI thread.
     */
    internal fun scheduleSync(afterSecs:Int) {
        if (this.syncTimer != null)
            this.syncTimer!!.cancel()
        this.syncTimer = Timer()
        this.syncTimer!!.schedule(object: TimerTask() {
            override fun run() {
                this@MainActivity.sync()
            }
        }, afterSecs * 1000L)
    }

    /**
     * called from menu items
     */
    internal fun sync(showLoginOnAuthRequired:Boolean) {
        // Set before syncing so that an auth failure during a sync the user asked for may show the
        // login flow.
        DroidNubeKit.showLoginOnAuthRequired = showLoginOnAuthRequired
        this.sync()
    }

    /**
     * called on timer and other Syncer-specific callsites
     */
    internal fun sync() {
        // startedSync keeps two syncs from running together. It is cleared only by the success,
        // failure, auth-failure and permission-denial paths.
        if (this.startedSync)
            return
        this.startedSync = true
        spinSync(false)
        // With no DroidNubeKit instance yet, setup is redone through initAndSync, whose success
        // leads to the same auth handler.
        if( null == DroidNubeKit.getInstance()) {
            // initAndSync sets the flag itself and returns at once if it is already set.
            this.startedSync = false
            this.initAndSync()
        }
        else {
            // The result of this check comes back through the auth handler installed in
            // initAndSync.
            DroidNubeKit.getInstance().checkForSessionAndCallbackAuthHandler()
        }
    }

    internal fun checkMediaPermissionAndSync() {
        // When checkFilePermission returns false, the sync goes on only if
        // onRequestPermissionsResult later arrives with permissionCode and a grant.
        if (BaseUtil.checkFilePermission(this.getApplicationContext(), this, permissionCode)) {
            this.doSyncAfterPermissionChecks()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the first grant result is checked. A denial, or an empty result array as with a
        // cancelled request, ends this sync attempt so a later one can run.
        if (requestCode == permissionCode && grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.doSyncAfterPermissionChecks()
        } else if (requestCode == permissionCode) {
            spinSync(true)
            this.startedSync = false
        }
    }

    internal fun doSyncAfterPermissionChecks() {
        // The application context is passed, not the activity. Both callbacks reload from the db
        // so the list shows what the sync wrote, and both clear startedSync before scheduling the
        // next run.
        Syncer.sync(this.applicationContext, db!!, object: SyncCallback {
            override fun success() {
                this@MainActivity.reloadData(true);

                this@MainActivity.menuButton!!.clearAnimation()
                this@MainActivity.spinSync(true)
                this@MainActivity.startedSync = false

                // After a success the next automatic sync runs in 10 minutes, and after a failure
                // the retry below runs in 30 seconds.
                scheduleSync(600);
            }

            override fun failure(t: Throwable) {
                Log.d("", "sync failed:" + t);
                this@MainActivity.reloadData(true);
                this@MainActivity.startedSync = false;

                scheduleSync(30);
            }
        });
    }


    private fun setupSearchKeyboardListener() {
        val activityRootView = this.recyclerView!!
        // Runs on every layout pass and guesses whether the soft keyboard is open by how much of
        // the root view's height is outside the visible display frame. Example: a 1920 px root
        // with a visible frame of 1100 px gives 820, which is above 100, so both buttons are
        // hidden.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener {
            val r = Rect()
            activityRootView.getWindowVisibleDisplayFrame(r)
            val heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top)
            if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
                this.menuButton!!.visibility = View.GONE
                this.addButton!!.visibility = View.GONE
            } else {
                this.menuButton!!.visibility = View.VISIBLE
                this.addButton!!.visibility = View.VISIBLE
            }
        }
    }

    /**
     * listens for search glass press event
     * shows the search bar if hidden
     * hides and exits search if showing
     */
    private fun setupSearchButton() {
        this.searchButton = findViewById(R.id.fab_search) as FloatingActionButton
        // The same styling is applied to all three buttons: a background tint from HEX_NAV_CIRCLE
        // and the icon tinted white.
        this.searchButton!!.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(CommonConstant.HEX_NAV_CIRCLE)))
        val icDrawable = resources.getDrawable(R.drawable.search)
        val colorList = ColorStateList.valueOf(Color.WHITE)
        this.searchButton!!.setImageDrawable(ColorizerUtil.tintDrawable(icDrawable, colorList))
        this.searchButton!!.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                // The bar's visibility is the only search-mode state, so this button toggles
                // between opening the bar and quitting search.
                if (this@MainActivity.searchBar!!.visibility == View.GONE) { //show
                    this@MainActivity.searchBar!!.visibility = View.VISIBLE
                    this@MainActivity.searchBar!!.requestFocus()
                    val imm = this@MainActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    // SHOW_FORCED opens the keyboard even though the focus was set by code and not
                    // by a touch.
                    imm.showSoftInput(this@MainActivity.searchBar, InputMethodManager.SHOW_FORCED)
                } else { //hide and quit searching
                    this@MainActivity.quitSearch()
                }
            }
        })

    }

    /**
     * exits search mode, clearing the search text and re-adding all the notes
     */
    private fun quitSearch() {
        this.searchBar!!.clearFocus()
        val imm = this@MainActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(this@MainActivity.searchBar!!.windowToken, 0)
        this@MainActivity.searchBar!!.visibility = View.GONE
        // setText fires the text watcher, which already sets searchText to empty and runs search;
        // the two lines below do the same directly.
        this@MainActivity.searchBar!!.setText("")

        this.searchText = ""
        this.search()
    }

    /**
     * listens to text changes in the search bar and searches the notes with the new text
     */
    private fun setupSearchBar() {
        this.searchBar = findViewById(R.id.timeline_search_bar) as EditText
        this.searchTextWatcher = object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                // Every change re-filters the notes already in memory, without a db fetch.
                this@MainActivity.searchText = s.toString()
                this@MainActivity.search()
            }
        }
        this.searchBar!!.addTextChangedListener(this.searchTextWatcher)
    }



    /**
     * searches the notes' title, text, type and tags for the search text (case-insensitive),
     * collecting the matches into searchNotes
     */
    internal fun search() {
        // Cleared first, so an empty query leaves searchNotes empty and the full list is shown.
        this.searchNotes.clear()

        if (searchText.length == 0) {
            this.reloadData(false)
            return
        }

        // The query and each field are lowercased before contains, so "Milk" matches a title "Buy
        // MILK" as well as tags that contain "milk".
        this.searchText = this.searchText.toLowerCase()
        for (n: Note  in this.notes) {
            if (n.title.toLowerCase().contains(this.searchText) || n.text.toLowerCase().contains(this.searchText)
                    || n.type.toLowerCase().contains(this.searchText) || n.tags.toLowerCase().contains(this.searchText)) {
                this@MainActivity.searchNotes.add(n)
            }
        }

        // Uses the default refetch = false; reloadData(true) calls search, so refetching here
        // would loop.
        this.reloadData()
    }




    /**
     * sets up the menubutton so that when it is clicked, its context menu of sync options pops up
     */
    private fun setupMenuButton() {
        this.menuButton = findViewById(R.id.fab_menu) as FloatingActionButton
        this.menuButton!!.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(CommonConstant.HEX_NAV_CIRCLE)))
        val icDrawable = resources.getDrawable(R.drawable.menu)
        val colorList = ColorStateList.valueOf(Color.WHITE)
        this.menuButton!!.setImageDrawable(ColorizerUtil.tintDrawable(icDrawable, colorList))
        this.menuButton!!.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                // Opens the menu registered for this button below, whose items onCreateContextMenu
                // builds from the login state.
                this@MainActivity.openContextMenu(this@MainActivity.menuButton)
            }
        })

        registerForContextMenu(this.menuButton)
    }

    /**
     * spins the sync. if stop is set to true, we'll just set the view to GONE
     */
    internal fun spinSync(stop:Boolean) {
        // Runs on the UI thread because Timer tasks and DroidNubeKit or Syncer callbacks may call
        // it from other threads. The previous animation is always cancelled first, so at most one
        // spin is running.
        this.runOnUiThread(object: Runnable {
            override fun run() {
                if (this@MainActivity.syncRotationAnimation != null) {
                    this@MainActivity.syncRotationAnimation!!.cancel()
                    this@MainActivity.syncRotationAnimation!!.reset()
                }
                this@MainActivity.syncSpinner!!.clearAnimation()
                if (stop)
                    this@MainActivity.syncSpinner!!.visibility = View.GONE
                else {
                    this@MainActivity.syncSpinner!!.visibility = View.VISIBLE
                    // The animation is kept so that the next call can cancel it.
                    this@MainActivity.syncRotationAnimation = AnimeUtil.spinView(this@MainActivity.syncSpinner!!, false, true, true)
                }
            }
        })
    }

    /**
     * setups the addbutton, which lets the user make a new note.

     * when clicked, this creates a new note and adds it to the db, then starts the note editor (creationactivity)
     */
    private fun setupAddButton() {
        this.addButton = findViewById(R.id.fab_add) as FloatingActionButton
        this.addButton!!.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(CommonConstant.HEX_NAV_CIRCLE)))
        val icDrawable = resources.getDrawable(R.drawable.add)
        val colorList = ColorStateList.valueOf(Color.WHITE)
        this.addButton!!.setImageDrawable(ColorizerUtil.tintDrawable(icDrawable, colorList))
        this.addButton!!.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                // The note row is created in the db before the editor opens, and the editor
                // receives its id and the plain note type.
                val noteid = NoteSaveUtil.addNewToDB(this@MainActivity.db!!)
                val creaIntent = Intent(this@MainActivity.getApplicationContext(), CreationActivity::class.java)
                creaIntent.putExtra(CommonConstant.EXTRA_NOTE_TYPE, Note.Type.note.name)
                creaIntent.putExtra(CommonConstant.EXTRA_NOTE_ID, noteid)

                this@MainActivity.startActivity(creaIntent)
            }
        })
    }


    override fun onBackPressed() {
        val drawer = findViewById(R.id.drawer_layout) as DrawerLayout
        // Back closes an open drawer first and only leaves the activity when the drawer is closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        val id = item.itemId

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        val id = item.itemId

        val drawer = findViewById(R.id.drawer_layout) as DrawerLayout
        drawer.closeDrawer(GravityCompat.START)
        return true
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        // menu.clear drops anything the superclass added, so this button shows only the sync
        // items: sync and logout when logged in, else a header and a login item.
        if (v === this.menuButton) {
            menu.clear()
            if( DroidNubeKit.isLoggedIn() ) {
                menu.add(0, menuIDSyncCK, 0, R.string.sync)
                menu.add(0, menuIDLogoutCK, 0, R.string.logoutCK)
            }
            else {
                menu.setHeaderTitle(R.string.ckOnly)
                menu.add(0, menuIDLoginCK, 0, getResources().getString(R.string.loginCK))
            }
        }
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        val menuNote : Note?
        try {
            // When reading menuNote throws, the item goes to the superclass without being handled
            // here, and this includes the sync menu items.
            menuNote = this.adapter!!.menuNote
        } catch (e:Exception) {
            Log.d("", e.localizedMessage , e);
            return super.onContextItemSelected(item);
        }
        val id = item.itemId
        // Login and sync both call sync(true), so an auth failure from either may lead to the
        // login flow.
        if( id == menuIDLoginCK ) {
            sync(true);
            return true;
        }
        if( id == menuIDSyncCK ) {
            sync(true);
            return true;
        }
        if( id == menuIDLogoutCK) {
            DroidNubeKit.logout()
            return true;
        }
        if (id == TimelineItemViewHolder.MENU_CHANGE_DATE_ID) {
            if (menuNote != null) {
                val date = menuNote.date
                val datetime = Date(date)
                val noteId = menuNote.id
                // The picker starts at the note's current date, and the id is copied now so the
                // listener saves to the right note later.
                this.showDatePicker(datetime, object : SlideDateTimeListener() {
                    override fun onDateTimeSet(date: Date) {
                        this@MainActivity.updateNoteDate(noteId, date.time)

                        // updateNoteDate has already refetched notes, so the rescheduling sees the
                        // new date.
                        TodoUtil.rescheduleUpcomingTodoNotif(this@MainActivity, this@MainActivity.notes);
                    }
                })
                return true
            }
        } else if (id == TimelineItemViewHolder.MENU_DELETE_ID) {
            if (menuNote != null) {
                val noteId = menuNote.id
                this.deleteNote(noteId)
                return true
            }
        }

        return super.onContextItemSelected(item)
    }

    private fun showDatePicker(date: Date, listener: SlideDateTimeListener) {
        SlideDateTimePicker.Builder(this.supportFragmentManager)
                .setListener(listener)
                .setInitialDate(date)
                .build()
                .show()
    }

    /**
     * update and persist the note's text
     */
    private fun updateNoteText(noteId:String, newVal:String) {
        // Finds the note by id in the loaded list; its title and mediaIDs are saved again as they
        // are, and only the text changes.
        for (note:Note in this.notes) {
            if (note.id == noteId) {
                NoteSaveUtil.updateDb(this.db!!, note.title, newVal, note.mediaIDs, note, true, false);
                this.reloadData(true);

                TodoUtil.rescheduleUpcomingTodoNotif(this, this.notes);
                return
            }
        }
        // Reached only when no loaded note has this id, in which case nothing is saved.
        assert(false)
    }

    /**
     * Called both by the adapter's timestamp callback and by the context-menu date picker; it
     * writes the date and then refetches so the list re-sorts.
     */
    private fun updateNoteDate(noteId:String, dateTs:Long) {
        NoteSaveUtil.updateDateToDB(this.db!!, noteId, dateTs)
        this.reloadData(true)
    }

    private fun deleteNote(noteId:String) {
        // Deletes in the db and then refetches; the context menu and the adapter's delete callback
        // both end here.
        NoteSaveUtil.deleteInDB(this.db!!, noteId)
        this.reloadData(true)
    }


    /**
     * Passed to TimelineAdapter so that row edits go back through this activity's update and
     * delete methods.
     */
    interface onUpdateItemCallback {
        fun onUpdateText(id:String, newVal:String)
        fun onUpdateTimestamp(id:String, newVal:Long)
        fun onDeleteItem(id:String)
    }

    //region sync callbacks
    interface SyncCallback {
        /**
         * Syncer reports through this interface, and doSyncAfterPermissionChecks implements it to
         * end the attempt and schedule the next one.
         */
        fun success()
        fun failure(t:Throwable)
    }
    //endregion

    /*
    region drawer
     */
    private fun setupNavigationView() {
        (findViewById(R.id.drawer_layout) as DrawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        // The activity is the navigation listener, and onNavigationItemSelected only closes the
        // drawer.
        val navigationView = findViewById(R.id.nav_view) as NavigationView
        navigationView.setNavigationItemSelectedListener(this)

        //menu bar
        val header:View = navigationView.getHeaderView(0)
        // Tapping the drawer header opens a bottom sheet with the name and avatar layout.
        header.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val mBottomSheetDialog = BottomSheetDialog(this@MainActivity);
                mBottomSheetDialog.setContentView(R.layout.menubar_name_avatar_sheet);
                mBottomSheetDialog.show();
            }
        })

        val avatar: CircleImageView = header.findViewById(R.id.profile_picture) as CircleImageView;

        val name : TextView = header.findViewById(R.id.profile_text) as TextView;
        name.setText("What's your name ?")
    }
    //endregion

    companion object {
        /**
         * The request code sent with file permission requests and matched in
         * onRequestPermissionsResult; its setter is private.
         */
        internal var permissionCode = 101
            private set

        /**
         * Container ID and tokens handed to DroidNubeKit.initNube in initAndSync.
         */
        private var ckAppContainerID = "YOUR_CLOUDKIT_CONTAINER_ID"
        private var ckDevToken = "YOUR_CLOUDKIT_DEV_TOKEN";
        private var ckProdToken = "YOUR_CLOUDKIT_PROD_TOKEN";

        /**
         * Chooses the production token and environment in initAndSync instead of the development
         * ones.
         */
        private var useCKProd = true;

        /**
         * Item IDs for the menu button's context menu, matched in onContextItemSelected before the
         * timeline row IDs.
         */
        internal val menuIDLoginCK = 0
        internal val menuIDSyncCK = 1
        internal val menuIDLogoutCK = 2
    }


}
