/*
 * Forms a three-step chain for building a GL program. readRawText gives a source string or null.
 * compileShader turns one source into a shader handle. linkProgram joins a vertex and a fragment
 * handle into a program. The GLES20 calls act on whatever GL context is current on the calling
 * thread, so compiling and linking need a current context there.
 */
package com.cytaren.poly.util

import android.content.Context
import android.opengl.GLES20

/**
 * Reads shader sources from raw resources and compiles and links them; a failed step gives 0.
 */
object ShaderLoader {

    fun readRawText(context: Context, rawId: Int): String? {
        // Any failure to open or read the resource, such as an unknown id, becomes null, so
        // callers check before compiling.
        return try {
            context.resources.openRawResource(rawId).bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            null
        }
    }

    fun compileShader(type: Int, src: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, src)
        GLES20.glCompileShader(shader)
        val status = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
        // A failed compile deletes the shader before returning 0, so the caller holds no handle to
        // free.
        if (status[0] == 0) {
            GLES20.glDeleteShader(shader)
            return 0
        }
        return shader
    }

    /**
     * Binds each attribute name to the location at the same index before linking.
     */
    fun linkProgram(vs: Int, fs: Int, attribNames: Array<String>, attribLocations: IntArray): Int {
        val program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, vs)
        GLES20.glAttachShader(program, fs)
        for (i in attribNames.indices) {
            GLES20.glBindAttribLocation(program, attribLocations[i], attribNames[i])
        }
        GLES20.glLinkProgram(program)
        val status = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
        if (status[0] == 0) {
            GLES20.glDeleteProgram(program)
            return 0
        }
        return program
    }
}
