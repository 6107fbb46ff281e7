/*
 * Lets a signed-in user pick up to four images or one video from the gallery or the camera,
 * preview them and publish one post per day. Picked images go through a queue that opens a square
 * crop screen for each one and appends each cropped result to selectedMediaUris, then shows them
 * in a pager with dots. A video goes straight to a looping preview, plus a 5-second trim slider
 * when it runs longer than 5 seconds. Sharing first checks Firestore for a post with the same uid
 * and date, then trims the video if needed and uploads each URI as a multipart OkHttp request.
 * Once every request has reported back, it saves the post document and the user's streak. The
 * upload button is disabled across these async steps and re-enabled on the failure paths.
 */
package com.zalroren.snapgym

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.canhub.cropper.CropImageContract
import com.canhub.cropper.CropImageContractOptions
import com.canhub.cropper.CropImageOptions
import com.canhub.cropper.CropImageView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.io.readBytes

/**
 * The activity is in image mode or video mode, chosen by isVideoPost. That flag and
 * selectedMediaUris are shared by the picker results, the preview code and the upload chain. Each
 * new pick replaces whatever was selected before.
 */
class UploadActivity : BaseActivity() {

    /**
     * Holds the URI handed to the camera app as EXTRA_OUTPUT. The photo is written there instead
     * of being returned in the result intent, so the CAMERA_REQUEST branch reads this field back.
     */
    private var cameraImageUri: Uri? = null

    private lateinit var mediaPreviewPager: ViewPager2
    private lateinit var postVideoView: VideoView
    private lateinit var playPauseIcon: ImageView
    private lateinit var mediaContainer: FrameLayout
    private lateinit var sliderDots: LinearLayout
    private lateinit var emptyStateLayout: LinearLayout
    
    private lateinit var selectImagesBtn: View
    private lateinit var selectVideoBtn: View
    private lateinit var cameraBtn: View
    
    private lateinit var cancelBtn: ImageView
    private lateinit var uploadBtn: TextView
    private lateinit var captionEt: EditText
    private lateinit var currentUserProfilePic: ImageView
    private lateinit var privacySpinner: Spinner
    
    // Video trimmer views
    private lateinit var videoTrimmerLayout: LinearLayout
    private lateinit var trimmerInfoTv: TextView
    private lateinit var videoTrimmerSeekBar: SeekBar

    /**
     * In image mode this holds the cropped image URIs, at most four. In video mode it holds
     * exactly one video URI at index 0, which trimming may later replace with a file URI.
     */
    private val selectedMediaUris = ArrayList<Uri>()
    /**
     * Set to true when a video is picked and to false whenever images are shown. Later it decides
     * whether trimming runs, whether the upload file name ends in .mp4, and the post's "video"
     * field.
     */
    private var isVideoPost = false
    /**
     * Images still waiting to be cropped. They are taken from the head one at a time, because each
     * crop screen must return before the next one opens.
     */
    private val pendingCropUris = LinkedList<Uri>()

    // Start of the 5-second trim window in milliseconds
    private var videoTrimStartMs = 0L

    /**
     * These request codes are matched in onActivityResult. CAMERA_PERMISSION_CODE is matched only
     * in onRequestPermissionsResult.
     */
    private val PICK_IMAGES_REQUEST = 1
    private val PICK_VIDEO_REQUEST = 2
    private val CAMERA_REQUEST = 3
    private val CAMERA_VIDEO_REQUEST = 4
    private val CAMERA_PERMISSION_CODE = 100

    private val firestore = FirebaseFirestore.getInstance()

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, which
     * the AndroidX result API requires. A failed or cancelled crop adds nothing, but both branches
     * still call processNextCrop so the queue keeps draining.
     */
    private val cropImageLauncher = registerForActivityResult(CropImageContract()) { result ->
        if (result.isSuccessful) {
            val resultUri = result.uriContent
            if (resultUri != null) {
                selectedMediaUris.add(resultUri)
            }
            processNextCrop()
        } else {
            processNextCrop()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload)
        supportActionBar?.hide()

        mediaPreviewPager = findViewById(R.id.mediaPreviewPager)
        postVideoView = findViewById(R.id.postVideoView)
        playPauseIcon = findViewById(R.id.playPauseIcon)
        mediaContainer = findViewById(R.id.mediaContainer)
        sliderDots = findViewById(R.id.sliderDots)
        emptyStateLayout = findViewById(R.id.emptyStateLayout)
        
        selectImagesBtn = findViewById(R.id.selectImagesBtn)
        selectVideoBtn = findViewById(R.id.selectVideoBtn)
        cameraBtn = findViewById(R.id.cameraBtn)
        
        cancelBtn = findViewById(R.id.cancelBtn)
        uploadBtn = findViewById(R.id.uploadBtn)
        captionEt = findViewById(R.id.captionEt)
        currentUserProfilePic = findViewById(R.id.currentUserProfilePic)
        privacySpinner = findViewById(R.id.privacySpinner)

        // LINKING THE UI ELEMENTS
        videoTrimmerLayout = findViewById(R.id.videoTrimmerLayout)
        trimmerInfoTv = findViewById(R.id.trimmerInfoTv)
        videoTrimmerSeekBar = findViewById(R.id.videoTrimmerSeekBar)

        setupPrivacySpinner()
        loadCurrentUserProfile()

        cancelBtn.setOnClickListener { onBackPressed() }

        // ACTION BUTTONS
        selectImagesBtn.setOnClickListener { openGalleryForImages() }
        selectVideoBtn.setOnClickListener { openGalleryForVideo() }
        // Without the camera permission the dialog is deferred: onRequestPermissionsResult opens
        // it once the permission is granted.
        cameraBtn.setOnClickListener {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                showCameraOptionsDialog()
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_CODE)
            }
        }

        // Sharing runs checkTodayPost, then uploadMediaToCloudinary, then an optional trim, then
        // performActualUpload, then checkUploadCompletion, then savePostToFirestore. Each step
        // starts the next one from its async callback.
        uploadBtn.setOnClickListener { checkTodayPost() }

        // Keeps the highlighted dot in step with the visible image when the user swipes the pager.
        mediaPreviewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                updateSliderDots(position)
            }
        })
    }

    private fun setupPrivacySpinner() {
        // The order of these labels matters, because savePostToFirestore maps positions to stored
        // values: 0 becomes public, 1 becomes followers and 2 becomes only_me.
        val options = arrayOf("Public", "Followers Only", "Only Me")
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, options)
        privacySpinner.adapter = adapter
    }

    /**
     * Returns silently when no one is signed in. If the user document has no profileImage, or it
     * is empty, the default avatar drawable is loaded instead of a URL.
     */
    private fun loadCurrentUserProfile() {
        val user = FirebaseAuth.getInstance().currentUser ?: return
        val uid = user.uid ?: return

        firestore.collection("users").document(uid).get()
            .addOnSuccessListener { document ->
                val profileUrl = document.getString("profileImage") ?: ""
                Glide.with(this)
                    .load(if (profileUrl.isNotEmpty()) profileUrl else R.drawable.ic_default_profile_avatar)
                    .circleCrop()
                    .into(currentUserProfilePic)
            }
    }

    private fun showCameraOptionsDialog() {
        val options = arrayOf("Take Photo", "Record 5s Video")

        AlertDialog.Builder(this)
            .setTitle("SnapGym Camera")
            .setItems(options) { _, which ->
                if (which == 0) {
                    openCameraForPhoto()
                } else {
                    openCameraForVideo()
                }
            }
            .show()
    }

    /**
     * EXTRA_ALLOW_MULTIPLE lets the picker return several images in clipData. The picker does not
     * enforce the limit of four; onActivityResult keeps only the first four.
     */
    private fun openGalleryForImages() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        startActivityForResult(Intent.createChooser(intent, "Select up to 4 images"), PICK_IMAGES_REQUEST)
    }

    /**
     * Only one video is requested, and it arrives in data.data.
     */
    private fun openGalleryForVideo() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "video/*"
        startActivityForResult(intent, PICK_VIDEO_REQUEST)
    }

    /**
     * The photo path goes through the crop queue just like gallery images, so camera photos also
     * end up square.
     */
    private fun openCameraForPhoto() {
        try {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (intent.resolveActivity(packageManager) != null) {
                // The millisecond timestamp gives every capture a new file in cacheDir, so an
                // earlier photo is never overwritten.
                val photoFile = File(cacheDir, "camera_photo_${System.currentTimeMillis()}.jpg")
                // The authority string must match a FileProvider declared for this package, or
                // getUriForFile throws. That exception is then caught below and shown as a toast.
                cameraImageUri = FileProvider.getUriForFile(this, "$packageName.provider", photoFile)
                intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri)
                startActivityForResult(intent, CAMERA_REQUEST)
            } else {
                Toast.makeText(this, "No Camera App Found", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(this, "Camera Error: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The recorded clip comes back through data.data and is handled by the same branch as a
     * gallery video.
     */
    private fun openCameraForVideo() {
        try {
            val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            if (intent.resolveActivity(packageManager) != null) {
                intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 5) // Limits the recording to 5 seconds
                startActivityForResult(intent, CAMERA_VIDEO_REQUEST)
            }
        } catch (e: Exception) {
            Toast.makeText(this, "Camera Error: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Each call crops at most one image. The launcher callback calls this again, so a chain of
     * crops runs until the queue is empty, and only then is the pager rebuilt. For example, three
     * queued images give three crop screens followed by one updatePreviewSlider call.
     */
    private fun processNextCrop() {
        if (pendingCropUris.isNotEmpty()) {
            // poll removes the head of the queue, so each URI is cropped only once.
            val nextUri = pendingCropUris.poll()
            nextUri?.let { startCrop(it) }
        } else {
            updatePreviewSlider()
        }
    }

    private fun startCrop(uri: Uri) {
        val options = CropImageOptions().apply {
            // A fixed 1:1 aspect ratio makes every cropped image square, and the output is
            // compressed at quality 80.
            aspectRatioX = 1
            aspectRatioY = 1
            fixAspectRatio = true
            outputCompressQuality = 80
            guidelines = CropImageView.Guidelines.ON
            activityBackgroundColor = Color.BLACK
            activityMenuIconColor = Color.parseColor("#5C00F2")
        }
        val contractOptions = CropImageContractOptions(uri, options)
        cropImageLauncher.launch(contractOptions)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or capture returns here, which leaves the current selection and preview
        // untouched.
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            PICK_IMAGES_REQUEST -> {
                // A new image pick discards the previous selection, any queued crops and any video
                // preview, and switches back to image mode.
                selectedMediaUris.clear()
                pendingCropUris.clear()
                isVideoPost = false
                postVideoView.visibility = View.GONE
                playPauseIcon.visibility = View.GONE

                val clipData = data?.clipData
                if (clipData != null) {
                    val count = clipData.itemCount
                    // For example, if six images are picked, the first four are queued and the
                    // toast reports the cut.
                    val maxAllowed = if (count > 4) 4 else count
                    for (i in 0 until maxAllowed) {
                        pendingCropUris.add(clipData.getItemAt(i).uri)
                    }
                    if (count > 4) {
                        Toast.makeText(this, "First 4 images selected for crop.", Toast.LENGTH_SHORT).show()
                    }
                    processNextCrop()
                } else {
                    // With a single pick some pickers fill data.data instead of clipData, so both
                    // forms lead into the same crop queue.
                    val singleUri = data?.data
                    if (singleUri != null) {
                        pendingCropUris.add(singleUri)
                        processNextCrop()
                    }
                }
            }
            PICK_VIDEO_REQUEST, CAMERA_VIDEO_REQUEST -> {
                // Without a URI the branch returns before clearing anything, so the old selection
                // survives.
                val videoUri = data?.data ?: return
                selectedMediaUris.clear()
                
                // Direct selection of the raw asset URI without any duration intercept
                selectedMediaUris.add(videoUri)
                
                isVideoPost = true
                mediaPreviewPager.visibility = View.GONE
                // The image pager and its dots are hidden or cleared because video mode uses the
                // VideoView instead.
                sliderDots.removeAllViews()
                setupVideoPreview(videoUri)
            }
            CAMERA_REQUEST -> {
                selectedMediaUris.clear()
                pendingCropUris.clear()
                // The photo file URI saved before launching the camera becomes the only entry in
                // the crop queue.
                cameraImageUri?.let {
                    pendingCropUris.add(it)
                    processNextCrop()
                }
            }
        }
    }

    /**
     * Returns true when the reported duration is at most 6000 ms. A missing duration counts as 0
     * and so passes, while any error while reading returns false. The retriever is released in
     * every case.
     */
    private fun isVideoLengthValid(uri: Uri): Boolean {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(this, uri)
            val durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            val durationMs = durationStr?.toLong() ?: 0L
            durationMs <= 6000L
        } catch (e: Exception) {
            false
        } finally {
            retriever.release()
        }
    }

    // Shows the video preview and, for clips longer than 5 seconds, the trimmer controls
    private fun setupVideoPreview(uri: Uri) {
        emptyStateLayout.visibility = View.GONE
        postVideoView.visibility = View.VISIBLE

        // If the metadata cannot be read, the duration stays 0. The trimmer then stays hidden and
        // the whole video is used.
        var durationMs = 0L
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(this, uri)
            val durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            durationMs = durationStr?.toLong() ?: 0L
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            retriever.release()
        }

        // The threshold is strict, so a clip of exactly 5000 ms shows no trimmer.
        if (durationMs > 5000L) {
            // Show the custom trimmer controls for the user
            videoTrimmerLayout.visibility = View.VISIBLE
            
            // The maximum trimming range allows sliding from 0ms up to (Total Video Duration - 5000ms)
            val maxOffset = (durationMs - 5000L).toInt()
            // The seek bar works directly in milliseconds. For example, a 12000 ms video gives a
            // max of 7000, so the window can start anywhere from 0 to 7.0 s and end at 5.0 to 12.0
            // s.
            videoTrimmerSeekBar.max = maxOffset
            videoTrimmerSeekBar.progress = 0
            
            // The progress is reset before the listener is attached, so the label has to be set by
            // hand here. It also clears any start value left over from an earlier video.
            videoTrimStartMs = 0L
            trimmerInfoTv.text = "Selected clip: 0.0s to 5.0s"

            videoTrimmerSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // Because the bar's units are milliseconds, progress is both the trim start
                    // and the seek position. For example, progress 2500 gives a window of 2.5 s to
                    // 7.5 s.
                    videoTrimStartMs = progress.toLong()
                    val endMs = videoTrimStartMs + 5000L
                    
                    val startSec = videoTrimStartMs / 1000.0
                    val endSec = endMs / 1000.0
                    
                    trimmerInfoTv.text = String.format("Selected clip: %.1fs to %.1fs", startSec, endSec)
                    
                    // Moves the preview to the selected start position
                    postVideoView.seekTo(progress)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                override fun onStopTrackingTouch(seekBar: SeekBar?) {}
            })
        } else {
            videoTrimmerLayout.visibility = View.GONE
            videoTrimStartMs = 0L
        }

        // The video starts only once it is prepared. Looping keeps it replaying, and the play
        // overlay stays hidden while it plays.
        postVideoView.setVideoURI(uri)

        postVideoView.setOnPreparedListener { mp ->
            mp.isLooping = true
            mp.setVolume(1.0f, 1.0f)
            postVideoView.start()
            playPauseIcon.visibility = View.GONE
        }

        // Tapping anywhere on the media area toggles play and pause, and the overlay icon shows
        // only while paused.
        mediaContainer.setOnClickListener {
            if (postVideoView.isPlaying) {
                postVideoView.pause()
                playPauseIcon.visibility = View.VISIBLE
            } else {
                postVideoView.start()
                playPauseIcon.visibility = View.GONE
            }
        }
    }

    /**
     * Called when the crop queue runs dry. If every crop was cancelled the list is empty, so the
     * empty state is shown instead of the pager.
     */
    private fun updatePreviewSlider() {
        if (selectedMediaUris.isEmpty()) {
            emptyStateLayout.visibility = View.VISIBLE
            mediaPreviewPager.adapter = null
            sliderDots.removeAllViews()
        } else {
            emptyStateLayout.visibility = View.GONE
            mediaPreviewPager.visibility = View.VISIBLE
            // The adapter is given the same list object as selectedMediaUris, not a copy.
            mediaPreviewPager.adapter = MediaPreviewAdapter(selectedMediaUris)
            generateSliderDots(selectedMediaUris.size)
            isVideoPost = false
            postVideoView.visibility = View.GONE
            playPauseIcon.visibility = View.GONE
        }
    }

    private fun generateSliderDots(count: Int) {
        sliderDots.removeAllViews()
        // One image shows no dots. For three images, three dots are added and the first one is
        // highlighted.
        if (count < 2) return
        for (i in 0 until count) {
            val dot = ImageView(this)
            // These sizes are raw pixels, because LayoutParams and setMargins take pixel values.
            val params = LinearLayout.LayoutParams(20, 20)
            params.setMargins(8, 0, 8, 0)
            dot.layoutParams = params
            val shape = GradientDrawable().apply {
                this.shape = GradientDrawable.OVAL
                setColor(Color.parseColor("#E0E0E0"))
            }
            dot.background = shape
            sliderDots.addView(dot)
        }
        updateSliderDots(0)
    }

    /**
     * The casts rely on every child being one of the ImageViews with a GradientDrawable background
     * built by generateSliderDots. The dot at position gets the highlight colour and all others go
     * back to the base colour.
     */
    private fun updateSliderDots(position: Int) {
        for (i in 0 until sliderDots.childCount) {
            val dot = sliderDots.getChildAt(i) as ImageView
            val shape = dot.background as GradientDrawable
            shape.setColor(if (i == position) Color.parseColor("#5C00F2") else Color.parseColor("#E0E0E0"))
        }
    }

    private fun checkTodayPost() {
        val user = FirebaseAuth.getInstance().currentUser ?: return
        val uid = user.uid ?: return
        // The same pattern is written as the post's "date" field in savePostToFirestore, which is
        // why this equality query can find today's post.
        val today = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(Date())

        // The button is off while the query runs, so a second tap cannot start a second upload.
        uploadBtn.isEnabled = false
        firestore.collection("posts")
            .whereEqualTo("uid", uid)
            .whereEqualTo("date", today)
            .get()
            .addOnFailureListener { uploadBtn.isEnabled = true }
            .addOnSuccessListener { result ->
                uploadBtn.isEnabled = true
                // Any matching document blocks the post, so a user gets one post per local
                // calendar day.
                if (!result.isEmpty) {
                    Toast.makeText(this, "You already uploaded today 📸", Toast.LENGTH_LONG).show()
                } else {
                    uploadMediaToCloudinary()
                }
            }
    }

    /**
     * An empty selection is rejected here, after the daily check has already passed.
     */
    private fun uploadMediaToCloudinary() {
        if (selectedMediaUris.isEmpty()) {
            Toast.makeText(this, "Select Photos or Video First", Toast.LENGTH_SHORT).show()
            return
        }

        // Long videos are trimmed to the selected 5-second clip before uploading
        if (isVideoPost && videoTrimmerLayout.visibility == View.VISIBLE) {
            // The button is disabled and relabelled while VideoTrimmerUtil works. Its callback
            // either continues the upload or restores the Share state.
            uploadBtn.isEnabled = false
            uploadBtn.text = "Trimming..."
            uploadBtn.setTextColor(ContextCompat.getColor(this, R.color.text_secondary))

            com.zalroren.snapgym.utils.VideoTrimmerUtil.trimVideo(
                this,
                selectedMediaUris[0],
                videoTrimStartMs,
                videoTrimStartMs + 5000L
            ) { trimmedFile ->
                if (trimmedFile != null) {
                    // Replace the source video with the trimmed file
                    val trimmedUri = Uri.fromFile(trimmedFile)
                    // The file URI can be read back through contentResolver.openInputStream just
                    // like a content URI.
                    selectedMediaUris[0] = trimmedUri
                    // Hiding the trimmer means a retry after a failed upload skips trimming and
                    // sends the already trimmed file.
                    videoTrimmerLayout.visibility = View.GONE
                    
                    performActualUpload()
                } else {
                    uploadBtn.isEnabled = true
                    uploadBtn.text = "Share"
                    uploadBtn.setTextColor(Color.parseColor("#5C00F2"))
                    Toast.makeText(this, "Failed to trim video", Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            performActualUpload()
        }
    }

    /**
     * The button stays disabled until checkUploadCompletion or the Firestore save restores it. On
     * a successful save the activity simply finishes.
     */
    private fun performActualUpload() {
        uploadBtn.isEnabled = false
        uploadBtn.text = "Uploading..."
        uploadBtn.setTextColor(ContextCompat.getColor(this, R.color.text_secondary))

        // URLs are appended in the order responses arrive, not in selection order. So the post's
        // first image is the one whose upload finished first.
        val uploadedUrls = ArrayList<String>()
        // These counters are captured by every callback below; the calls are enqueued on the
        // client's dispatcher, so they count under a lock on uploadedUrls. hasError is set before
        // that lock is taken, so the callback that makes the last count sees every error.
        var completedRequests = 0
        var hasError = false
        // The number of URIs being uploaded, fixed now, as the selection can change meanwhile.
        val total = selectedMediaUris.size

        // A new client is built for each share, with 120-second connect, write and read timeouts.
        val client = OkHttpClient.Builder()
            .connectTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()

        for (uri in selectedMediaUris) {
            // A URI that cannot be opened is counted as a failed upload, so completedRequests
            // still reaches total and checkUploadCompletion still saves the post or re-enables
            // the button.
            val inputStream = try { contentResolver.openInputStream(uri) } catch (e: IOException) { null }
            if (inputStream == null) {
                synchronized(uploadedUrls) {
                    hasError = true
                    completedRequests++
                    checkUploadCompletion(completedRequests, total, uploadedUrls, hasError)
                }
                continue
            }
            // The whole file is read into memory and sent as a single request body.
            val bytes = inputStream.use { it.readBytes() }
            // When the resolver reports no type, the part is labelled image/jpeg.
            val mimeType = contentResolver.getType(uri) ?: "image/jpeg"
            // In video mode the file name always ends in .mp4, even if the reported type is not a
            // video type.
            val extension = if (mimeType.contains("video") || isVideoPost) ".mp4" else ".jpg"

            val formBody = okhttp3.MultipartBody.Builder()
                .setType(okhttp3.MultipartBody.FORM)
                .addFormDataPart("file", "media_file$extension", bytes.toRequestBody(mimeType.toMediaTypeOrNull()))
                .addFormDataPart("upload_preset", "YOUR_UPLOAD_PRESET")
                .build()

            val request = Request.Builder()
                .url("https://api.cloudinary.com/v1_1/YOUR_CLOUD_NAME/auto/upload")
                .post(formBody)
                .build()

            // enqueue delivers these callbacks on OkHttp's threads, which is why the toasts and
            // the final step are posted through runOnUiThread.
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    hasError = true
                    runOnUiThread {
                        Toast.makeText(this@UploadActivity, "Our servers are experiencing high upload volume. Please try again in a few moments.", Toast.LENGTH_LONG).show()
                    }
                    synchronized(uploadedUrls) {
                        completedRequests++
                        checkUploadCompletion(completedRequests, total, uploadedUrls, hasError)
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // The body can be consumed only once, so it is read into a string before the
                    // success check.
                    val responseBody = response.body?.string()
                    if (response.isSuccessful && responseBody != null) {
                        // Only the "secure_url" field of the JSON reply is kept. It becomes an
                        // entry in the post's mediaUrls.
                        val json = JSONObject(responseBody)
                        val secureUrl = json.getString("secure_url")
                        synchronized(uploadedUrls) { uploadedUrls.add(secureUrl) }
                    } else {
                        hasError = true
                        runOnUiThread {
                            Toast.makeText(this@UploadActivity, "Upload servers are currently busy. Please try again later.", Toast.LENGTH_LONG).show()
                        }
                    }
                    synchronized(uploadedUrls) {
                        completedRequests++
                        checkUploadCompletion(completedRequests, total, uploadedUrls, hasError)
                    }
                }
            })
        }
    }

    /**
     * This is called under the lock by every request, but only the call that brings completed up
     * to total acts. That call switches to the UI thread before touching views or saving.
     */
    private fun checkUploadCompletion(completed: Int, total: Int, urls: ArrayList<String>, hasError: Boolean) {
        // Completion means one callback per URI selected when the upload started, so media picked
        // while uploads are running does not change the count.
        if (completed == total) {
            runOnUiThread {
                // The button is restored only when nothing was uploaded. If some uploads failed
                // but others succeeded, the post is saved with just the URLs that came back. For
                // example, three of four images give a post with three URLs.
                if (hasError && urls.isEmpty()) {
                    uploadBtn.isEnabled = true
                    uploadBtn.text = "Share"
                    uploadBtn.setTextColor(Color.parseColor("#5C00F2"))
                } else {
                    savePostToFirestore(urls)
                }
            }
        }
    }

    /**
     * Caption and privacy are read when the save runs, so edits made during the upload are
     * included.
     */
    private fun savePostToFirestore(mediaUrls: ArrayList<String>) {
        val user = FirebaseAuth.getInstance().currentUser ?: return
        val uid = user.uid ?: return
        val caption = captionEt.text.toString().trim()
        val today = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(Date())

        val selectedPrivacy = when (privacySpinner.selectedItemPosition) {
            1 -> "followers"
            2 -> "only_me"
            else -> "public"
        }

        // Only a successful read of the user document continues. Username and email are copied
        // from it into the post, falling back to "Unknown" and an empty string.
        firestore.collection("users").document(uid).get().addOnSuccessListener { userDoc ->
            val username = userDoc.getString("username") ?: "Unknown"
            val email = userDoc.getString("email") ?: ""
            
            val lastUploadDate = userDoc.getString("lastUploadDate") ?: ""
            var currentStreak = userDoc.getLong("currentStreak")?.toInt() ?: 0

            val sdf = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
            val calendar = Calendar.getInstance()
            // Yesterday is computed by moving a calendar back one day and formatting it with the
            // same pattern, so it can be compared as a plain string with lastUploadDate.
            calendar.add(Calendar.DAY_OF_YEAR, -1)
            val yesterday = sdf.format(calendar.time)

            // If the last upload was yesterday, a streak of 3 becomes 4. If it was today, the
            // streak is left unchanged. Any other value, including an empty one, resets the streak
            // to 1.
            if (lastUploadDate == yesterday) {
                currentStreak++
            } else if (lastUploadDate != today) {
                currentStreak = 1
            }

            // imageUrl repeats the first entry of mediaUrls, or is empty when the list is empty.
            // Likes, likedUsers and comments start out empty.
            val postData = hashMapOf(
                "uid" to uid,
                "username" to username,
                "email" to email,
                "caption" to caption,
                "imageUrl" to if (mediaUrls.isNotEmpty()) mediaUrls[0] else "",
                "mediaUrls" to mediaUrls,
                "video" to isVideoPost,
                "privacy" to selectedPrivacy,
                "date" to today,
                "timestamp" to System.currentTimeMillis(),
                "likes" to 0,
                "likedUsers" to ArrayList<String>(),
                "comments" to ArrayList<Map<String, Any>>(),
                "userStreak" to currentStreak
            )

            // This update is not awaited, so the post is added whether or not the streak write
            // succeeds.
            firestore.collection("users").document(uid).update(
                "currentStreak", currentStreak,
                "lastUploadDate", today
            )

            // On success the activity finishes. On failure the Share button is restored so the
            // user can try again.
            firestore.collection("posts").add(postData)
                .addOnSuccessListener {
                    Toast.makeText(this, "Posted Successfully! Streak: $currentStreak 🔥", Toast.LENGTH_SHORT).show()
                    GlobalState.shouldRefreshFeed = true
                    finish()
                }
                .addOnFailureListener {
                    Toast.makeText(this, "Firestore Save Failed", Toast.LENGTH_SHORT).show()
                    uploadBtn.isEnabled = true
                    uploadBtn.text = "Share"
                    uploadBtn.setTextColor(Color.parseColor("#5C00F2"))
                }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The dialog opens only for this request code when the first result is a grant. Every
        // other outcome shows the denial toast.
        if (requestCode == CAMERA_PERMISSION_CODE && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showCameraOptionsDialog()
        } else {
            Toast.makeText(this, "Camera Permission Denied", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onBackPressed() {
        finish()
    }

    /**
     * An inner class, so it can reach the activity. Each page is a full-size, centre-cropped
     * ImageView.
     */
    inner class MediaPreviewAdapter(private val uris: ArrayList<Uri>) : RecyclerView.Adapter<MediaPreviewAdapter.PreviewHolder>() {
        inner class PreviewHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PreviewHolder {
            val iv = ImageView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            return PreviewHolder(iv)
        }

        override fun onBindViewHolder(holder: PreviewHolder, position: Int) {
            // Glide loads each cropped URI straight into the page's ImageView.
            Glide.with(holder.itemView.context).load(uris[position]).into(holder.imageView)
        }

        override fun getItemCount(): Int = uris.size
    }
}
