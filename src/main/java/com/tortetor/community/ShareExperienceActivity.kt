/*
 * Lets the user write a new post or edit an existing one, with text, up to three photos, a link
 * preview, a tagged location and an optional alias to post as. onCreate reads the launch extras,
 * loads the post being edited, wires the buttons and registers the result launchers. Each user
 * action changes a state field and then calls refresh(), which redraws every container and add
 * button from those fields on the UI thread. Link previews are fetched on a background thread with
 * Jsoup, and YouTube links take an extra noembed request. Submitting sends a POST or PATCH, saves
 * a local PostEntry, uploads newly picked photos and returns the post id. The pendingRequests
 * counter, changed only through incrementPending and decrementPending, decides whether the
 * progress bar replaces the submit button.
 */
package com.tortetor.community

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.ContentInfo
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.OnReceiveContentListener
import android.view.View
import android.view.WindowManager
import android.webkit.URLUtil
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.tortetor.R
import com.tortetor.authentication.LinkSubscriptionActivity
import com.tortetor.billing.PurchasePopupActivity
import com.tortetor.media.PhotoEditActivity
import com.tortetor.utils.TorteTor
import com.tortetor.utils.YouTubeHelper
import com.skydoves.balloon.ArrowOrientation
import com.skydoves.balloon.ArrowPositionRules
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation
import com.skydoves.balloon.BalloonSizeSpec
import app.crypto.CryptoUtil
import app.camera.LanguageAdapter
import app.page.edit.FeaturePage
import model.PostEntry
import app.network.ApiClient
import org.jsoup.Jsoup
import java.io.File
import java.io.FileInputStream
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.util.Random
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class ShareExperienceActivity : AppCompatActivity() {
    private var messageInput: EditText? = null
    private var progressBar: ProgressBar? = null
    private var post: PostEntry? = null
    /**
     * Set to true only when a photo comes back from the editor, so photos loaded from the cache
     * for an edit are not uploaded again unless a new photo is added.
     */
    private var hasPhotos = false
    /**
     * Number of requests in flight; while it is above zero the progress bar replaces the submit
     * button.
     */
    private var pendingRequests = 0
    /**
     * Parsed from the "photoAbsolutePath" extra and handed to the photo editor once, in onResume,
     * which then clears it.
     */
    private var photoUri: Uri? = null
    private var tagBalloon: Balloon? = null
    private var pickImageLauncher: ActivityResultLauncher<Intent>? = null
    private var editPhotoLauncher: ActivityResultLauncher<Intent>? = null
    private var searchLauncher: ActivityResultLauncher<Intent>? = null
    private var backButton: ImageButton? = null
    private var tagLocationButton: ImageButton? = null
    private var addPhotoButton: ImageButton? = null
    private var addVideoButton: ImageButton? = null
    private var addLinkButton: ImageButton? = null
    private var submitButton: ImageButton? = null
    private var linkContainer: View? = null
    private var linkImageView: ImageView? = null
    private var linkTitleView: TextView? = null
    private var linkDescriptionView: TextView? = null
    private var linkDomainView: TextView? = null
    private var removeLinkButton: ImageButton? = null
    private var linkUrl: String? = null
    private var linkImageUrl: String? = null
    private var linkTitle: String? = null
    private var linkDescription: String? = null
    private var linkDomain: String? = null
    private var attachmentsContainer: View? = null
    private var videoContainer: View? = null
    private var firstPhotoContainer: View? = null
    private var secondPhotoContainer: View? = null
    private var thirdPhotoContainer: View? = null
    private var firstPhotoView: ImageView? = null
    private var secondPhotoView: ImageView? = null
    private var thirdPhotoView: ImageView? = null
    private var removeVideoButton: ImageButton? = null
    private var removeFirstPhotoButton: ImageButton? = null
    private var removeSecondPhotoButton: ImageButton? = null
    private var removeThirdPhotoButton: ImageButton? = null
    /**
     * True when the screen was opened with a photo; a cancelled or failed edit of that photo then
     * closes the screen.
     */
    private var launchedWithPhoto = false
    private var videoUrl: String? = null
    /**
     * Ordered photo files; index i matches the i-th photo slot, the "total_photos" count and the
     * cache key "/post/<id>/photo/<i>".
     */
    private var photos: ArrayList<File> = ArrayList()
    private var locationContainer: View? = null
    private var locationNameView: TextView? = null
    private var removeLocationButton: ImageButton? = null
    /**
     * Null means no location. An empty string means a picked place is still being resolved, and it
     * still counts as a set location for the tag button.
     */
    private var locationId: String? = null
    private var locationName: String? = null
    /**
     * The alias is used only when both this id and postAsName are non-null and postAsName is not
     * empty.
     */
    private var postAsAliasId: String? = null
    private var postAsName: String? = ""
    /**
     * Raw address waiting to be fetched. The paste hook and the text watcher start a fetch only
     * while this is null or empty.
     */
    private var linkInput: String? = ""

    /**
     * Ends a link fetch that failed: drops one pending request and redraws, and with linkUrl still
     * null no link card is shown.
     */
    private fun finishLoadingAndRefresh() {
        decrementPending()

        refresh()
    }

    /**
     * Both the success and the error callback of the submit request land here, so the status code
     * alone decides the outcome. On failure it drops the pending count and shows an alert chosen
     * by status. On 200 it finds the post id, writes the local PostEntry, then either finishes at
     * once or first uploads the photo files and caches their bitmaps.
     */
    private fun handleSubmitResponse(
        status: Int,
        json: JSONObject?,
        filePaths: ArrayList<String>
    ) {
        // Every status other than 200 is a failure. A 201, for example, skips the checks below and
        // reaches the status < 400 branch, which shows the generic error.
        if (status != 200) {
            decrementPending()

            if (status >= 500) {
                TorteTor.showAlert(this, "ThereWasAnError")

                return
            }

            if (status == 405) {
                TorteTor.showTitledAlert(
                    this,
                    "VerifyEmailNagTitle",
                    "EmailVerificationError"
                )

                return
            }

            if (status == 401) {
                TorteTor.showAlert(this, "NotLoggedIn")

                return
            }

            if (status == 400) {
                TorteTor.showAlert(this, "MissingInformation")

                return
            }

            // Reached by codes below 400 other than 200, and by 429, the post quota. The quota
            // message depends on the subscription: subscribed but not linked offers linking,
            // subscribed and linked shows a plain alert, and unsubscribed opens the purchase
            // popup.
            if (status < 400 || status == 429) {
                if (status == 429) {
                    if (TorteTor.isSubscribed()) {
                        if (TorteTor.getSubscriptionUserId() == null) {
                            TorteTor.showAlertCallback(
                                this,
                                "PostQuotaReachedUnlinked") { openLinkSubscription() }
                        } else {
                            TorteTor.showAlert(this, "PostQuotaReachedLinked")
                        }
                    } else {
                        TorteTor.showAlertCallback(
                            this,
                            "PostQuotaReachedUnsubscribed"
                        ) {
                            openPurchasePopup()
                        }
                    }
                } else {
                    TorteTor.showAlert(this, "ThereWasAnError")
                }

                return
            }

            // Every remaining 4xx code (such as 403 or 404) shows the not-authorised alert.
            TorteTor.showAlert(this, "NotAuthorised")
        } else {
            val postId: String?

            try {
                // For an edit the id comes from the loaded post, and for a new post from "post_id"
                // in the response. A null response or a missing key throws and is treated as an
                // error.
                val currentPost = post

                postId = if (currentPost != null) {
                    currentPost.postId
                } else {
                    json!!.getString("post_id")
                }
            } catch (e: Exception) {
                decrementPending()
                TorteTor.showAlert(this, "ThereWasAnError")

                return
            }

            if (postId == null) {
                TorteTor.showAlert(this, "ThereWasAnError")

                return
            }

            val existingPost = post

            // For a new post a local PostEntry is built from the response and then filled in from
            // the form. The author is the current profile, or the alias under the same rule
            // submitPost uses for "post_as".
            if (existingPost == null) {
                val author = FeaturePage(json)

                author.id = TorteTor.getCurrentProfile()
                author.name = TorteTor.getCurrentProfileName()
                author.author = true

                if (postAsAliasId != null) {
                    val aliasName: String? = postAsName

                    if (aliasName != null && aliasName != "") {
                        author.id = postAsAliasId
                        author.name = postAsName
                    }
                }

                val newPost = PostEntry(json)

                newPost.createdAt = System.currentTimeMillis()
                newPost.message = messageInput!!.getText().toString()

                newPost.likeCount = 0
                newPost.commentCount = 0
                newPost.author = author

                // A new post always gets a location object, even when no location was tagged; its
                // id and name are then null.
                val location = FeaturePage(json)

                newPost.taggedLocation = location

                location.name = locationName
                location.id = locationId
                location.author = false
                location.alias = false

                newPost.linkUrl = linkUrl
                newPost.linkImageUrl = linkImageUrl
                newPost.linkDomain = linkDomain
                newPost.linkTitle = linkTitle
                newPost.linkDescription = linkDescription

                newPost.pinned = false
                newPost.deleted = false

                // Counts match what submitPost sent: a video flag and the number of photos.
                newPost.hasVideo = videoUrl != null

                newPost.photoCount = photos.size

                newPost.save()
            } else {
                existingPost.linkUrl = linkUrl
                existingPost.linkTitle = linkTitle
                existingPost.linkDescription = linkDescription
                existingPost.linkImageUrl = linkImageUrl
                existingPost.linkDomain = linkDomain

                existingPost.message = messageInput!!.getText().toString()

                // For an edit the location is replaced by a fresh object, or removed when no id is
                // set.
                if (locationId != null) {
                    val location = FeaturePage()

                    location.id = locationId
                    location.name = locationName
                    location.alias = false

                    location.author = false
                    existingPost.taggedLocation = location
                } else {
                    existingPost.taggedLocation = null
                }

                existingPost.hasVideo = videoUrl != null

                existingPost.photoCount = photos.size

                existingPost.save()
            }

            // Photo paths come first in index order, followed by the video path if there is one.
            val files = filePaths.toTypedArray()

            // The upload is skipped when there are no files or no photo was newly picked. For
            // example, editing a post with two cached photos and no new pick gives two paths but
            // hasPhotos false, so the screen finishes without uploading. Only a new post returns
            // its id in the result.
            if (filePaths.size <= 0 || !hasPhotos) {
                val intent = Intent()

                if (post == null) {
                    intent.putExtra("post_id", postId)
                }

                setResult(RESULT_OK, intent)

                finish()
            } else {
                // The upload goes to "/post/<id>/files" and sends the files with no JSON body.
                TorteTor.sendPost(
                    "/post/$postId/files",
                    null,
                    files,
                    this,
                    object : ApiClient.ResponseCallback {
                        override fun onSuccess(
                            status: Int,
                            json: JSONObject?
                        ) {
                            // Keep the uploaded photos in the local cache so the post shows them right away
                            try {
                                // Each index is tried on its own, so for a post with one photo,
                                // get(1) and get(2) throw and are skipped. The keys are the ones
                                // onCreate reads back when a post is edited.
                                val bitmap =
                                    BitmapFactory.decodeFile(photos.get(0).getPath())
                                TorteTor.getInstance().mediaCache
                                    .putBitmap("/post/$postId/photo/0", bitmap)
                            } catch (e: Exception) {
                            }

                            try {
                                val bitmap =
                                    BitmapFactory.decodeFile(photos.get(1).getPath())
                                TorteTor.getInstance().mediaCache
                                    .putBitmap("/post/$postId/photo/1", bitmap)
                            } catch (e: Exception) {
                            }

                            try {
                                val bitmap =
                                    BitmapFactory.decodeFile(photos.get(2).getPath())
                                TorteTor.getInstance().mediaCache
                                    .putBitmap("/post/$postId/photo/2", bitmap)
                            } catch (e: Exception) {
                            }

                            val intent = Intent()

                            // A null post means this was a new post, so the caller receives its
                            // id.
                            if (getPost() == null) {
                                intent.putExtra("post_id", postId)
                            }

                            setResult(RESULT_OK, intent)

                            finish()
                        }

                        // The local post is already saved at this point. Only the pending count is
                        // dropped, and the screen stays open.
                        override fun onError(
                            error: String?,
                            status: Int,
                            json: JSONObject?
                        ) {
                            decrementPending()

                            TorteTor.showAlert(
                                this@ShareExperienceActivity,
                                "ThereWasAnError"
                            )
                        }
                    })
            }
        }
    }

    private fun openLinkSubscription() {
        startActivity(Intent(this, LinkSubscriptionActivity::class.java))
    }

    /**
     * Opens the purchase popup with localisation keys for its title and description and a dark
     * style flag.
     */
    private fun openPurchasePopup() {
        val intent = Intent(this, PurchasePopupActivity::class.java)

        intent.putExtra("title", "UnlockExplore")
        intent.putExtra("description", "UnlockExploreDescription")
        intent.putExtra("isDark", true)

        startActivity(intent)
    }

    /**
     * Result of the location search. It needs RESULT_OK and reads "page_id", "name" and "source"
     * from the extras; missing extras throw.
     */
    private fun onLocationPicked(result: ActivityResult) {
        if (result.resultCode != RESULT_OK) return

        // Puts focus back on the message field after returning from search.
        runOnUiThread { focusInput() }

        val data = result.data
        val pageId = data!!.getExtras()!!.getString("page_id")
        val name = data.getExtras()!!.getString("name")

        // Pages with source "tortetor" already carry a usable page id. Any other source is
        // resolved through "/page/google/<id>" first.
        if (data.getExtras()!!.getString("source") == "tortetor") {
            locationId = pageId
            locationName = name

            refresh()
        } else {
            // While the place is being resolved, the "Loading" text and the empty id make the
            // location row show and hide the tag button. GooglePageCallback then replaces or
            // clears both and drops the pending count raised here.
            locationName = TorteTor.getLocalizedString(this, "Loading")
            locationId = ""

            refresh()
            incrementPending()

            TorteTor.getRequest(
                "/page/google/$pageId",
                null,
                true,
                this,
                GooglePageCallback(this, name)
            )
        }
    }

    private fun focusInput() {
        messageInput!!.requestFocus()
    }

    /**
     * Result of PhotoEditActivity. The returned "file_path" must decode to a bitmap; a null decode
     * fails the !! check. Then the file is added as the next photo.
     */
    private fun onPhotoPicked(result: ActivityResult) {
        if (result.resultCode == RESULT_OK) {
            // Once a photo comes back, a later cancelled edit no longer closes the screen.
            launchedWithPhoto = false

            val path = result.data!!.getExtras()!!.getString("file_path")
            try {
                BitmapFactory.decodeFile(path)!!
            } catch (e: Exception) {
                TorteTor.showAlertCallback(
                    this,
                    TorteTor.getLocalizedString(this, "ThereWasAnError")) { finishIfEmpty() }

                return
            }
            hasPhotos = true

            photos.add(File(path))

            refresh()
        } else {
            // If the editor was opened straight from a launch photo and is cancelled, the screen
            // closes. photoUri is already null by then because onResume cleared it.
            if (launchedWithPhoto && photoUri == null) {
                finish()
            }
        }
    }

    /**
     * Closes the screen after a failed decode only when it was opened to share a launch photo that
     * the editor has already taken.
     */
    private fun finishIfEmpty() {
        if (launchedWithPhoto && photoUri == null) {
            finish()
        }
    }

    /**
     * Paste hook, registered on API 31 and above. From the clipboard, a
     * single pasted text item that starts with http: or https: starts a link preview, but only
     * while no link input is pending.
     */
    private fun onReceiveContent(view: View, contentInfo: ContentInfo): ContentInfo? {
        // Only plain-text clipboard pastes into the message field are inspected.
        if (view === messageInput && contentInfo.getSource() == ContentInfo.SOURCE_CLIPBOARD
            && contentInfo.getClip().getDescription()
                .hasMimeType("text/*")
        ) {
            if (contentInfo.getClip().getItemCount() == 1) {
                val currentInput: String? = linkInput

                if (currentInput == null || currentInput == "") {
                    val pasted: String = contentInfo.getClip().getItemAt(0).getText().toString()

                    // A pasted web address is turned into a link preview
                    if (pasted.startsWith("http:") || pasted.startsWith("https:")) {
                        linkInput = pasted

                        startLinkFetchIfValid()
                    }
                }
            }

            // The content is returned unchanged in both cases, so the pasted text is still
            // inserted into the field; the hook only reads it.
            return contentInfo
        }

        // Any other content is left for the view to insert as usual.
        return contentInfo
    }

    /**
     * Result of the gallery picker. The chosen URI goes to the photo editor, whose result reaches
     * onPhotoPicked.
     */
    private fun onImagePicked(result: ActivityResult) {
        if (result.resultCode == RESULT_OK) {
            val data = result.data!!.getData()

            if (data != null) openPhotoEditor(data)
        }
    }

    /**
     * Swaps the submit button and its label for the spinner so a second submit cannot be tapped
     * while work is pending.
     */
    private fun showProgressBar() {
        progressBar!!.setVisibility(View.VISIBLE)
        submitButton!!.setVisibility(View.GONE)
        findViewById<View>(R.id.submit_label)!!.setVisibility(View.GONE)
        progressBar!!.animate()
    }

    /**
     * The counter changes on the calling thread, and the view change is posted to the UI thread.
     */
    private fun incrementPending() {
        pendingRequests++

        runOnUiThread { showProgressBar() }
    }

    /**
     * Dialog that asks for an address. Save stores the typed text as the link input and starts a
     * fetch; Cancel only closes the dialog.
     */
    private fun showLinkDialog() {
        val builder = AlertDialog.Builder(this)

        val dialogView = LayoutInflater.from(this).inflate(
            R.layout.dialog_add_link, null, false
        )

        val editTextLinkUrl = dialogView.findViewById<EditText>(R.id.link_url_input)
        val textViewTitle = dialogView.findViewById<TextView>(R.id.dialog_title)
        val textViewAddLinkError = dialogView.findViewById<TextView>(R.id.add_link_error)
        textViewTitle.text = TorteTor.getLocalizedString(this, "AddUrl")
        textViewAddLinkError.setVisibility(View.GONE)

        editTextLinkUrl.setHint(TorteTor.getLocalizedString(this, "EnterURL"))

        editTextLinkUrl.setText("")
        editTextLinkUrl.requestFocus()

        builder.setView(dialogView).setPositiveButton(
            TorteTor.getLocalizedString(this, "Save"),
            DialogInterface.OnClickListener { dialogInterface: DialogInterface, which: Int ->
                linkInput = editTextLinkUrl.getText().toString()

                startLinkFetchIfValid()

                dialogInterface.dismiss()
            }).setNegativeButton(
            TorteTor.getLocalizedString(this, "Cancel"),
            DialogInterface.OnClickListener { dialogInterface: DialogInterface, which: Int ->
                dialogInterface.dismiss()
            })

        val alertDialog = builder.create()

        // The keyboard opens with the dialog and is hidden again when it closes.
        alertDialog.setOnDismissListener(DialogInterface.OnDismissListener { dialogInterface: DialogInterface? ->
            alertDialog.getWindow()!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        })

        alertDialog.getWindow()!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)

        alertDialog.show()
    }

    /**
     * Restores the submit button and its label once no request is pending.
     */
    private fun hideProgressBar() {
        progressBar!!.setVisibility(View.GONE)
        submitButton!!.setVisibility(View.VISIBLE)
        findViewById<View>(R.id.submit_label)!!.setVisibility(View.VISIBLE)
    }

    /**
     * Builds the post JSON from the form state. At least one of a photo, a video, text or a link
     * is required. New posts are POSTed to "/post" and edits PATCHed to "/post/<id>".
     */
    private fun submitPost() {
        val message = messageInput!!.getText()!!.toString()

        if (photos.size == 0
            && videoUrl == null && (message == null || message.length == 0)
            && linkUrl == null
        ) {
            TorteTor.showAlert(this, "MissingInformation")

            return
        }

        // Each optional field is added only when present, and each put is wrapped so that one
        // failing field does not stop the others.
        val json = JSONObject()

        if (locationId != null) {
            try {
                json.put("location", locationId)
            } catch (e: Exception) {
            }
        }

        // Same alias rule as the "posting as" label in onCreate: both the id and a non-empty name
        // are needed.
        if (postAsAliasId != null && postAsName != null && postAsName != "") {
            try {
                json.put("post_as", postAsAliasId)
            } catch (e: Exception) {
            }
        }

        val filePaths = ArrayList<String>()
        for (file in photos) {
            filePaths.add(file.getPath())
        }

        if (photos.size > 0) {
            try {
                json.put("total_photos", photos.size)
            } catch (e: Exception) {
            }
        }

        val video: String? = videoUrl
        if (video != null) {
            filePaths.add(video)

            try {
                json.put("has_video", true)
            } catch (e: Exception) {
            }
        }

        if (linkUrl != null) {
            try {
                val link = JSONObject()
                link.put("title", linkTitle)
                link.put("description", linkDescription)

                link.put("url", linkUrl)
                link.put("domain", linkDomain)
                link.put("image_url", linkImageUrl)
                json.put("link", link)
            } catch (e: Exception) {
            }
        }

        if (message != "" && message != null) {
            try {
                json.put("text", message)
            } catch (e: Exception) {
            }
        }

        try {
            json.put("language", LanguageAdapter.getLanguageLabel(this))
        } catch (e: Exception) {
        }

        // The server checks this hash of user, app and device together with the random salt
        try {
            // The salt is a decimal string from "0" to "999999". With salt "42731", the hashed
            // text is "<userId>:<appName>:<deviceId>:42731", and both the salt and the hash are
            // sent.
            val salt = "" + Random().nextInt(1000000)

            val hash = CryptoUtil.sha256(
                TorteTor.getCurrentUserId() + ":" + TorteTor.appName + ":" + TorteTor.getAppDeviceId() + ":" + salt
            )
            json.put("salt", salt)
            json.put("hash", hash)
        } catch (e: Exception) {
        }

        // Raised before the request; handleSubmitResponse drops it on failure.
        incrementPending()

        // The file path list built above is passed to handleSubmitResponse for the later upload.
        if (post == null) {
            TorteTor.sendPost(
                "/post",
                json,
                null,
                this,
                object : ApiClient.ResponseCallback {
                    override fun onSuccess(
                        status: Int,
                        jsonResponse: JSONObject?
                    ) {
                        handleSubmitResponse(status, jsonResponse, filePaths)
                    }

                    override fun onError(
                        error: String?,
                        status: Int,
                        jsonResponse: JSONObject?
                    ) {
                        handleSubmitResponse(status, jsonResponse, filePaths)
                    }
                })
        } else {
            TorteTor.sendPatch(
                "/post/" + post!!.postId,
                json,
                null,
                this,
                object : ApiClient.ResponseCallback {
                    override fun onSuccess(
                        status: Int,
                        jsonResponse: JSONObject?
                    ) {
                        handleSubmitResponse(status, jsonResponse, filePaths)
                    }

                    override fun onError(
                        error: String?,
                        status: Int,
                        jsonResponse: JSONObject?
                    ) {
                        handleSubmitResponse(status, jsonResponse, filePaths)
                    }
                })
        }
    }

    /**
     * Opens location search; the result goes to onLocationPicked.
     */
    private fun openSearch() {
        val intent = Intent(this, SearchActivity::class.java)

        searchLauncher!!.launch(intent)
    }

    /**
     * Indexes past the end are ignored. With two photos, index 2 gives 2 > 1 and returns. Removing
     * a photo shifts the later ones down one slot before the redraw.
     */
    private fun removePhotoAt(index: Int) {
        if (index > photos.size - 1) return

        photos.removeAt(index)
        refresh()
    }

    /**
     * Redraws all containers and add buttons from the state fields. It must run on the UI thread,
     * which refresh() arranges.
     */
    private fun refreshViews() {
        if (locationId != null) {
            locationContainer!!.setVisibility(View.VISIBLE)
            locationNameView!!.setText(locationName ?: "")
        } else {
            locationContainer!!.setVisibility(View.GONE)
        }

        if (linkUrl != null) {
            linkContainer!!.setVisibility(View.VISIBLE)
            linkTitleView!!.setText(linkTitle ?: "")
            linkDescriptionView!!.setText(linkDescription ?: "")

            linkDomainView!!.setText(linkDomain ?: "")

            // With exactly one photo and a link, that photo is shown as the link image; otherwise
            // the remote image is fetched through ThumbnailCallback.
            if (photos.size == 1) {
                try {
                    linkImageView!!.setImageBitmap(
                        BitmapFactory.decodeStream(
                            FileInputStream(
                                photos.get(0)
                            ), null, null
                        )
                    )
                } catch (e: Exception) {
                }
            } else {
                val imageUrl: String? = linkImageUrl
                if (imageUrl != null) {
                    TorteTor.fetchImage(imageUrl, ThumbnailCallback(this))
                }
            }
        } else {
            linkContainer!!.setVisibility(View.GONE)
        }

        if (videoUrl != null || photos.size > 0) {
            attachmentsContainer!!.setVisibility(View.VISIBLE)

            if (videoUrl != null) {
                videoContainer!!.setVisibility(View.VISIBLE)
            } else {
                videoContainer!!.setVisibility(View.GONE)
            }

            firstPhotoContainer!!.setVisibility(View.GONE)
            secondPhotoContainer!!.setVisibility(View.GONE)
            thirdPhotoContainer!!.setVisibility(View.GONE)

            if (photos.size > 0) {
                firstPhotoContainer!!.setVisibility(View.VISIBLE)

                try {
                    firstPhotoView!!.setImageBitmap(
                        BitmapFactory.decodeStream(
                            FileInputStream(
                                photos.get(0)
                            ), null, null
                        )
                    )
                } catch (e: Exception) {
                }
            }

            if (photos.size > 1) {
                secondPhotoContainer!!.setVisibility(View.VISIBLE)

                try {
                    secondPhotoView!!.setImageBitmap(
                        BitmapFactory.decodeStream(
                            FileInputStream(
                                photos.get(1)
                            ), null, null
                        )
                    )
                } catch (e: Exception) {
                }
            }

            if (photos.size > 2) {
                thirdPhotoContainer!!.setVisibility(View.VISIBLE)

                try {
                    thirdPhotoView!!.setImageBitmap(
                        BitmapFactory.decodeStream(
                            FileInputStream(
                                photos.get(2)
                            ), null, null
                        )
                    )
                } catch (e: Exception) {
                }
            }
        } else {
            attachmentsContainer!!.setVisibility(View.GONE)
        }

        // A link card takes the place of the photo and video strip, even if photos exist.
        if (linkUrl != null) {
            attachmentsContainer!!.setVisibility(View.GONE)
        }

        // Photo button rules: hidden at three photos, hidden with a photo plus a video, and shown
        // with no photos or no link. So zero photos with a link shows it (the next photo becomes
        // the link image), and one photo with a link hides it.
        if (photos.size >= 3) {
            addPhotoButton!!.setVisibility(View.GONE)
        } else if (photos.size >= 1 && videoUrl != null) {
            addPhotoButton!!.setVisibility(View.GONE)
        } else if (photos.size < 1 || linkUrl == null) {
            addPhotoButton!!.setVisibility(View.VISIBLE)
        } else {
            addPhotoButton!!.setVisibility(View.GONE)
        }

        // Video button: hidden from two photos upward, with a link, or once a video is set.
        if (photos.size >= 2) {
            addVideoButton!!.setVisibility(View.GONE)
        } else if (linkUrl != null) {
            addVideoButton!!.setVisibility(View.GONE)
        } else if (videoUrl != null) {
            addVideoButton!!.setVisibility(View.GONE)
        } else {
            addVideoButton!!.setVisibility(View.VISIBLE)
        }

        // Link button: hidden with a video, with more than one photo, or once a link is set. One
        // photo without a link still shows it.
        if (videoUrl != null) {
            addLinkButton!!.setVisibility(View.GONE)
        } else if (photos.size > 1) {
            addLinkButton!!.setVisibility(View.GONE)
        } else if (linkUrl != null) {
            addLinkButton!!.setVisibility(View.GONE)
        } else {
            addLinkButton!!.setVisibility(View.VISIBLE)
        }

        // The tag button shows only while no location is set, and an empty id
        // still counts as set.
        tagLocationButton!!.setVisibility(if (locationId != null) View.GONE else View.VISIBLE)

        // each add button's label shows and hides with it
        for ((button, label) in listOf(tagLocationButton to R.id.tag_location_label, addPhotoButton to R.id.add_photo_label, addVideoButton to R.id.add_video_label, addLinkButton to R.id.add_link_label)) {
            findViewById<View>(label)!!.setVisibility(button!!.getVisibility())
        }
    }

    /**
     * Removing the link also removes every photo. The other link fields stay set but are neither
     * shown nor sent while linkUrl is null.
     */
    private fun clearLinkAndPhotos() {
        linkUrl = null

        photos.clear()

        refresh()
    }

    /**
     * Only the id is cleared; the old name stays but is hidden because the row depends on the id.
     */
    private fun clearLocation() {
        locationId = null
        refresh()
    }

    private fun clearVideo() {
        videoUrl = null
        refresh()
    }

    /**
     * Passes the image URI as a string in EXTRA_STREAM, together with the size settings the editor
     * reads; the result goes to onPhotoPicked.
     */
    private fun openPhotoEditor(uri: Uri) {
        val intent = Intent(this, PhotoEditActivity::class.java)

        intent.putExtra(Intent.EXTRA_STREAM, uri.toString())
        intent.putExtra("max_file_size", 150000)

        intent.putExtra("max_image_size", 1024)
        intent.putExtra("fixed_resolution", 0.0f)

        editPhotoLauncher!!.launch(intent)
    }

    private fun startLinkFetchIfValid() {
        if (linkInput == null || linkInput == "") return

        if (!linkInput!!.contains("http://") && !linkInput!!.contains("https://")) {
            linkInput = "https://" + linkInput
        }

        // Each call creates a new single-thread executor, because the Jsoup fetch does network
        // I/O, which Android does not allow on the main thread.
        Executors.newSingleThreadScheduledExecutor().execute(Runnable {
            fetchLinkMetadata()
        })
    }

    /**
     * Runs on the executor thread. It parses the address, raises the pending count, downloads the
     * page and fills the link fields from meta tags and images. It then shows the preview, hands
     * YouTube links to noembed, or on failure retries once over http.
     */
    private fun fetchLinkMetadata() {
        val url = linkInput
        val uri: URI

        try {
            uri = URL(url).toURI()
        } catch (e: Exception) {
            TorteTor.showAlert(this, "InvalidURL")

            return
        }

        // Raises the pending count and redraws on the UI thread.
        runOnUiThread { showLinkLoading() }

        linkUrl = null
        linkTitle = null
        linkDescription = null

        linkDomain = uri.getHost()
        linkImageUrl = null

        // Each lookup below calls first()!!, which throws when no element matches; the empty catch
        // then moves on to the next source. The title tries meta name=title, then og:title, then
        // the document title.
        try {
            val document = Jsoup.connect(url).get()

            try {
                if (linkTitle == null) {
                    linkTitle = document.select("meta[name=title]").first()!!.attr("content")
                }
            } catch (e: Exception) {
            }

            try {
                if (linkTitle == null) {
                    linkTitle = document.select("meta[property=og:title]").first()!!.attr("content")
                }
            } catch (e: Exception) {
            }

            try {
                if (linkTitle == null) {
                    linkTitle = document.title()
                }
            } catch (e: Exception) {
            }

            if (linkTitle == null) {
                linkTitle = TorteTor.getLocalizedString(this, "Untitled")
            }

            // Description sources in order: meta name=description, og:description,
            // property=description.
            try {
                if (linkDescription == null) {
                    linkDescription = document.head().select("meta[name='description']").first()!!
                        .attr("content")
                }
            } catch (e: Exception) {
            }

            try {
                if (linkDescription == null) {
                    linkDescription = document.head().select("meta[property='og:description']").first()!!
                        .attr("content")
                }
            } catch (e: Exception) {
            }

            try {
                if (linkDescription == null) {
                    linkDescription = document.head().select("meta[property='description']").first()!!
                        .attr("content")
                }
            } catch (e: Exception) {
            }

            // Image sources in order: og:image, twitter:image, link rel=image_src, then img
            // elements on the page.
            try {
                linkImageUrl =
                    document.head().select("meta[property='og:image']").first()!!.attr("content")
            } catch (e: Exception) {
            }

            try {
                if (linkImageUrl == null) {
                    linkImageUrl = document.head().select("meta[property='twitter:image']").first()!!
                        .attr("content")
                }
            } catch (e: Exception) {
            }

            try {
                if (linkImageUrl == null) {
                    linkImageUrl =
                        document.head().select("link[rel='image_src']").first()!!.attr("href")
                }
            } catch (e: Exception) {
            }

            // Fall back to the first image larger than 300x300 on the page
            if (linkImageUrl == null) {
                val iterator = document.select("img").iterator()

                while (iterator.hasNext()) {
                    val img = iterator.next()

                    // Sizes come from the width and height attributes with "px" removed. A missing
                    // or non-numeric value counts as 0, so images without both sizes are skipped.
                    // For example, width="640px" and height="480" give 640 and 480, which pass;
                    // width="300" fails.
                    var width = 0
                    try {
                        width = Integer.parseInt(img.attr("width").replace("px", ""))
                    } catch (e: Exception) {
                    }

                    var height = 0
                    try {
                        height = Integer.parseInt(img.attr("height").replace("px", ""))
                    } catch (e: Exception) {
                    }

                    if (width <= 300 || height <= 300) {
                        continue
                    }

                    // Lazy-loading attributes data-src and data-img are tried before src.
                    try {
                        linkImageUrl = img.attr("data-src")
                    } catch (e: Exception) {
                    }

                    try {
                        if (linkImageUrl == null) {
                            linkImageUrl = img.attr("data-img")
                        }
                    } catch (e: Exception) {
                    }

                    try {
                        if (linkImageUrl == null) {
                            linkImageUrl = img.attr("src")
                        }
                    } catch (e: Exception) {
                    }

                    if (linkImageUrl != null) {
                        break
                    }
                }
            }

            // Otherwise take the first image of any size
            if (linkImageUrl == null) {
                val iterator = document.select("img").iterator()

                while (iterator.hasNext()) {
                    val img = iterator.next()

                    try {
                        linkImageUrl = img.attr("data-src")
                    } catch (e: Exception) {
                    }

                    try {
                        if (linkImageUrl == null) {
                            linkImageUrl = img.attr("data-img")
                        }
                    } catch (e: Exception) {
                    }

                    try {
                        if (linkImageUrl == null) {
                            linkImageUrl = img.attr("src")
                        }
                    } catch (e: Exception) {
                    }

                    if (linkImageUrl != null) {
                        break
                    }
                }
            }

            // For YouTube, linkUrl stays null until NoembedCallback sets it, so no card shows and
            // the pending count stays raised until that callback drops it. The thumbnail is the
            // maximum-resolution frame, which ThumbnailCallback can swap for the medium one.
            if (YouTubeHelper.isYouTube(url!!)) {
                linkTitle = "YouTubeTitle"
                linkDescription = "YouTubeDescription"

                // The thumbnail address is THUMBNAIL_URL, then the video id, then
                // "/maxresdefault.jpg".
                linkImageUrl = YouTubeHelper.THUMBNAIL_URL + YouTubeHelper.videoId(url) + "/maxresdefault.jpg"

                val noembedUrl = YouTubeHelper.NOEMBED_URL + "?url=" + URLEncoder.encode(url, "utf-8")

                ApiClient(
                    noembedUrl,
                    "GET",
                    null,
                    this,
                    NoembedCallback(
                        this,
                        url
                    )
                ).execute()

                return
            }

            // Setting linkUrl here is what makes refreshViews show the card; showLinkPreview drops
            // the pending count.
            linkUrl = url

            runOnUiThread { showLinkPreview() }

            return
        } catch (e: Exception) {
            // Retry over plain http before giving up
            if (linkInput!!.contains("https://")) {
                linkInput = linkInput!!.replace("https://", "http://")

                runOnUiThread { decrementPending() }

                startLinkFetchIfValid()

                return
            }

            e.printStackTrace()

            TorteTor.showAlert(
                this, "ErrorFetchingWebsite"
            )

            runOnUiThread { finishLoadingAndRefresh() }
        }
    }

    /**
     * Finishes a YouTube preview. On success it sets the link address, uses "YouTube" as the
     * description and takes the title from the response's "title", falling back to "Untitled". On
     * error it clears the link. Both paths drop the pending count raised by the fetch.
     */
    private class NoembedCallback(
        private val activity: ShareExperienceActivity,
        private val url: String
    ) : ApiClient.ResponseCallback {
        override fun onSuccess(
            status: Int,
            json: JSONObject?
        ) {
            activity.decrementPending()
            activity.setLinkUrl(url)
            activity.setLinkDescription("YouTube")
            val title: String = try {
                json!!.getString("title")
            } catch (e: Exception) {
                TorteTor.getLocalizedString(activity, "Untitled")
            }

            activity.setLinkTitle(title)
            activity.refresh()
        }

        override fun onError(
            error: String?,
            status: Int,
            json: JSONObject?
        ) {
            activity.decrementPending()
            activity.setLinkUrl(null)
            activity.refresh()

            TorteTor.showAlert(this.activity, "ThereWasAnError")
        }
    }

    /**
     * Called on the UI thread when a fetch starts.
     */
    private fun showLinkLoading() {
        incrementPending()
        refresh()
    }

    /**
     * Called on the UI thread when a fetched preview is ready.
     */
    private fun showLinkPreview() {
        decrementPending()
        refresh()
    }

    /**
     * State accessors that the nested callback classes use to read and write the activity's link
     * and location fields.
     */
    fun getPost(): PostEntry? {
        return this.post
    }

    fun getLinkImageUrl(): String? {
        return this.linkImageUrl
    }

    fun getLinkImageView(): ImageView? {
        return this.linkImageView
    }

    fun getLinkUrl(): String? {
        return this.linkUrl
    }

    fun getPhotos(): ArrayList<File> {
        return this.photos
    }

    fun setLinkDescription(description: String?) {
        this.linkDescription = description
    }

    fun setLinkImageUrl(imageUrl: String?) {
        this.linkImageUrl = imageUrl
    }

    fun setLinkTitle(title: String?) {
        this.linkTitle = title
    }

    fun setLinkUrl(url: String?) {
        this.linkUrl = url
    }

    fun setLocationId(id: String?) {
        this.locationId = id
    }

    fun setLocationName(name: String?) {
        this.locationName = name
    }

    /**
     * Resolves a non-tortetor place to a page id. The name chosen in the picker is kept. A
     * response without "page_id", or an error, removes the location again.
     */
    private class GooglePageCallback(
        private val activity: ShareExperienceActivity,
        private val pageName: String?
    ) : ApiClient.ResponseCallback {
        override fun onSuccess(
            status: Int,
            json: JSONObject?
        ) {
            // Drops the pending count raised in onLocationPicked before the result is applied.
            activity.decrementPending()

            try {
                // The picker's name replaces the "Loading" placeholder. A response without
                // "page_id" throws, and the location is cleared instead.
                activity.setLocationName(pageName)
                activity.setLocationId(json!!.getString("page_id"))
                activity.refresh()
            } catch (e: Exception) {
                activity.setLocationId(null)
                activity.refresh()
            }
        }

        override fun onError(
            error: String?,
            status: Int,
            json: JSONObject?
        ) {
            activity.decrementPending()
            activity.setLocationId(null)
            activity.refresh()
        }
    }

    /**
     * Once the count reaches zero or below, it is reset to 0 and the spinner is hidden. With a
     * submit and a link fetch pending, the first call leaves 1 and the spinner stays; the second
     * hides it.
     */
    fun decrementPending() {
        pendingRequests--

        if (pendingRequests > 0) return

        pendingRequests = 0

        runOnUiThread { hideProgressBar() }
    }

    /**
     * Reads the launch extras (location, alias, launch photo, post to edit), binds the views and
     * listeners, draws the first state, and then registers the activity result launchers.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val supportActionBar = getSupportActionBar()

        if (supportActionBar != null) {
            supportActionBar.hide()
        }

        setContentView(R.layout.activity_share_experience)
        getWindow().setNavigationBarColor(getColor(R.color.navigation_bar))

        // If "location" is found but no page is found for it, the id stays set while the name is
        // null, and the row shows an empty name.
        try {
            locationId = getIntent().getExtras()!!.getString("location")
            locationName = FeaturePage.fromLocation(locationId)!!.name
        } catch (e: Exception) {
        }

        try {
            postAsAliasId = getIntent().getExtras()!!.getString("aliasId")
            postAsName = getIntent().getExtras()!!.getString("aliasName")
        } catch (e: Exception) {
        }

        // "PostingAs@" is localised and its "@" is replaced with the alias name.
        if (postAsAliasId == null || postAsName == null || postAsName == "") {
            findViewById<View>(R.id.posting_as_label)!!.setVisibility(View.GONE)
        } else {
            findViewById<View>(R.id.posting_as_label)!!.setVisibility(View.VISIBLE)
            findViewById<TextView>(R.id.posting_as_label).setText(
                TorteTor.getLocalizedString(
                    this, "PostingAs@"
                ).replace("@", postAsName!!)
            )
        }

        try {
            // Without this extra, this step throws and launchedWithPhoto stays false.
            photoUri = Uri
                .parse(getIntent().getExtras()!!.getString("photoAbsolutePath"))
            launchedWithPhoto = true
        } catch (e: Exception) {
        }

        backButton = findViewById<ImageButton>(R.id.back_button)
        tagLocationButton = findViewById<ImageButton>(R.id.tag_location_button)

        addPhotoButton = findViewById<ImageButton>(R.id.add_photo_button)
        addVideoButton = findViewById<ImageButton>(R.id.add_video_button)

        addLinkButton = findViewById<ImageButton>(R.id.add_link_button)
        submitButton = findViewById<ImageButton>(R.id.submit_button)

        progressBar = findViewById<ProgressBar>(R.id.progress_bar)
        progressBar!!.setVisibility(View.GONE)

        linkContainer = findViewById<View>(R.id.link_container)
        linkImageView = findViewById<ImageView>(R.id.link_image)

        linkTitleView = findViewById<TextView>(R.id.link_title)
        linkDescriptionView = findViewById<TextView>(R.id.link_description)

        linkDomainView = findViewById<TextView>(R.id.link_domain)
        removeLinkButton = findViewById<ImageButton>(R.id.remove_link_button)

        videoContainer = findViewById<View>(R.id.video_container)
        firstPhotoContainer = findViewById<View>(R.id.photo_container_1)

        secondPhotoContainer = findViewById<View>(R.id.photo_container_2)
        thirdPhotoContainer = findViewById<View>(R.id.photo_container_3)

        firstPhotoView = findViewById<ImageView>(R.id.photo_1)
        secondPhotoView = findViewById<ImageView>(R.id.photo_2)

        thirdPhotoView = findViewById<ImageView>(R.id.photo_3)
        removeVideoButton = findViewById<ImageButton>(R.id.remove_video_button)

        removeFirstPhotoButton = findViewById<ImageButton>(R.id.remove_photo_button_1)
        removeSecondPhotoButton = findViewById<ImageButton>(R.id.remove_photo_button_2)

        removeThirdPhotoButton = findViewById<ImageButton>(R.id.remove_photo_button_3)
        locationContainer = findViewById<View>(R.id.location_container)

        locationNameView = findViewById<TextView>(R.id.location_name)
        removeLocationButton = findViewById<ImageButton>(R.id.remove_location_button)

        messageInput = findViewById<EditText>(R.id.message_input)

        messageInput!!.setHint(
            TorteTor.getLocalizedString(
                this,
                "WriteSomething"
            )
        )

        messageInput!!.requestFocus()

        // The paste hook exists only from API 31 (Android 12) on, where OnReceiveContentListener
        // is available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            messageInput!!.setOnReceiveContentListener(
                listOf("text/*").toTypedArray(),
                OnReceiveContentListener { view: View, contentInfo: ContentInfo ->
                    this.onReceiveContent(view, contentInfo)
                })
        }

        messageInput!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                try {
                    // When a space follows a typed web address, use that word as the link
                    if (editable.toString().last().isWhitespace()
                        && (linkUrl == null || linkUrl == "")
                        && (linkInput == null || linkInput == "")
                    ) {
                        val words = editable.toString().split(" ")

                        val lastWord: String = words[words.size - 2]

                        if (URLUtil.isValidUrl(lastWord)) {
                            linkInput = lastWord
                            startLinkFetchIfValid()
                        }
                    }
                } catch (e: Exception) {
                }
            }

            override fun beforeTextChanged(
                s: CharSequence?, start: Int,
                count: Int, after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?, start: Int,
                before: Int, count: Int
            ) {
            }
        })

        attachmentsContainer = findViewById<View>(R.id.attachments_container)

        // Back closes the screen without setting a result.
        backButton!!.setOnClickListener(View.OnClickListener { view: View? -> finish() })

        removeVideoButton!!.setOnClickListener(View.OnClickListener { view: View? ->
            this.clearVideo()
        })
        removeFirstPhotoButton!!.setOnClickListener(View.OnClickListener { view: View? ->
            removePhotoAt(
                0
            )
        })

        removeSecondPhotoButton!!.setOnClickListener(View.OnClickListener { view: View? ->
            removePhotoAt(
                1
            )
        })
        removeThirdPhotoButton!!.setOnClickListener(View.OnClickListener { view: View? ->
            removePhotoAt(
                2
            )
        })

        removeLinkButton!!.setOnClickListener(View.OnClickListener { view: View? ->
            this.clearLinkAndPhotos()
        })
        removeLocationButton!!.setOnClickListener(View.OnClickListener { view: View? ->
            this.clearLocation()
        })

        addPhotoButton!!.setOnClickListener(View.OnClickListener { view: View? -> launchPhotoPicker() })
        // The video button only shows a message and is drawn dimmed.
        addVideoButton!!.setOnClickListener(View.OnClickListener { view: View? ->
            TorteTor.showAlert(this, "AddVideosMessage")
        })
        addVideoButton!!.setAlpha(0.25f)

        addLinkButton!!.setOnClickListener(
            View.OnClickListener { view: View? -> showLinkDialog() })
        tagLocationButton!!.setOnClickListener(View.OnClickListener { view: View? ->
            this.onTagLocationClick()
        })

        // Edit mode starts when the "post_id" extra loads a saved post. A missing or unknown id
        // throws, and the screen stays in new-post mode.
        try {
            post = PostEntry.load(getIntent().getExtras()!!.getString("post_id"))

            if (post == null) {
                throw RuntimeException()
            }

            findViewById<TextView>(R.id.screen_title)
                .setText(
                    TorteTor.getLocalizedString(
                        this, "UpdatePost"
                    )
                )

            if (post!!.message != null) {
                messageInput!!.setText(post!!.message)
            }

            // Cached photos are read with the keys that handleSubmitResponse writes. If one lookup
            // throws, that index is skipped and the later photos move down one slot.
            if (post!!.photoCount > 0) {
                try {
                    photos.add(
                        TorteTor.getInstance().mediaCache
                            .getFile("/post/" + post!!.postId + "/photo/0")
                    )
                } catch (e: Exception) {
                }

                if (post!!.photoCount > 1) {
                    try {
                        photos.add(
                            TorteTor.getInstance().mediaCache
                                .getFile("/post/" + post!!.postId + "/photo/1")
                        )
                    } catch (e: Exception) {
                    }
                }

                if (post!!.photoCount > 2) {
                    try {
                        photos.add(
                            TorteTor.getInstance().mediaCache
                                .getFile("/post/" + post!!.postId + "/photo/2")
                        )
                    } catch (e: Exception) {
                    }
                }
            }

            if (post!!.linkUrl != null) {
                linkUrl = post!!.linkUrl
                linkTitle = post!!.linkTitle
                linkDomain = post!!.linkDomain
                linkDescription = post!!.linkDescription

                linkImageUrl = post!!.linkImageUrl
            }

            if (post!!.taggedLocation != null) {
                locationId = post!!.taggedLocation!!.id

                locationName =
                    if (post!!.taggedLocation!!.name != null) {
                        post!!.taggedLocation!!.name
                    } else {
                        ""
                    }
            }

            // An empty stored location id is treated as no location, so the row hides and the tag
            // button shows.
            if (locationId == "") {
                locationId = null
            }
        } catch (e: Exception) {
        }

        refresh()

        submitButton!!.setOnClickListener(View.OnClickListener { view: View? -> submitPost() })

        // A locked account sees an alert and the screen closes. The return also skips the balloon
        // and the launcher registration below.
        if (TorteTor.isLocked()) {
            TorteTor.showAlertCallback(this, "YourAccountIsBanned") { finish() }
            return
        }

        // The hint balloon is built only when no location is set. The HTML spaces pad the text,
        // and it is not dismissed by outside touches, only by tapping the tag button.
        if (tagLocationButton!!.getVisibility() == View.VISIBLE) {
            tagBalloon = Balloon.Builder(this)
                .setArrowSize(10)
                .setArrowOrientation(ArrowOrientation.TOP)
                .setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR)
                .setArrowPosition(0.5f)
                .setWidth(BalloonSizeSpec.WRAP)
                .setHeight(50)
                .setTextSize(14.0f)
                .setCornerRadius(10.0f)
                .setAlpha(1.0f)
                .setText(
                    "&nbsp;&nbsp;&nbsp;" + TorteTor.getLocalizedString(
                        this,
                        "TagALocation"
                    ) + "&nbsp;&nbsp;&nbsp;"
                )
                .setTextColor(
                    ContextCompat.getColor(
                        this, R.color.balloon_text
                    )
                )
                .setTextIsHtml(true)
                .setIconDrawable(null)
                .setBackgroundColor(
                    ContextCompat.getColor(
                        this, R.color.balloon_background
                    )
                )
                .setBalloonAnimation(BalloonAnimation.FADE)
                .setLifecycleOwner(this)
                .setDismissWhenTouchOutside(false)
                .setOnBalloonOutsideTouchListener { view: View, motionEvent: MotionEvent ->
                    this.onBalloonTouch(view, motionEvent)
                }
                .build()
        }

        // Registering here in onCreate keeps these calls before the activity is started, as the
        // Activity Result API requires.
        editPhotoLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult -> onPhotoPicked(result) }
        pickImageLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult -> onImagePicked(result) }
        searchLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult -> onLocationPicked(result) }
    }

    /**
     * The balloon appears 200 ms after resume and re-checks the location before showing. The
     * launch photo is sent to the editor only once, because photoUri is cleared afterwards.
     */
    override fun onResume() {
        super.onResume()

        if (locationId == null || locationId == "") {
            Executors.newSingleThreadScheduledExecutor()
                .schedule(Runnable { showLocationBalloon() }, 200, TimeUnit.MILLISECONDS)
        }

        try {
            if (photoUri != null) {
                openPhotoEditor(photoUri!!)

                photoUri = null
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Can be called from any thread; the redraw is always posted to the UI thread.
     */
    fun refresh() {
        runOnUiThread { refreshViews() }
    }

    /**
     * Replaces the view that refreshViews shows or hides as the link card.
     */
    fun setLinkView(view: View?) {
        linkContainer = view
    }

    private fun showLocationBalloon() {
        if (locationId == null || locationId == "") {
            // tagBalloon is null when onCreate did not build it, and then nothing is shown.
            runOnUiThread { tagBalloon?.showAlignBottom(tagLocationButton!!) }
        }
    }

    /**
     * Tapping the tag button dismisses the hint and opens location search.
     */
    private fun onTagLocationClick() {
        tagBalloon?.dismiss()

        openSearch()
    }

    private fun onBalloonTouch(view: View, motionEvent: MotionEvent) {
    }

    /**
     * Opens the gallery for images on external storage; the result reaches onImagePicked.
     */
    private fun launchPhotoPicker() {
        val intent = Intent(
            Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        )

        pickImageLauncher!!.launch(intent)
    }

    /**
     * Loads the link card's remote image and puts it in the card's image view on the UI thread.
     */
    private class ThumbnailCallback(private val activity: ShareExperienceActivity) :
        TorteTor.BitmapCallback {
        override fun onStart() {
        }

        override fun onError(status: Int) {
            // A failed maximum-resolution YouTube frame is swapped for the medium one, and the
            // refresh fetches it again. If that fails too, the URL becomes null and fetching
            // stops: ".../maxresdefault.jpg" leads to ".../mqdefault.jpg", which leads to null.
            val imageUrl: String = activity.getLinkImageUrl()!!

            // The full-size YouTube thumbnail is missing for some videos; fall back to the medium one
            activity.setLinkImageUrl(
                if (imageUrl.contains("maxresdefault.jpg")) {
                    YouTubeHelper.THUMBNAIL_URL + YouTubeHelper.videoId(activity.getLinkUrl()) + "/mqdefault.jpg"
                } else {
                    null
                }
            )

            this.activity.refresh()
        }

        override fun onBitmap(bitmap: Bitmap) {
            activity.runOnUiThread {
                activity.getLinkImageView()!!.setImageBitmap(bitmap)
            }
        }
    }
}
