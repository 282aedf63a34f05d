package com.ak.cropimage.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/**
 * Utilitário para seleção de imagens no Android.
 * Usa Android Photo Picker quando disponível, fallback para API mais antiga.
 */
object ImagePickerUtils {

    /**
     * Composable para seleção de imagem.
     * Retorna a função para lançar o picker e callback com o Bitmap da imagem selecionada.
     */
    @Composable
    fun rememberImagePicker(
        onImagePicked: (Bitmap?) -> Unit,
    ): () -> Unit {
        val context = LocalContext.current

        // Launcher para Android Photo Picker (API 33+)
        val photoPickerLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.PickVisualMedia(),
            onResult = { uri ->
                uri?.let { imageUri ->
                    val bitmap = loadBitmapFromUri(context, imageUri)
                    // Decoding runs synchronously inside the result callback. The caller gets null
                    // both when the pick is cancelled and when decoding fails.
                    onImagePicked(bitmap)
                } ?: onImagePicked(null)
            },
        )

        // Launcher para API mais antiga
        val legacyPickerLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.GetContent(),
            onResult = { uri ->
                uri?.let { imageUri ->
                    val bitmap = loadBitmapFromUri(context, imageUri)
                    onImagePicked(bitmap)
                } ?: onImagePicked(null)
            },
        )

        // Keyed on both launchers, so recompositions return the same lambda while the launchers
        // are unchanged.
        return remember(photoPickerLauncher, legacyPickerLauncher) {
            {
                // API 33 and above uses the system Photo Picker limited to images. Older versions
                // fall back to GetContent with an image MIME filter.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // API 33+ - usar Photo Picker
                    photoPickerLauncher.launch(
                        PickVisualMediaRequest(
                            ActivityResultContracts.PickVisualMedia.ImageOnly,
                        ),
                    )
                } else {
                    // API mais antiga - usar GetContent
                    legacyPickerLauncher.launch("image/*")
                }
            }
        }
    }

    /**
     * Carrega Bitmap de forma otimizada para thumbnails.
     * Usa inSampleSize para reduzir memória significativamente.
     * @param file Arquivo da imagem
     * @param reqWidth Largura máxima desejada (ex: 200 para thumbnail 200px)
     * @param reqHeight Altura máxima desejada (ex: 200 para thumbnail 200px)
     * @param forceSampleSize Não utilizado (default: 4)
     * @return Bitmap reduzido ou null se houver erro
     */
    @JvmOverloads
    fun loadThumbnailFromFile(
        file: File,
        reqWidth: Int,
        reqHeight: Int,
        forceSampleSize: Int = 4,
    ): Bitmap? {
        var inputStream: InputStream? = null
        var exifStream: InputStream? = null

        try {
            inputStream = FileInputStream(file)
            
            // Decodificar com redução de amostragem
            val bitmap = decodeSampledBitmapFromStream(inputStream, reqWidth, reqHeight)

            // Verificar e rotacionar se necessário
            exifStream = FileInputStream(file)
            // A second stream is opened because the first one was fully consumed by readBytes.
            // Orientation is read from the file, then applied to the already sampled bitmap.
            val exifInterface = ExifInterface(exifStream)
            return bitmap?.let { rotateBitmapIfNeeded(it, exifInterface) }
        } catch (e: Exception) {
            // Any failure, including a missing file or bad EXIF data, becomes null for the caller.
            e.printStackTrace()
            return null
        } finally {
            // Each stream is closed in its own try, so a failure closing one does not stop the
            // other from closing.
            inputStream?.let {
                try {
                    it.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            exifStream?.let {
                try {
                    it.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Carrega Bitmap de um File de forma otimizada para imagens de edição.
     * Usa tamanhos maiores que os thumbnails.
     */
    fun loadBitmapFromFile(file: File): Bitmap? {
        var inputStream: InputStream? = null
        var exifStream: InputStream? = null

        try {
            inputStream = FileInputStream(file)
            
            // Tamanho maior para edição (2048px)
            val bitmap = decodeSampledBitmapFromStream(
                inputStream,
                reqWidth = 2048,
                reqHeight = 2048,
            )

            // Verificar e rotacionar se necessário
            exifStream = FileInputStream(file)
            val exifInterface = ExifInterface(exifStream)
            return bitmap?.let { rotateBitmapIfNeeded(it, exifInterface) }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        } finally {
            inputStream?.let {
                try {
                    it.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            exifStream?.let {
                try {
                    it.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Carrega Bitmap de um Uri de forma otimizada para imagens de edição.
     */
    private fun loadBitmapFromUri(context: Context, uri: Uri): Bitmap? {
        var inputStream: InputStream? = null
        var exifStream: InputStream? = null

        return try {
            // Decodificar a imagem com redução de amostragem
            inputStream = context.contentResolver.openInputStream(uri)
            // A null stream from the resolver leads to a null result rather than an exception.
            val bitmap = inputStream?.let { stream ->
                // Usar tamanho maior para edição
                decodeSampledBitmapFromStream(
                    stream,
                    reqWidth = 2048,
                    reqHeight = 2048,
                )
            }

            // Verificar EXIF para orientação
            exifStream = context.contentResolver.openInputStream(uri)
            val exifInterface = exifStream?.let { ExifInterface(it) }

            // Rotacionar se necessário
            bitmap?.let {
                // Without an EXIF stream, the decoded bitmap is returned unrotated.
                exifInterface?.let { exif -> rotateBitmapIfNeeded(it, exif) } ?: it
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } finally {
            inputStream?.let {
                try {
                    it.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            exifStream?.let {
                try {
                    it.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Rotaciona o Bitmap conforme a orientação EXIF da câmera.
     * Retorna o original se houver falha de memória.
     */
    private fun rotateBitmapIfNeeded(
        bitmap: Bitmap,
        exifInterface: ExifInterface,
    ): Bitmap {
        // A missing tag counts as ORIENTATION_NORMAL. Only the five orientations listed below
        // change the image; every other value returns the input unchanged.
        val orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> {
                matrix.postRotate(90f)
            }
            ExifInterface.ORIENTATION_ROTATE_180 -> {
                matrix.postRotate(180f)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> {
                matrix.postRotate(270f)
            }
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> {
                matrix.preScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                matrix.preScale(1f, -1f)
            }
            else -> return bitmap // Sem rotação
        }

        return try {
            val rotatedBitmap: Bitmap = Bitmap.createBitmap(
                bitmap,
                0,
                0,
                bitmap.width,
                bitmap.height,
                matrix,
                true
            )
            // Recycle original if rotation was applied
            if (rotatedBitmap != bitmap) {
                bitmap.recycle()
            }
            rotatedBitmap
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
            // Retornar original se não conseguir rotacionar por falta de memória
            bitmap
        }
    }

    /**
     * Decodifica Bitmap com sample size para reduzir uso de memória.
     * Lê bytes primeiro para garantir que o stream funciona corretamente.
     * Usa RGB_565 para thumbnails pequenos para economizar ~50% de memória.
     */
    private fun decodeSampledBitmapFromStream(
        inputStream: InputStream,
        reqWidth: Int,
        reqHeight: Int,
    ): Bitmap {
        // Ler todo o conteúdo em um byte array para garantir que funciona
        val inputBytes = inputStream.readBytes()

        // Primeira decodificação: apenas dimensões
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }

        // This bounds-only pass returns no pixels and only fills outWidth and outHeight. For
        // undecodable bytes those stay non-positive, so the sample size stays 1.
        BitmapFactory.decodeByteArray(inputBytes, 0, inputBytes.size, options)

        // Segunda decodificação: com sample size
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
        // This must be reset, or the second decode would return no pixels either.
        options.inJustDecodeBounds = false
        
        // Use RGB_565 for small thumbnails to save 50% memory
        // Check if the requested size suggests this is a thumbnail (<= 200px)
        if (reqWidth <= 200 && reqHeight <= 200) {
            // RGB_565 has no alpha channel and is used only when both requested sides are 200 or
            // less.
            options.inPreferredConfig = Bitmap.Config.RGB_565
        }

        return BitmapFactory.decodeByteArray(inputBytes, 0, inputBytes.size, options)
    }

    /**
     * Calcula o sample size baseado nas dimensões desejadas.
     */
    private fun calculateInSampleSize(
        options: BitmapFactory.Options,
        reqWidth: Int,
        reqHeight: Int,
    ): Int {
        val height: Int = options.outHeight
        val width: Int = options.outWidth
        var inSampleSize = 1

        // The request is a lower bound, not a hard cap. With 2048×2048, a 4000×3000 image keeps a
        // sample size of 1 and decodes at full size.
        if (height > reqHeight || width > reqWidth) {
            val halfHeight: Int = height / 2
            val halfWidth: Int = width / 2

            // Doubles the sample size while both halved sides still reach the request, so the
            // result stays at least reqWidth×reqHeight. For example, 4000×3000 with 200×200 gives
            // 8 and decodes to 500×375.
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }
}
