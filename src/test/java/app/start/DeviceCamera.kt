package app.start

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.nio.file.Files
import java.util.Random

/**
 * The device's camera app and media store, which Robolectric does not have: the camera app answers
 * ACTION_IMAGE_CAPTURE, and the media store keeps each picture it is asked for as a file.
 */
class DeviceCamera : ContentProvider() {
    private val files = mutableListOf<File>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val dir = File(context!!.externalCacheDir, "DCIM/Camera").apply { mkdirs() }
        files.add(File(dir, (values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "IMG_${files.size + 1}") + ".jpg"))
        return ContentUris.withAppendedId(uri, files.size.toLong())
    }

    private fun file(uri: Uri) = files[ContentUris.parseId(uri).toInt() - 1]

    /** The picture of the uri, or the one whose path the selection names. */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val id = uri.lastPathSegment?.toIntOrNull() ?: (files.indexOfFirst { args?.contains(it.absolutePath) == true } + 1)
        val columns = projection ?: arrayOf(MediaStore.MediaColumns.DATA)
        return MatrixCursor(columns).apply {
            if (id > 0) addRow(columns.map {
                when (it) {
                    MediaStore.MediaColumns.DATA -> files[id - 1].absolutePath
                    MediaStore.MediaColumns._ID, "bucket_id" -> id
                    else -> null
                }
            })
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri) = "image/jpeg"
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    companion object {
        /** Installs the camera app and the media store on the device, whose apps keep their files under Android/data. */
        fun install() {
            ShadowEnvironment.setExternalStorageDirectory(Files.createDirectories(Files.createTempDirectory("sdcard").resolve("Android/data")))
            Robolectric.setupContentProvider(DeviceCamera::class.java, MediaStore.AUTHORITY)
            val camera = ActivityInfo().apply {
                packageName = "com.android.camera"
                name = "com.android.camera.Camera"
                applicationInfo = ApplicationInfo().apply { packageName = "com.android.camera" }
            }
            shadowOf(RuntimeEnvironment.getApplication().packageManager)
                .addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), ResolveInfo().apply { activityInfo = camera })
        }

        /** The user takes a photo with the camera app that [screen] opened last, which returns to it. */
        fun takePhoto(screen: Activity) {
            val request = shadowOf(screen).nextStartedActivity ?: error("no camera opened")
            val output = request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            val pixels = IntArray(800 * 600).also { val random = Random(1); it.indices.forEach { i -> it[i] = random.nextInt() } }
            RuntimeEnvironment.getApplication().contentResolver.openOutputStream(output)!!.use {
                Bitmap.createBitmap(pixels, 800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
            }
            shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null)
        }
    }
}
