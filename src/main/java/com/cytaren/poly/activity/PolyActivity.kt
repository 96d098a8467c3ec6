/*
 * Runs the screen where a stored polygon picture is shown, rotated by touch until it lines up,
 * then shared or saved. Two PolyView and GestureRotateHelper pairs are kept; the front pair takes
 * touch, and the back pair is filled with the next picture before the two are swapped by
 * reference. Progress is driven by a Handler whose delayed messages change the UI for each mode.
 * The mode decides which views fade and which clicks do anything, and the animating flag blocks
 * clicks and back presses while a transition runs.
 */
package com.cytaren.poly.activity

import android.animation.ValueAnimator
import android.content.Context
import android.media.AudioAttributes
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import android.widget.Toast
import androidx.transition.Fade
import androidx.transition.TransitionManager
import app.exec.TaskExecutor
import com.ant.droid.polyart3d.R
import com.cytaren.poly.animation.ScaleListener
import com.cytaren.poly.animation.SimpleAnimatorListener
import com.cytaren.poly.billing.PurchaseManager
import com.cytaren.poly.geometry.PolyData
import com.cytaren.poly.gesture.GestureRotateHelper
import com.cytaren.poly.gesture.SoundEffectPlayer
import com.cytaren.poly.model.PolyPic
import com.cytaren.poly.repository.BaseRepository
import com.cytaren.poly.repository.GroupRepository
import com.cytaren.poly.repository.PolyPicRepository
import com.cytaren.poly.model.PolyGroup
import com.cytaren.poly.util.AppSettings
import com.cytaren.poly.util.FileUtils
import com.cytaren.poly.util.Logger
import com.cytaren.poly.util.PermissionHelper
import com.cytaren.poly.util.ShareHelper
import com.cytaren.poly.util.SnackbarHelper
import com.cytaren.poly.view.PolyView
import com.cytaren.poly.view.DemoView as ColorfulProgressBar
import com.google.android.material.snackbar.Snackbar
import java.io.File

/**
 * Also receives scale callbacks from both gesture helpers and click events from every button bound
 * in bindViews.
 */
class PolyActivity : BaseActivity(), View.OnClickListener, ScaleListener {

	lateinit var polyView: PolyView
	/**
	 * Holds the off-screen view that loadNextPic fills; slidePolyView and swapViews exchange it
	 * with polyView, so neither name always refers to the same layout view.
	 */
	private lateinit var polyViewBackup: PolyView
	lateinit var progressBar: ColorfulProgressBar
	lateinit var shareWidget: View
	lateinit var shareTopBar: View
	lateinit var lockWidget: View
	private lateinit var loadAdText: View
	lateinit var backView: View
	lateinit var mode3dView: View
	lateinit var helpView: View
	lateinit var rootView: ViewGroup

	/**
	 * Starts at 4, which equals none of the Mode constants, so fadeInViews adds no views until
	 * loadPic or another method assigns a real mode.
	 */
	var mode: Int = 4
	/**
	 * Starts true, so clicks and back presses are ignored until loading ends, unlock runs or a
	 * handler message clears it.
	 */
	var animating = true
	var dismissed = false
	/**
	 * Set when the help view could not be shown because no ad was available; onAdReady uses it to
	 * send that message again.
	 */
	private var pendingOverlay = false

	private var currentPic: PolyPic? = null

	/**
	 * Each helper is paired with one PolyView, and every swap exchanges both pairs together so the
	 * front view keeps its own helper.
	 */
	var helper = GestureRotateHelper()
	var helperBackup = GestureRotateHelper()

	lateinit var handler: Handler
	private var vibrator: Vibrator? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_poly)

		bindViews()
		observeLayout()

		// Both helpers report to this activity, which is why onScaleChanged ignores calls from the
		// back helper.
		handler = ActivityHandler()
		helper.setTransformView(polyView)
		helper.setCallback(this)
		helperBackup.setTransformView(polyViewBackup)
		helperBackup.setCallback(this)

		if (AppSettings.vibratorOn) {
			// Read once here, so changing the setting later does not affect this activity, and
			// vibrate does nothing while this stays null.
			vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
		}
	}

	private fun bindViews() {
		polyView = findViewById(R.id.poly_view)
		polyViewBackup = findViewById(R.id.poly_view_backup)
		progressBar = findViewById(R.id.progress_bar)
		shareWidget = findViewById(R.id.share_linear)
		shareTopBar = findViewById(R.id.share_top)
		lockWidget = findViewById(R.id.lock_linear)
		loadAdText = findViewById(R.id.video_load)
		backView = findViewById(R.id.back)
		mode3dView = findViewById(R.id.model_3d)
		helpView = findViewById(R.id.help)
		rootView = findViewById(R.id.root)

		findViewById<View>(R.id.help).setOnClickListener(this)
		findViewById<View>(R.id.back).setOnClickListener(this)
		findViewById<View>(R.id.replay).setOnClickListener(this)
		findViewById<View>(R.id.share_next).setOnClickListener(this)
		findViewById<View>(R.id.share_download).setOnClickListener(this)
		findViewById<View>(R.id.share_ins).setOnClickListener(this)
		findViewById<View>(R.id.share_more).setOnClickListener(this)
		findViewById<View>(R.id.lock_video).setOnClickListener(this)
		findViewById<View>(R.id.lock_next).setOnClickListener(this)
		findViewById<View>(R.id.home).setOnClickListener(this)
	}

	private fun observeLayout() {
		polyView.viewTreeObserver.addOnGlobalLayoutListener(PolyLayoutListener(this))
	}

	fun loadPic() {
		// Falls back to id 1 when the extra is missing; if the repository finds nothing, the
		// method returns early and mode and animating keep their starting values.
		val picId = intent.getLongExtra("p_id", 1)
		val repo = PolyPicRepository()
		val pic = repo.getById(picId) ?: return
		val polyData = PolyData(pic.data)
		// Uses the measured size, so this is only meaningful after layout has run.
		polyView.setData(polyData.createFocusPolys(polyView.measuredWidth, polyView.measuredHeight))
		polyView.setOffsetY(findViewById<View>(R.id.guide_view).top.toFloat())
		currentPic = pic

		val completed = pic.isCompleted

		if (completed) {
			helper.reset()
			mode = Mode.Completed
			fadeOutViews(null)
		} else {
			// Locked pictures for non-subscribers enter Free mode, which shows the lock controls
			// instead of allowing rotation.
			mode = if (!pic.isUnlocked() && !PurchaseManager.isSubscribeUser()) {
				helper.randomizeRotation()
				Mode.Free
			} else {
				mode3dView.visibility = View.VISIBLE
				helper.randomizeRotation()
				Mode.Rotate
			}
			helper.animateRandomSpin()
			// After 2000 ms, onLoadingEnd schedules MSG_HIDE_MODE_3D at 3000 ms and
			// MSG_DISABLE_TOUCH at 10000 ms, both counted from that point.
			handler.sendEmptyMessageDelayed(MSG_LOAD_END, 2000)
		}
	}

	private inner class ActivityHandler : Handler() {
		override fun handleMessage(msg: Message?) {
			when (msg?.what) {
				MSG_LOAD_END -> onLoadingEnd()
				// Shows the help view in Rotate mode; a non-subscriber with no ad available gets
				// pendingOverlay set, so onAdReady can send this message again.
				MSG_DISABLE_TOUCH -> {
					// This return leaves handleMessage itself, so a message that arrives after the
					// mode has changed is dropped.
					if (mode != Mode.Rotate) return
					if (!PurchaseManager.isSubscribeUser() && !canShowAd()) {
						pendingOverlay = true
						return
					}
					pendingOverlay = false
					TransitionManager.beginDelayedTransition(rootView, Fade())
					helpView.visibility = View.VISIBLE
					TransitionManager.beginDelayedTransition(rootView)
				}
				MSG_HIDE_MODE_3D -> {
					if (mode != Mode.Rotate) return
					TransitionManager.beginDelayedTransition(rootView, Fade())
					mode3dView.visibility = View.INVISIBLE
					TransitionManager.beginDelayedTransition(rootView)
				}
				// Sent 2000 ms after completion, so the return animation can play before the share
				// controls replace the progress and back views.
				MSG_ANIMATE_CLOSE -> {
					pendingOverlay = false
					TransitionManager.beginDelayedTransition(rootView, Fade())
					helpView.visibility = View.INVISIBLE
					progressBar.visibility = View.INVISIBLE
					backView.visibility = View.INVISIBLE
					shareWidget.visibility = View.VISIBLE
					shareTopBar.visibility = View.VISIBLE
					mode = Mode.Completed
					animating = false
					TransitionManager.beginDelayedTransition(rootView)
				}
				MSG_ANIMATE_OPEN -> {
					animating = false
					polyView.setOnTouchListener(helper)
					sendEmptyMessageDelayed(MSG_DISABLE_TOUCH, 10000)
				}
				MSG_POLY_TOP_GONE -> {
					polyViewBackup.visibility = View.INVISIBLE
					if (mode == Mode.Rotate) {
						polyView.setOnTouchListener(helper)
					}
				}
				MSG_SHOW_AD_TEXT -> {
					loadAdText.visibility = if (canShowAd()) View.GONE else View.VISIBLE
				}
			}
		}
	}

	/**
	 * Posts the runnable so it runs on a later pass of the handler, after the base class has
	 * finished its own handling.
	 */
	override fun onPendingAdCleared() {
		super.onPendingAdCleared()
		handler.post(PolyStateRunnable(this))
	}

	/**
	 * Loads the picture after the current one into the back view, then either slides it in or
	 * fades the current controls out with a listener chosen by mode and the next picture's state.
	 */
	private fun loadNextPic() {
		val oldPic = currentPic ?: return
		val repo = PolyPicRepository()
		val nextPic = repo.findNextByNum(oldPic.num) ?: return
		if (!PurchaseManager.isSubscribeUser()) {
			val grpRepo: BaseRepository<PolyGroup> = GroupRepository()
			val group = grpRepo.getById(nextPic.groupId)
			// A missing group counts as index 0. For example, a group index of 3 with currentGroup
			// 2 blocks a non-subscriber and shows a toast.
			if ((group?.index ?: 0) > AppSettings.currentGroup) {
				Toast.makeText(this, R.string.poly_open_locked_group, Toast.LENGTH_LONG).show()
				return
			}
		}
		val polyData = PolyData(nextPic.data)
		// currentPic is changed here, before the branches below, so it already points at the next
		// picture even on paths that return without sliding.
		currentPic = nextPic

		polyViewBackup.setData(polyData.createFocusPolys(polyView.measuredWidth,
				polyView.measuredHeight))
		polyViewBackup.setOffsetY(findViewById<View>(R.id.guide_view).top.toFloat())

		// In Free mode a locked next picture slides straight in. A completed next picture fades
		// out with ResetStateListener, and an unlocked one fades out with ShowStateListener.
		if (mode == Mode.Free) {
			showInterstitialAd()
			if (nextPic.isCompleted) {
				fadeInViews(ResetStateListener(this))
				return
			}

			if (!nextPic.isUnlocked() && !PurchaseManager.isSubscribeUser()) {
				helperBackup.randomizeRotation()
			} else {
				helperBackup.randomizeRotation()
				fadeInViews(ShowStateListener(this))
				return
			}
		} else if (mode == Mode.Completed) {
			// In Completed mode only a completed next picture slides directly; any other picture
			// shows an interstitial and fades out first.
			if (nextPic.isCompleted) {
				helperBackup.reset()
			} else {
				showInterstitialAd()
				helperBackup.randomizeRotation()
				fadeInViews(ConditionalStateListener(this, nextPic.isUnlocked()))
				return
			}
		} else {
			return
		}

		slidePolyView()
	}

	/**
	 * Swaps the references first, so temp is the outgoing view and polyView is the incoming one.
	 * The animator then runs from 0 to the negative width, for example 0 to -1080 for a width of
	 * 1080, over 400 ms.
	 */
	private fun slidePolyView() {
		animating = true
		val temp = polyView
		polyView = polyViewBackup
		polyViewBackup = temp
		val temp2 = helper
		helper = helperBackup
		helperBackup = temp2
		helper.refresh()
		// The outgoing view loses its touch listener, so gestures during and after the slide reach
		// only the new front helper.
		polyViewBackup.setOnTouchListener(null)
		val width = temp.measuredWidth.toFloat()
		val anim = ValueAnimator.ofFloat(0f, -width)
		anim.addUpdateListener(SlideTranslateListener(temp, polyView, width))
		anim.duration = 400
		anim.interpolator = DecelerateInterpolator(2f)
		anim.addListener(SlideSwapListener(this, temp, polyView, width))
		anim.start()
	}

	override fun onDestroy() {
		super.onDestroy()
		// Removes every delayed message this class schedules, so none of them runs the handler
		// after the activity is destroyed.
		handler.removeMessages(MSG_DISABLE_TOUCH)
		handler.removeMessages(MSG_LOAD_END)
		handler.removeMessages(MSG_ANIMATE_CLOSE)
		handler.removeMessages(MSG_ANIMATE_OPEN)
		handler.removeMessages(MSG_POLY_TOP_GONE)
		handler.removeMessages(MSG_HIDE_MODE_3D)
	}

	override fun onClick(v: View?) {
		// Every click is ignored during transitions. The click sound plays only for clicks that
		// are not cut short by an early return below.
		if (animating) return
		when (v?.id) {
			R.id.back -> onBackPressed()

			R.id.replay -> replay()

			R.id.share_next, R.id.lock_next -> loadNextPic()

			R.id.help -> {
				// Subscribers go straight to the progress bar; other users must watch an ad, and a
				// toast explains when none is loaded.
				if (PurchaseManager.isSubscribeUser()) {
					TransitionManager.beginDelayedTransition(rootView, Fade())
					progressBar.visibility = View.VISIBLE
					helpView.visibility = View.INVISIBLE
					TransitionManager.beginDelayedTransition(rootView)
				} else if (!showAdIfReady()) {
					Toast.makeText(this, R.string.main_ad_not_loaded, Toast.LENGTH_LONG).show()
				}
			}

			R.id.lock_video -> {
				if (!showAdIfReady()) {
					Toast.makeText(this, R.string.main_ad_not_loaded, Toast.LENGTH_LONG).show()
				}
			}

			R.id.share_download, R.id.share_more, R.id.share_ins -> {
				val path = currentPic?.previewPath ?: return
				if (!File(path).exists()) return
				// A download needs storage permission first, while the two share buttons pass
				// their own id to share.
				if (v!!.id == R.id.share_download) {
					saveWithPermission(path)
				} else {
					share(v.id, path)
				}
			}

			R.id.home -> onBackPressed()
		}

		SoundEffectPlayer.playSound(SoundEffectPlayer.getClickSoundId())
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
											grantResults: IntArray) {
		when (PermissionHelper.checkPermissionResult(requestCode, grantResults)) {
			// granted
			1 -> {
				val path = currentPic?.previewPath ?: return
				if (!File(path).exists()) return
				saveImage(path)
			}
			// denied, ask the user to confirm
			2 -> {
				val view = findViewById<View>(R.id.root)
				SnackbarHelper.showWithOkAction(view, R.string.permission_confirm_write)
			}
			// denied permanently, point the user to the settings
			3 -> {
				val view = findViewById<View>(R.id.root)
				SnackbarHelper.showWithSettingsAction(this, view, R.string.permission_never_write)
			}
			// not a request of this helper
			0 -> super.onRequestPermissionsResult(requestCode,
					permissions, grantResults)
		}
	}

	private fun replay() {
		fadeInViews(PlayStateListener(this))
	}

	private fun onLoadingEnd() {
		Logger.info(TAG, "onLoadingEnd", mode == Mode.Rotate)
		TransitionManager.beginDelayedTransition(rootView, Fade())
		if (mode == Mode.Free) {
			backView.visibility = View.VISIBLE
			lockWidget.visibility = View.VISIBLE
			loadAdText.visibility = if (canShowAd()) View.GONE else View.VISIBLE
		} else if (mode == Mode.Rotate) {
			backView.visibility = View.VISIBLE
			polyView.setOnTouchListener(helper)
		}
		handler.sendEmptyMessageDelayed(MSG_HIDE_MODE_3D, 3000)
		handler.sendEmptyMessageDelayed(MSG_DISABLE_TOUCH, 10000)
		animating = false
		TransitionManager.beginDelayedTransition(rootView)
	}

	override fun onBackPressed() {
		if (animating) return
		fadeInViews(FinishActivityListener(this))
	}

	fun share(resId: Int, path: String) {
		// Passes 2 for share_ins and 5 for share_more.
		val type = if (resId == R.id.share_ins) 2 else 5
		ShareHelper.shareByType(type, this, path)
	}

	/**
	 * Saves the unlocked state and switches the screen into Rotate mode with touch enabled,
	 * scheduling the help view for 10000 ms later.
	 */
	fun unlock() {
		val pic = currentPic ?: return
		pic.unlock()
		val repo = PolyPicRepository()
		repo.update(pic)
		TransitionManager.beginDelayedTransition(rootView, Fade())
		lockWidget.visibility = View.INVISIBLE
		animating = false
		polyView.setOnTouchListener(helper)
		mode = Mode.Rotate
		handler.sendEmptyMessageDelayed(MSG_DISABLE_TOUCH, 10000)
		TransitionManager.beginDelayedTransition(rootView)
	}

	/**
	 * Exchanges the front and back pairs without any motion. After EXCHANGE_ANIMATION_DURATION,
	 * MSG_POLY_TOP_GONE hides the old view and reattaches touch if the mode is Rotate.
	 */
	fun swapViews() {
		val temp = polyView
		polyView = polyViewBackup
		polyViewBackup = temp
		val temp2 = helper
		helper = helperBackup
		helperBackup = temp2
		helper.refresh()

		polyView.visibility = View.VISIBLE
		polyViewBackup.visibility = View.INVISIBLE
		polyViewBackup.setOnTouchListener(null)

		handler.sendEmptyMessageDelayed(MSG_POLY_TOP_GONE,
				EXCHANGE_ANIMATION_DURATION)
	}

	/**
	 * Sends a 20 ms pulse through the API available at the running SDK level, tagged as game usage
	 * where attributes are supported.
	 */
	private fun vibrate() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			vibrator?.vibrate(VibrationEffect.createOneShot(20,
					VibrationEffect.DEFAULT_AMPLITUDE), AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_GAME).build())
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			vibrator?.vibrate(20, AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_GAME).build())
		} else {
			@Suppress("DEPRECATION")
			vibrator?.vibrate(20)
		}
	}

	override fun onScaleChanged(helper: GestureRotateHelper, scale: Float) {
		// Callbacks from the back helper return before the progress bar is updated.
		if (helper != this.helper) return
		// The scale must pass 0.9999; for example 0.99995 completes the picture, while 0.9998 only
		// updates the progress bar.
		if (!animating && scale > 0.9999f
				&& mode == Mode.Rotate) {
			val pic = currentPic ?: return
			if (!pic.isCompleted) {
				// The preview is saved on a background task only the first time a picture is
				// completed.
				TaskExecutor.execute(SavePreviewTask(this, pic))
			}
			// Cancels the pending help message so it cannot appear over the completion animation.
			handler.removeMessages(MSG_DISABLE_TOUCH)
			animating = true
			polyView.setOnTouchListener(null)
			this.helper.animateReturn()
			handler.sendEmptyMessageDelayed(MSG_ANIMATE_CLOSE, 2000)
			mode = Mode.Completed
			SoundEffectPlayer.playSound(SoundEffectPlayer.getDoneSoundId())
			vibrate()
		}
		progressBar.setProgress(scale)
	}

	private fun saveWithPermission(path: String) {
		val permission = PermissionHelper.checkStoragePermission(this)
		// Results other than 0 and 2 take no action in this method.
		when (permission) {
			// denied permanently, point the user to the settings
			2 -> {
				val view = findViewById<View>(R.id.root)
				SnackbarHelper.showWithSettingsAction(this, view, R.string.permission_never_write)
			}
			// already granted
			0 -> saveImage(path)
		}
	}

	private fun saveImage(path: String) {
		val imageDir = File(Environment.getExternalStorageDirectory(), "poly")
		if (!imageDir.exists()) imageDir.mkdirs()
		// For a picture with num 12 this produces poly/poly_12.png under external storage; with no
		// current picture the file name uses 0.
		val targetPath = imageDir.absolutePath + File.separator + "poly_" + (currentPic?.num ?: 0) +
				".png"
		FileUtils.copyFileAndScan(this, path, targetPath, true)
		val snackbar = Snackbar.make(findViewById(R.id.root),
				R.string.save_success, Snackbar.LENGTH_LONG)
		snackbar.setAction("Open", ShareImageClickListener(this, targetPath))
		snackbar.setActionTextColor(0xFF3190FF.toInt())
		snackbar.view.setBackgroundColor(0xFFF0F0F0.toInt())
		val textView = snackbar.view.findViewById<TextView>(R.id.snackbar_text)
		textView.maxLines = 3
		textView.setTextColor(0xFF222222.toInt())
		// Replaces the LENGTH_LONG given to make with 2000 ms.
		snackbar.duration = 2000
		snackbar.show()
	}

	/**
	 * Collects the controls of the current mode and runs a 400 ms animator from 0 to 1 over them,
	 * with the caller's listener receiving its events.
	 */
	private fun fadeInViews(listener: SimpleAnimatorListener) {
		animating = true
		val views = HashSet<View>()
		when (mode) {
			Mode.Free -> {
				views.add(backView)
				views.add(lockWidget)
			}
			Mode.Rotate -> {
				// Only one of the help view and the progress bar is added, and the help view takes
				// priority when both are visible.
				if (helpView.visibility == View.VISIBLE) {
					views.add(helpView)
				} else if (progressBar.visibility == View.VISIBLE) {
					views.add(progressBar)
				}
				views.add(backView)
			}
			Mode.Completed -> {
				views.add(shareTopBar)
				views.add(shareWidget)
			}
		}

		val anim = ValueAnimator.ofFloat(0f, 1f)
		anim.addUpdateListener(FadeOutUpdateListener(this, views))
		anim.duration = 400
		anim.addListener(listener)
		anim.start()
	}

	fun updateLayout() = fadeOutViews(null)

	/**
	 * Runs the reverse animator from 1 to 0. ShowViewsListener is added before the optional
	 * listener, so it is registered first.
	 */
	private fun fadeOutViews(listener: SimpleAnimatorListener?) {
		animating = true
		val anim = ValueAnimator.ofFloat(1f, 0f)
		anim.addUpdateListener(FadeUpdateListener(this))
		anim.duration = 400
		anim.addListener(ShowViewsListener(this))
		if (listener != null) anim.addListener(listener)
		anim.start()
	}

	override fun onAdReady() {
		// Retries the help overlay that failed for lack of an ad, or, in Free mode, updates the
		// ad-loading text.
		if (mode == Mode.Rotate && pendingOverlay) {
			handler.sendEmptyMessage(MSG_DISABLE_TOUCH)
		} else if (mode == Mode.Free) {
			handler.sendEmptyMessage(MSG_SHOW_AD_TEXT)
		}
	}

	object Mode {
		const val Free = 5
		const val Rotate = 6
		const val Completed = 7
	}

	companion object {
		private const val TAG = "PolyActivityTAG"
		/**
		 * Delay in milliseconds before swapViews hides the old front view.
		 */
		const val EXCHANGE_ANIMATION_DURATION: Long = 200

		const val MSG_LOAD_END = 1
		private const val MSG_DISABLE_TOUCH = 2
		private const val MSG_ANIMATE_CLOSE = 3
		private const val MSG_ANIMATE_OPEN = 4
		const val MSG_POLY_TOP_GONE = 5
		private const val MSG_SHOW_AD_TEXT = 6
		private const val MSG_HIDE_MODE_3D = 7
	}
}
