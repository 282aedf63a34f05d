/*
 * Lets the user browse local storage for image files, pick one, and get it back as a decoded
 * full-size Bitmap. initialize chooses a starting folder, taking the saved preference path when it
 * is still a readable directory and otherwise the first readable folder from a fixed list. Each
 * navigateToDirectory call waits for the previous one. It then lists readable subfolders and
 * images, publishes the file list, preview entries and breadcrumbs, and saves the path. Thumbnails
 * are decoded only when loadThumbnail is called for an entry. selectImage either opens a folder or
 * decodes the image into loadedBitmap, and one Compose loading flag covers both listing and
 * decoding.
 */
package com.ak.cropimage.ui.viewmodels

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.compose.runtime.mutableStateOf
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ak.cropimage.utils.ImagePickerUtils
import com.ak.cropimage.utils.PreferencesUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FileSelectorViewModel : ViewModel() {

    /**
     * Set only after a directory passes the checks in navigateToDirectory; while it is still null,
     * reinitialize falls back to a full initialize.
     */
    internal val _currentDirectory = MutableStateFlow<File?>(null)
    val currentDirectory: StateFlow<File?> = _currentDirectory.asStateFlow()

    /**
     * Holds directories first, then images, sorted by lowercase name; it is emptied when listing
     * throws.
     */
    internal val _fileList = MutableStateFlow<List<File>>(emptyList())
    val fileList: StateFlow<List<File>> = _fileList.asStateFlow()

    /**
     * Ordered from root to leaf, so /storage/emulated/0 gives [/, /storage, /storage/emulated,
     * /storage/emulated/0].
     */
    private val _breadcrumbPath = MutableStateFlow<List<File>>(emptyList())
    val breadcrumbPath: StateFlow<List<File>> = _breadcrumbPath.asStateFlow()

    private val _selectedImage = MutableStateFlow<File?>(null)
    val selectedImage: StateFlow<File?> = _selectedImage.asStateFlow()

    /**
     * Null before any selection, after clearSelection, and when the full decode throws.
     */
    private val _loadedBitmap = MutableStateFlow<Bitmap?>(null)
    val loadedBitmap: StateFlow<Bitmap?> = _loadedBitmap.asStateFlow()

    // Image preview entry with metadata
    data class ImagePreview(
        val file: File,
        var thumbnail: Bitmap? = null,
        var isLoading: Boolean = false,
        var fileSize: Long = 0L
    )

    /**
     * Entries are replaced through copy rather than having their var fields changed, so the new
     * list compares unequal to the old one and StateFlow emits it; an in-place change would leave
     * an equal list that is never re-emitted.
     */
    internal val _imagePreviewList = MutableStateFlow<List<ImagePreview>>(emptyList())
    val imagePreviewList: StateFlow<List<ImagePreview>> = _imagePreviewList.asStateFlow()
    /**
     * Compose state rather than a flow, so composables reading isLoading recompose when it
     * changes.
     */
    private val isLoadingState = mutableStateOf(false)

    private fun setLoading(value: Boolean) {
        isLoadingState.value = value
    }

    val isLoading: Boolean
        get() = isLoadingState.value

    private var startingDirectory: File? = null
    /**
     * The most recently launched navigation, which the next navigation joins before doing its own
     * work.
     */
    private var navigationJob: Job? = null
    /**
     * Compared against the lowercased extension, so PHOTO.JPG matches and files without an
     * extension never do.
     */
    private val supportedImageExtensions = listOf("jpg", "jpeg", "png", "gif", "bmp", "webp")

    /**
     * Holds the application context rather than the passed-in context; while it is null,
     * navigation skips saving the path.
     */
    internal var appContext: Context? = null

    /**
     * Initialize the file selector with starting directory from preferences
     */
    fun initialize(context: Context) {
        viewModelScope.launch {
            appContext = context.applicationContext

            // Clear any previous selection
            clearSelection()

            // A saved path is used only if it still exists, is a directory and is readable;
            // anything else falls through to the fixed list.
            val savedDirectory = PreferencesUtils.getLastDirectoryPath(context)?.let { File(it) }

            val initialDirectory = when {
                savedDirectory?.exists() == true && savedDirectory.isDirectory && savedDirectory.canRead() -> {
                    savedDirectory
                }
                else -> {
                    getInitialDirectory(context)
                }
            }

            // Recorded before navigation validates it, so a rejected fallback still becomes the
            // reference used by isAtStartingDirectory.
            startingDirectory = initialDirectory
            navigateToDirectory(initialDirectory)
        }
    }

    /**
     * Re-initialize, reloading the current directory if there is one
     */
    fun reinitialize(context: Context) {
        appContext = context.applicationContext
        // Reloading in place keeps the current selection and startingDirectory, which initialize
        // would reset.
        val currentDir = _currentDirectory.value
        if (currentDir != null) {
            // Reload the current directory to refresh the file list
            navigateToDirectory(currentDir)
        } else {
            // If no current directory, do full initialization
            initialize(context)
        }
    }

    private fun getInitialDirectory(context: Context): File {
        val possibleDirs = listOf(
            File("/storage/emulated/0/DCIM/Camera"),
            File("/storage/emulated/0/Pictures"),
            File("/storage/emulated/0/Download"),
            File("/storage/emulated/0")
        )

        // The final fallback is returned even when it is unreadable; navigateToDirectory then
        // rejects it and leaves all state unchanged.
        return possibleDirs.firstOrNull {
            it.exists() && it.isDirectory && it.canRead()
        } ?: File("/storage/emulated/0")
    }

    /**
     * Navigate to a specific directory and save it to preferences
     */
    fun navigateToDirectory(directory: File?) {
        // The previous job is captured before navigationJob is overwritten, so the navigations
        // form a chain in which each waits for the one before it.
        val previousNavigation = navigationJob
        navigationJob = viewModelScope.launch {
            // Waits for the navigation asked for before this one, so a slow listing cannot finish
            // after a later one and overwrite the newer directory's lists and breadcrumbs.
            previousNavigation?.join()
            // A null or unusable directory is dropped silently, and the previous directory, lists
            // and breadcrumbs stay as they were.
            if (directory == null || !directory.exists() || !directory.isDirectory || !directory.canRead()) {
                return@launch
            }

            _currentDirectory.value = directory
            loadFilesInDirectory(directory)
            updateBreadcrumbPath(directory)

            // Save the current directory path to preferences
            val directoryPath = directory.absolutePath
            appContext?.let { context ->
                // Launch save operation on IO dispatcher
                viewModelScope.launch(Dispatchers.IO) {
                    PreferencesUtils.saveLastDirectoryPath(context, directoryPath)
                }
            }
        }
    }

    internal suspend fun loadFilesInDirectory(directory: File) {
        setLoading(true)
        withContext(Dispatchers.IO) {
            try {
                // listFiles returns null when the directory cannot be listed, and that case is
                // treated as an empty folder.
                val files = directory.listFiles()?.toList() ?: emptyList()
                // false sorts before true on !isDirectory, so [b.jpg, Zed/, a.png] becomes [Zed/,
                // a.png, b.jpg].
                val filteredFiles = files
                    .filter { it.canRead() && (it.isDirectory || isImageFile(it)) }
                    .sortedWith(
                        compareBy<File> { !it.isDirectory }
                            .thenBy { it.name.lowercase() }
                    )

                _fileList.value = filteredFiles
                generateImagePreviews(filteredFiles)
            } catch (e: Exception) {
                // On failure both lists are emptied, but the caller still sets the breadcrumbs for
                // the new directory.
                _fileList.value = emptyList()
                _imagePreviewList.value = emptyList()
            } finally {
                setLoading(false)
            }
        }
    }

    // Build preview entries; thumbnails are loaded on demand
    internal suspend fun generateImagePreviews(imageFiles: List<File>) {
        // Filtering keeps the input order, so previews appear in the same sorted order as
        // fileList.
        val imageOnly = imageFiles.filter { !it.isDirectory && isImageFile(it) }

        if (imageOnly.isEmpty()) {
            _imagePreviewList.value = emptyList()
            return
        }

        // Create preview entries without thumbnails initially
        val previewList = imageOnly.map { file ->
            ImagePreview(
                file = file,
                thumbnail = null,
                isLoading = false,
                fileSize = file.length()
            )
        }
        // Every entry starts with no thumbnail, including files whose thumbnails were decoded in
        // an earlier visit.
        _imagePreviewList.value = previewList
    }

    // Load thumbnail for a specific image on demand
    fun loadThumbnail(file: File) {
        viewModelScope.launch {
            val currentList = _imagePreviewList.value.toMutableList()
            // Entries are matched by File equality, which compares paths.
            val index = currentList.indexOfFirst { it.file == file }

            // Returns when the file is not in the current list, for example after navigating away.
            if (index == -1) return@launch

            // Skip if already loading or loaded
            if (currentList[index].isLoading || currentList[index].thumbnail != null) {
                return@launch
            }

            // Set loading state
            currentList[index] = currentList[index].copy(isLoading = true)
            // The loading mark is published before suspending, so a repeated call for the same
            // file sees it and returns early.
            _imagePreviewList.value = currentList.toList()

            try {
                // Load thumbnail on IO dispatcher
                val thumbnail = withContext(Dispatchers.IO) {
                    loadSimpleThumbnail(file)
                }

                // Update with loaded thumbnail
                val updatedList = _imagePreviewList.value.toMutableList()
                val updateIndex = updatedList.indexOfFirst { it.file == file }
                if (updateIndex != -1) {
                    // A null thumbnail is stored with isLoading false, so a later call for this
                    // file will try the decode again.
                    updatedList[updateIndex] = updatedList[updateIndex].copy(
                        thumbnail = thumbnail,
                        isLoading = false
                    )
                    _imagePreviewList.value = updatedList.toList()
                }
            } catch (e: Exception) {
                // Clear loading state on error
                val updatedList = _imagePreviewList.value.toMutableList()
                val updateIndex = updatedList.indexOfFirst { it.file == file }
                if (updateIndex != -1) {
                    updatedList[updateIndex] = updatedList[updateIndex].copy(
                        isLoading = false
                    )
                    _imagePreviewList.value = updatedList.toList()
                }
            }
        }
    }

    // Decode a downsampled thumbnail of at most about 100x100
    internal fun loadSimpleThumbnail(file: File): Bitmap? {
        return try {
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }

            // Get image dimensions first
            BitmapFactory.decodeFile(file.absolutePath, options)

            // Calculate sample size to get close to 100x100
            var sampleSize = 1
            // For 4000x3000 the size halves until both sides fit: at 32 the width is 125, at 64 it
            // is 62x46, so 64 is used; a failed bounds decode leaves -1 sizes and 1.
            while (options.outWidth / sampleSize > 100 || options.outHeight / sampleSize > 100) {
                sampleSize *= 2
            }

            options.apply {
                inJustDecodeBounds = false
                inSampleSize = sampleSize
                // RGB_565 has no alpha channel, so transparent areas of PNG or WebP thumbnails
                // lose their transparency.
                inPreferredConfig = Bitmap.Config.RGB_565 // Save memory
            }

            val bitmap = BitmapFactory.decodeFile(file.absolutePath, options)
            // Rotation is applied to the small downsampled bitmap, not the full image.
            bitmap?.let { handleImageRotation(it, file) }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun handleImageRotation(bitmap: Bitmap, file: File): Bitmap {
        return try {
            val exif = ExifInterface(file.absolutePath)
            val orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )

            val matrix = Matrix()
            // Only the three pure rotations are handled; flipped, transposed and normal
            // orientations return the bitmap unchanged.
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
                else -> return bitmap
            }

            val rotated = Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true
            )

            // The source is recycled only when createBitmap returned a different instance, so the
            // returned bitmap is never recycled.
            if (rotated != bitmap) {
                bitmap.recycle()
            }
            rotated
        } catch (e: Exception) {
            e.printStackTrace()
            // If reading EXIF or rotating fails, the unrotated bitmap is still returned.
            bitmap
        }
    }

    internal fun updateBreadcrumbPath(directory: File?) {
        val path = mutableListOf<File>()
        var current = directory
        // Walks parentFile up to the root, inserting each level at the front so the root ends up
        // first.
        while (current != null) {
            path.add(0, current)
            current = current.parentFile
        }
        _breadcrumbPath.value = path
    }

    fun navigateUp() {
        val current = _currentDirectory.value
        // Does nothing at the root; a parent that cannot be read is rejected by
        // navigateToDirectory.
        current?.parentFile?.let { navigateToDirectory(it) }
    }

    /**
     * Checks only that the path has a parent, not that the parent is readable.
     */
    fun canNavigateUp(): Boolean = _currentDirectory.value?.parentFile != null

    fun isAtStartingDirectory(): Boolean {
        // Reports true while either directory is unset, which includes the time before the first
        // navigation finishes.
        val current = _currentDirectory.value ?: return true
        val starting = startingDirectory ?: return true
        return current.absolutePath == starting.absolutePath
    }

    /**
     * Whether a tap may start loading the tapped image: not while a load is still running.
     */
    fun canLoadSelectedImage(): Boolean = !isLoading

    fun selectImage(file: File) {
        // The directory check comes first, so a folder named holiday.jpg is opened rather than
        // decoded; a non-image file matches neither branch and is ignored.
        if (!file.isDirectory && isImageFile(file)) {
            _selectedImage.value = file
            loadImageBitmap(file)
        } else if (file.isDirectory) {
            navigateToDirectory(file)
        }
    }

    fun clearSelection() {
        _selectedImage.value = null
        _loadedBitmap.value = null
    }

    private fun loadImageBitmap(file: File) {
        viewModelScope.launch {
            setLoading(true)
            try {
                val bitmap = withContext(Dispatchers.IO) {
                    // Whatever the helper returns, including null, is published as the loaded
                    // bitmap.
                    ImagePickerUtils.loadBitmapFromFile(file)
                }
                _loadedBitmap.value = bitmap
            } catch (e: Exception) {
                // An exception clears the bitmap so that a previously loaded image is not left
                // showing.
                _loadedBitmap.value = null
            } finally {
                setLoading(false)
            }
        }
    }

    private fun isImageFile(file: File): Boolean {
        // Kotlin's File.extension is the text after the last dot in the name, or empty when the
        // name has no dot.
        val extension = file.extension.lowercase()
        return extension in supportedImageExtensions
    }

    override fun onCleared() {
        super.onCleared()
        // Clean up all thumbnails to prevent memory leak
        _imagePreviewList.value.forEach { preview ->
            preview.thumbnail?.recycle()
        }
        // Emptying the list after recycling keeps the recycled bitmaps from being handed to any
        // collector that remains.
        _imagePreviewList.value = emptyList()
        _loadedBitmap.value = null
    }
}
