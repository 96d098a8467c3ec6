/*
 * Writes info-level logs, shortening tags over 23 characters and tab-joining extra arguments onto
 * the message.
 */
package com.cytaren.poly.util

import android.util.Log

object Logger {
    /**
     * Tag的最长长度是有限制的
     * 最长是23个字符，所以，如果长度大于23就要截断处理
     * 处理方法是看看tag中是否包含tag这个在Log中不应该比较有用的词
     * 如果有包含就截断tag这个词
     * 同时将该值返回前面添加原tag的名称
     * 如果没有包含，则按前22位取
     * 注意，这里只能同时截断一个原Tag
     * @return String
     */
    private fun truncateTag(tag: String): String {
        var limitedTag = tag
        if (tag.length > 23) {
            //针对类名来说“Tag”这个词基本上没意义
            if (tag.contains("tag", ignoreCase = true)) {
                // For any tag longer than 23 characters that contains "tag" in any case, this
                // keeps 19 characters plus "Tag", 22 in all. The position of "tag" in the original
                // does not matter.
                limitedTag = tag.substring(0, 19) + "Tag"
            } else {
                //22位的长度也够用了
                limitedTag = tag.substring(0, 22)
            }
        }
        return limitedTag
    }

    private fun formatMessage(message: String, args: Array<out Any?>, truncatedTag: String? = null): String {
        val buffer = if (truncatedTag != null) {
            StringBuffer("$truncatedTag $message: ")
        } else {
            StringBuffer("$message: ")
        }
        for (arg in args) {
            // Each argument is preceded by a tab. A null argument prints as "null".
            buffer.append("\t").append(arg.toString())
        }
        return buffer.toString()
    }

    fun info(tag: String, msg: String, vararg outs: Any) {
        val tagSub = truncateTag(tag)
        // A changed tag means it was cut, so the full tag is put in front of the message to keep
        // it readable.
        if (tagSub == tag) {
            Log.i(tag, formatMessage(msg, outs))
        } else {
            Log.i(tagSub, formatMessage(msg, outs, tag))
        }
    }

}
