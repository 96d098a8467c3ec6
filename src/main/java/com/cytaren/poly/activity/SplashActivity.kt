/*
 * Shows the splash screen and fills the database from two asset files. loadGroupDefinitions must
 * run first: it saves each group from group.json and returns a map from group index to saved id.
 * savePolyData then uses that map to link each picture from poly.json to its group. loadPolyGroups
 * runs both steps, then draws each group's chosen picture into a square bitmap, saves it as a PNG
 * under filesDir/images and stores the file path on the group. onCreate hands the work to
 * SplashRunnable on TaskExecutor.
 */
package com.cytaren.poly.activity

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import app.exec.TaskExecutor
import com.ant.droid.polyart3d.R
import com.cytaren.poly.geometry.PolyData
import com.cytaren.poly.geometry.Polygon
import com.cytaren.poly.model.PolyGroup
import com.cytaren.poly.model.PolyPic
import com.cytaren.poly.repository.BaseRepository
import com.cytaren.poly.repository.GroupRepository
import com.cytaren.poly.repository.PolyPicRepository
import com.cytaren.poly.util.FileUtils
import com.cytaren.poly.util.JsonFileLoader
import com.cytaren.poly.util.Logger
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * 初始化应用的欢迎界面，同时导入数据库。
 */
class SplashActivity : BaseActivity()
{
	/**
	 * Created in onCreate with the no-argument constructor, so it is bound to the main thread's
	 * looper.
	 */
	lateinit var handle: Handler
	override fun isAdEnabled(): Boolean
	{
		return false
	}
	
	/**
	 * 初始化界面，并开始加载数据库。
	 */
	override fun onCreate(savedInstanceState: Bundle?)
	{
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_splash)
		handle = Handler()
		TaskExecutor.execute(SplashRunnable(this))
	}
	
	/**
	 * 加载所有的图形到数据库，并为每个分组生成预览图。
	 */
	fun loadPolyGroups()
	{
		val groupMap = loadGroupDefinitions()
		savePolyData(groupMap)
		
		val groupRepo: BaseRepository<PolyGroup> = GroupRepository()
		val groupList = groupRepo.loadAll()
		
		val polyRepo = PolyPicRepository()
		
		val density = resources.displayMetrics.density
		// The preview is 152 dp square in pixels. For example, a density of 3.0 gives 456 × 456.
		val imgWidth = (density * 152).toInt()
		val bitmapConfig = Bitmap.Config.ARGB_8888
		// One bitmap is reused for the preview of every group.
		val bitmap = Bitmap.createBitmap(imgWidth, imgWidth, bitmapConfig)
		val bitmapDir = File(filesDir, "images")
		if (!bitmapDir.exists())
			bitmapDir.mkdirs()
		for (group: PolyGroup in groupList)
		{
			val imgPos = group.imgPos
			val groupId = group.id
			// The group's preview is the picture stored at imgPos within that group.
			val poly = polyRepo.findByGroupAndPos(groupId, imgPos)
			if(poly == null)
			{
				// A group with no picture at imgPos is logged and skipped, and its preview stays
				// unset.
				Logger.info("SplashActivityTAG", "createDB", group.id, imgPos)
				continue
			}
			val polyData = PolyData(poly.data)
			polyData.drawOnBitmap(bitmap, imgWidth)
			val groupNum = group.index
			// For example, group index 2 with imgPos 5 gives "2_5preview.png".
			val fileName = "${groupNum}_${imgPos}preview.png"
			val file = File(bitmapDir, fileName)
			FileUtils.saveBitmap(bitmap, file)
			group.preview = file.absolutePath
			groupRepo.update(group)
		}
	}
	
	/**
	 * 从assets文件夹加载分组信息。
	 *
	 * @return 分组序号对应分组id的映射。
	 */
	private fun loadGroupDefinitions(): Map<Int, Long>
	{
		// The capacity of 8 is only a sizing hint; any number of groups fits.
		val groupMap: MutableMap<Int, Long> = HashMap(8)
		val json: JSONObject =
			JsonFileLoader.loadAssetJson(this, "group.json")
		val groupRepo: BaseRepository<PolyGroup> = GroupRepository()
		
		for (key in json.keys())
		{
			val jsonObj = json.getJSONObject(key)
			val polyGroup = PolyGroup()
			// Each top-level key is the group index, so a key that is not numeric throws
			// NumberFormatException.
			polyGroup.index = key.toInt()
			polyGroup.bgCenterColor = Color.parseColor(jsonObj.getString("bgCenterColor"))
			polyGroup.bgEdgeColor = Color.parseColor(jsonObj.getString("bgEdgeColor"))
			polyGroup.btnColor = Color.parseColor(jsonObj.getString("btnColor"))
			polyGroup.imgPos = jsonObj.getInt("imgPos")
			
			// The id returned by save is what savePolyData stores as each picture's groupId.
			val id = groupRepo.save(polyGroup)
			groupMap[polyGroup.index] = id
		}
		return groupMap
	}
	
	/**
	 * 从assets文件夹加载多边形图形数据
	 * @param groupMap 分组序号到分组id的映射表
	 */
	private fun savePolyData(groupMap: Map<Int, Long>)
	{
		val json: JSONObject =
			JsonFileLoader.loadAssetJson(this, "poly.json")
		
		for (key in json.keys())
		{
			val polyDefinition: JSONObject = json.getJSONObject(key)
			val groupNum: Int = polyDefinition.getInt("group")
			val polygonJsonArray = polyDefinition.getJSONArray("data")
			val polyData = PolyData()
			val length = polygonJsonArray.length()
			for (index in 0 until length)
			{
				val jsonObjectInPolygon: JSONObject = polygonJsonArray.getJSONObject(index)
				// Polygons whose color is "none" are dropped before Color.parseColor, which cannot
				// parse that value.
				if (jsonObjectInPolygon.getString("color") == "none") continue
				val polygonColor = Color.parseColor(jsonObjectInPolygon.getString("color"))
				val vertexArray: JSONArray = jsonObjectInPolygon.getJSONArray("vertices")
				val vertexLength = vertexArray.length()
				val polygonVertices = FloatArray(vertexLength)
				// Copies the flat list of vertex coordinates, narrowing each double to a float.
				for (value in 0 until vertexLength)
				{
					val vertexDef: Double = vertexArray.getDouble(value)
					polygonVertices[value] = vertexDef.toFloat()
				}
				polyData.polygonList.add(Polygon(polygonColor, polygonVertices))
			}
			
			val polyPic = PolyPic()
			polyPic.pos = polyDefinition.getInt("pos")
			polyPic.data = polyData.toBytes()
			// The entry's key becomes the picture number.
			polyPic.num = key.toInt()
			// This is null when the picture's group number is not a key in group.json.
			polyPic.groupId = groupMap[groupNum]
			// Pictures are enabled only when the entry's "enable" flag is true.
			if (polyDefinition.getBoolean("enable"))
			{
				polyPic.enable()
			}
			val polyPicRepo = PolyPicRepository()
			polyPicRepo.save(polyPic)
		}
	}
}
