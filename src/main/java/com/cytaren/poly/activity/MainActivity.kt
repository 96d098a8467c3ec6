/*
 * Home screen with a two-column grid of picture groups. A tap opens PolyActivity or shows an ad
 * that will unlock a locked picture. onBind routes each tap: a group that cannot be opened only
 * shows a toast, and a locked picture for a non-subscriber goes through showAdIfReady and is kept
 * in selectedPic. onPendingAdCleared later unlocks, saves and opens that picture. PolyActivity is
 * started with request code 10001 and a "p_id" extra, and a result code of 10002 makes the adapter
 * refresh. Music starts in onCreate, or on first launch only after the accept dialog calls
 * onAccept.
 */
package com.cytaren.poly.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ant.droid.polyart3d.R
import com.cytaren.poly.adapter.AdapterSpanSizeLookup
import com.cytaren.poly.adapter.ItemBinder
import com.cytaren.poly.animation.PolygonListener
import com.cytaren.poly.billing.PurchaseManager
import com.cytaren.poly.dialog.AcceptDialog
import com.cytaren.poly.gesture.MusicPlayer
import com.cytaren.poly.gesture.SoundEffectPlayer
import com.cytaren.poly.model.PolyPic
import com.cytaren.poly.recycler.adapter.PolyGroupAdapter
import com.cytaren.poly.repository.PolyPicRepository
import com.cytaren.poly.util.AppSettings
import com.cytaren.poly.util.PrefsHelper
import com.cytaren.poly.widget.Commodity

class MainActivity : BaseActivity(), ItemBinder, View.OnClickListener, PolygonListener {

    private lateinit var picAdapter : PolyGroupAdapter
    lateinit var musicHelper : MusicPlayer
    /**
     * The picture waiting for an ad to finish. onPendingAdCleared unlocks whatever it currently
     * holds.
     */
    private var selectedPic : PolyPic ?= null

    /**
     * Opts this screen into MobileAds initialization during creation.
     */
    override fun shouldInitMobileAds() = true

    override fun onBind(position: Int, adapter: RecyclerView.Adapter<*>, extra: Int?, item: Any?) {
        // A Boolean false item stands for a group that cannot be opened. It gets only a toast and
        // the click sound.
        if(item == false){
            Toast.makeText(this, R.string.main_open_locked_group, Toast.LENGTH_LONG).show()
            SoundEffectPlayer.playSound(SoundEffectPlayer.getClickSoundId())
            return
        }
        val intent : Intent

        // The ad path needs all three conditions: no subscription, an item that is not an unlocked
        // PolyPic, and a ready ad. When no ad is ready the condition fails and the picture opens
        // directly through the branch below.
        if(!PurchaseManager.isSubscribeUser() && (item as? PolyPic)?.isUnlocked() != true && canShowAd()){
            if(canShowAd()) {
                // The picture is stored after the ad is requested. It is read only later, when a
                // close callback reaches onPendingAdCleared.
                showAdIfReady()
                selectedPic = item as? PolyPic
                SoundEffectPlayer.playSound(SoundEffectPlayer.getClickSoundId())
            }else{
                Toast.makeText(this, R.string.main_ad_not_loaded, Toast.LENGTH_LONG).show()
                SoundEffectPlayer.playSound(SoundEffectPlayer.getClickSoundId())
            }
            return
        }else{
            intent = Intent(this, PolyActivity::class.java)
        }
        // Items that are not PolyPic fall back to id 1.
        val id : Long = (item as? PolyPic)?.id ?: 1
        intent.putExtra("p_id", id)

        startActivityForResult(intent, 10001)
        overridePendingTransition(R.anim.fade_in, 0)

        SoundEffectPlayer.playSound(SoundEffectPlayer.getClickSoundId())
    }

    override fun onAccept() {
        PrefsHelper.putValue(this, "accept", true)
        if(AppSettings.musicOn){
            musicHelper.prepare()
        }
    }

    override fun onShowTerms() {
        startActivity(Intent(this@MainActivity, TermActivity::class.java))
    }

    override fun onShowPolicy() {
        startActivity(Intent(this@MainActivity, PolicyActivity::class.java))
    }

    /**
     * Runs after an interstitial shown by showAdIfReady closes, or after a video closes with a
     * reward. The super call resets the pending flag. The picture is unlocked and saved, and it
     * opens only if isUnlocked now reports true.
     */
    override fun onPendingAdCleared() {
        super.onPendingAdCleared()
        selectedPic?.let {
            it.unlock()
            PolyPicRepository().update(it)
            if(it.isUnlocked()) {
                val intent = Intent(this, PolyActivity::class.java)
                intent.putExtra("p_id", it.id)
                startActivityForResult(intent, 10001)
                overridePendingTransition(R.anim.fade_in, 0)
            }
        }
    }

    /**
     * For request 10001 only result 10002 triggers a refresh, and other results are ignored. Other
     * request codes go to the base class.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when(requestCode){
            10001 ->{
                if(resultCode == 10002){
                    picAdapter.refreshPics()
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }

    }

    /**
     * The click sound plays after any click, including ids neither branch matches.
     */
    override fun onClick(v: View?) {
        when(v?.id){
            R.id.setting ->{
                val intent = Intent(this, SettingActivity::class.java)
                startActivity(intent)
            }
            R.id.subscribe ->{
                val intent = Intent(this, SubActivity::class.java)
                startActivity(intent)
            }
        }
        SoundEffectPlayer.playSound(SoundEffectPlayer.getClickSoundId())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        musicHelper = MusicPlayer.create(this)
        SoundEffectPlayer.create(this)
        findViewById<View>(R.id.setting).setOnClickListener(this)
        findViewById<View>(R.id.subscribe).setOnClickListener(this)
        val list = findViewById<RecyclerView>(R.id.recycler_view)
        // Restores the subscriber flag before the adapter reads it to expand the groups.
        PurchaseManager.init(this, Commodity.all)
        picAdapter = PolyGroupAdapter(this, this)
        list.adapter = picAdapter

        val manager = GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false)
        list.layoutManager = manager
        // The adapter decides how many of the two columns each item spans.
        manager.spanSizeLookup = AdapterSpanSizeLookup(picAdapter)
        // On first launch music waits until the dialog is accepted and onAccept runs.
        if(!PrefsHelper.getBoolean(this, "accept", false)){
            AcceptDialog(this, this).show()
        }else{
            if(AppSettings.musicOn){
                musicHelper.prepare()
            }
        }
    }

    /**
     * Releases the music and sound players created in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        MusicPlayer.releaseMusic()
        SoundEffectPlayer.release()
    }

    /**
     * Runs each time the screen returns. INVISIBLE hides the button for subscribers but keeps its
     * layout space. The full adapter refresh picks up unlocks or subscription changes made on
     * other screens.
     */
    override fun onStart() {
        super.onStart()

        val subButton = findViewById<View>(R.id.subscribe)
        subButton.visibility = if(PurchaseManager.isSubscribeUser()){
            View.INVISIBLE
        }else{
            View.VISIBLE
        }

        picAdapter.notifyDataSetChanged()

    }
}
