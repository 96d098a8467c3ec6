/*
 * Shows picture number 1 from PolyPicRepository in a GLPolyView. PolyData parses the picture's
 * data, builds triangles, and those triangles become the view's vertices. Then three buttons get
 * listeners that hold this activity. If the repository returns null, the view gets no vertices and
 * the buttons stay without listeners.
 */
package com.cytaren.poly.activity

import android.os.Bundle
import android.os.Handler
import android.view.View
import com.ant.droid.polyart3d.R
import com.cytaren.poly.geometry.PolyData
import com.cytaren.poly.repository.PolyPicRepository
import com.cytaren.poly.view.GLPolyView

class GLPolyActivity : BaseActivity() {

  private lateinit var polyView: GLPolyView
  private lateinit var handler : Handler

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_gl_poly)
    polyView = findViewById(R.id.poly_view)
    handler = Handler()
    val pic = PolyPicRepository().findByNum(1)
    if(pic != null) {
      val data = PolyData(pic.data)
      polyView.setVerticesData(data.buildTriangles())
      findViewById<View>(R.id.change_mode).setOnClickListener(StartPolyClickListener(this))
      findViewById<View>(R.id.rotate).setOnClickListener(GLPolyPrimaryClickListener(this))
      findViewById<View>(R.id.restore).setOnClickListener(GLPolySecondaryClickListener(this))
    }
  }

  companion object {
    @JvmStatic fun getPolyView(activity: GLPolyActivity) = activity.polyView
  }
}
