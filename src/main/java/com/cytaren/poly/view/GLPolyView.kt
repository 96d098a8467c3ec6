/*
 * Renders triangles with interleaved position and colour data using OpenGL ES 2.0; the view acts
 * as its own renderer and redraws only on request. Touches go to a RotationTouchListener whose
 * ModelTransform supplies the MVP matrix for each frame. onRotate and setVerticesData end in a
 * render request. Vertex data is built on the caller's thread and handed to the GL thread through
 * queueEvent, and onDrawFrame draws nothing until that has happened.
 */
package com.cytaren.poly.view

import android.content.Context
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.util.AttributeSet
import com.ant.droid.polyart3d.R
import com.cytaren.poly.animation.RotationListener
import com.cytaren.poly.gesture.RotationTouchListener
import com.cytaren.poly.util.ShaderLoader
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class GLPolyView : GLSurfaceView, GLSurfaceView.Renderer, RotationListener {
    private var vertexBuffer: FloatBuffer? = null
    private var program = 0
    /**
     * onDrawFrame overwrites all three with locations queried from program before using them.
     */
    private var mvpMatrixLocation = 1
    private var positionLocation = 2
    private var colorLocation = 3
    /**
     * Number of vertices drawn, set together with vertexBuffer on the GL thread.
     */
    private var vertexCount = 3

    private val touchHandler = RotationTouchListener()
    private val matrixController = RotationTouchListener.ModelTransform(
        this@GLPolyView
    )

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    init {
        // Set up OpenGL ES context
        setEGLContextClientVersion(2)
        setRenderer(this)

        // Frames are drawn only after requestRender, so every change that should show must request
        // one.
        setRenderMode(RENDERMODE_WHEN_DIRTY)

        setOnTouchListener(touchHandler)
        touchHandler.addListener(matrixController)
    }

    fun resetMatrix() {
        matrixController.alignToPlane()
    }

    override fun onRotate(
        matrix: FloatArray, radRotation: Double,
        degRotation: Float
    ) {
        // The frame reads its matrix from matrixController, so this only asks for a redraw.
        requestRender()
    }

    fun startRotation() {
        matrixController.rotate(10f, 0f, 0f, 1f, true)
    }

    override fun onDrawFrame(gl: GL10?) {
        val vBuffer = vertexBuffer ?: return

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        mvpMatrixLocation = GLES20.glGetUniformLocation(program, "u_MVPMatrix")
        positionLocation = GLES20.glGetAttribLocation(program, "a_Position")
        colorLocation = GLES20.glGetAttribLocation(program, "a_Color")

        // Set the vertex attributes
        // Bind position attribute
        (vBuffer as Buffer).position(0)
        // The stride is 6 floats (24 bytes) because each vertex is x, y, z followed by r, g, b.
        GLES20.glVertexAttribPointer(
            positionLocation,
            3,
            GLES20.GL_FLOAT,
            false,
            (3 + 3) * Float.SIZE_BYTES,
            vBuffer
        )
        GLES20.glEnableVertexAttribArray(positionLocation)

        // Bind color attribute
        (vBuffer as Buffer).position(3)
        // Starting the buffer at float 3 (byte 12) makes this pointer read each vertex's r, g, b
        // with the same stride.
        GLES20.glVertexAttribPointer(
            colorLocation,
            3,
            GLES20.GL_FLOAT,
            false,
            (3 + 3) * Float.SIZE_BYTES,
            vBuffer
        )
        GLES20.glEnableVertexAttribArray(colorLocation)

        // Set the matrix uniform
        val mvpMatrix = matrixController.getCombined()
        // Uploaded with transpose false, so the combined matrix must already be in GL's
        // column-major order.
        GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix, 0)

        // Draw the triangles
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount)
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        // Set the viewport size
        GLES20.glViewport(0, 0, width, height)

        val projectionMatrix = matrixController.getProjection()
        val aspectRatio = width.toFloat() / height.toFloat()

        // In GL's column-major 4×4 layout, index 5 is the y scale and index 10 the z scale; a
        // 1080×1920 surface writes 0.5625 into the y scale of the array getProjection returns.
        projectionMatrix[5] = aspectRatio
        projectionMatrix[10] = -1f
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        // Set the background clear color to transparent
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f)
        // With depth testing on, onDrawFrame clears the depth buffer together with the colour each
        // frame, so depth values from the previous frame do not hide new triangles.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST)

        // Load and compile shaders
        // Read shader sources
        val vertexShaderCode = ShaderLoader.readRawText(
            context, R.raw.color_vertex_shader
        )
        // If either source cannot be read, no program is linked and program stays 0.
        if (vertexShaderCode == null) return
        val fragmentShaderCode = ShaderLoader.readRawText(
            context, R.raw.color_fragment_shader
        )
        if (fragmentShaderCode == null) return
        val vertexShader: Int =
            ShaderLoader.compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode)
        val fragmentShader: Int =
            ShaderLoader.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode)

        // Link shaders
        this.program = ShaderLoader.linkProgram(
            vertexShader,
            fragmentShader,
            arrayOf("a_Position", "a_Color"),
            intArrayOf(2, 3)
        )

        // Use program
        GLES20.glUseProgram(program)
    }

    // Each vertex is defined by its position (x, y, z) and color (r, g, b)
    // Create a FloatBuffer to hold the vertex data
    fun setVerticesData(verticesData: FloatArray) {
        // Six floats per vertex, so 36 floats give 6 vertices (two triangles); floats left over
        // past a multiple of 6 are not drawn.
        val count = verticesData.size / 6

        // A direct buffer in native byte order, because GL reads it from native memory.
        val buffer = ByteBuffer.allocateDirect(verticesData.size * Float.SIZE_BYTES)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
        buffer.put(verticesData)
        (buffer as Buffer).position(0)

        // The filled buffer and its count are handed to the GL thread together, so a frame never
        // draws one with the other's size.
        queueEvent { vertexCount = count; vertexBuffer = buffer }
        requestRender()
    }
}
