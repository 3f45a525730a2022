/*
 * Shows a fullscreen about page, with the screen kept on, for the app variant named by
 * TorteTor.appName, and closes on the first touch that reaches the activity.
 */
package com.tortetor.ui

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.content.res.AppCompatResources
import app.resources.ColorRes
import app.resources.DrawableIds
import app.resources.LayoutIds
import app.resources.ResourceIdTable
import com.tortetor.settings.AttributionsActivity
import com.tortetor.utils.TorteTor

// About page showing the splash image and description of the current app variant; any touch closes it.
class AboutActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutIds.aboutActivity)

        // On Android 11 and later, both the status and navigation bars are hidden through the
        // insets controller and revealed by swipe. Earlier versions use the hide-navigation and
        // fullscreen flags.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.setSystemBarsBehavior( WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE)
            window.insetsController?.hide(WindowInsets.Type.statusBars())
            window.insetsController?.hide(WindowInsets.Type.navigationBars())
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        }
        window.navigationBarColor = getColor(ColorRes.black)
        // Keeps the screen on while the page is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)


        // Each known variant name picks its own image and description key, and any other value
        // gets the original ones. The !! calls throw if the layout lacks either view.
        when (TorteTor.appName){
            "sls" -> {
                findViewById<ImageView>(ResourceIdTable.aboutImage)!!
                    .setImageDrawable(AppCompatResources.getDrawable(this, DrawableIds.slsImage))
                findViewById<LocalizedLabel>(ResourceIdTable.aboutDescription)!!
                    .setLocalizedText("SLSSplashDescription")
            }
            "vox" -> {
                findViewById<ImageView>(ResourceIdTable.aboutImage)!!
                    .setImageDrawable(AppCompatResources.getDrawable(this, DrawableIds.voxImage))
                findViewById<LocalizedLabel>(ResourceIdTable.aboutDescription)!!
                    .setLocalizedText("TorteTorVOXAbout")
            }
            "seer" -> {
                findViewById<ImageView>(ResourceIdTable.aboutImage)!!
                    .setImageDrawable(AppCompatResources.getDrawable(this, DrawableIds.seerImage))
                findViewById<LocalizedLabel>(ResourceIdTable.aboutDescription)!!
                    .setLocalizedText("HowDoesSeerWork")
            }
            else -> {
                findViewById<ImageView>(ResourceIdTable.aboutImage)!!
                    .setImageDrawable(AppCompatResources.getDrawable(this, DrawableIds.originalImage))
                findViewById<LocalizedLabel>(ResourceIdTable.aboutDescription)!!
                    .setLocalizedText("OriginalSplashDescription")
            }
        }

        // Attributions button: kept hidden; tapping it opens the attributions listing.
        findViewById<View>(ResourceIdTable.attributionsButton)?.let { btn ->
            btn.visibility = View.GONE
            // The listener is attached even though the button is GONE, so it only fires if the
            // button is later made visible.
            btn.setOnClickListener { v -> openAttributions(v) }
        }
    }

    /**
     * Any touch not consumed by a view closes the page and is reported as handled.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        this.finish()
        return true
    }

    private fun openAttributions(v: View) {
        startActivity(Intent(this, AttributionsActivity::class.java))
    }
}
