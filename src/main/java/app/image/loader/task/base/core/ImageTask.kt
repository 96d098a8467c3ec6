/*
 * Base for Runnable image jobs bound to one ImageView; subclasses give priority, path and
 * cacheability, and imageLoader stays null until attachImageLoader sets it.
 */
package app.image.loader.task.base.core

import android.widget.ImageView
import com.cytaren.poly.imageloader.ImageLoader

abstract class ImageTask(val imageView: ImageView) : Runnable {

    protected var imageLoader: ImageLoader? = null
        private set

    fun attachImageLoader(imageLoader: ImageLoader) {
        this.imageLoader = imageLoader
    }

    abstract fun getPriority(): Int

    abstract fun getPath(): String

    abstract fun isCacheable(): Boolean
}
