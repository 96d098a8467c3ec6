/*
 * Decodes the file at path through the attached loader at fixed priority 5, never caches, and
 * posts the bitmap with its view and path back through that loader.
 */
package app.image.file

import android.widget.ImageView
import app.image.loader.task.base.core.ImageTask
import com.cytaren.poly.imageloader.ImageHandlerData

class FileImageTask(private val path: String, imgView: ImageView) : ImageTask(imgView) {
    override fun getPriority(): Int {
        return 5
    }

    override fun getPath(): String {
        return path
    }

    override fun isCacheable(): Boolean {
        return false
    }

    override fun run() {
        val bitmap = imageLoader?.decodeFile(path)
        // Nothing is posted if no loader is attached or decoding gives null.
        if (bitmap == null) return
        imageLoader?.postResult(ImageHandlerData(imageView, path, bitmap))
    }
}
