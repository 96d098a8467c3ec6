/*
 * Shows picture groups as one flat list in which each group occupies displayCount positions: the
 * first is its banner and the rest are its pictures at pics[pos - 1]. onItemClick,
 * onBindViewHolder and getItemViewType find an item by the same walk, subtracting each group's
 * displayCount from the position until it falls inside a group. Banner clicks flip the group's
 * expand flag, while picture clicks go to the listener with the picture, or with false when the
 * group is locked. Groups and their pictures are loaded from repositories once, at construction.
 */
package com.cytaren.poly.recycler.adapter

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import com.ant.droid.polyart3d.R
import com.cytaren.poly.activity.SettingActivity
import com.cytaren.poly.adapter.ItemBinder
import com.cytaren.poly.billing.PurchaseManager
import com.cytaren.poly.geometry.GroupDataBean
import com.cytaren.poly.model.PolyPic
import com.cytaren.poly.repository.BaseRepository
import com.cytaren.poly.repository.GroupRepository
import com.cytaren.poly.repository.PolyPicRepository
import com.cytaren.poly.util.AppSettings
import com.cytaren.poly.viewholder.BaseViewHolder
import com.cytaren.poly.viewholder.GroupBannerViewHolder
import com.cytaren.poly.viewholder.ThumbViewHolder
import com.cytaren.poly.widget.GroupBannerBgDrawable
import com.cytaren.poly.widget.OptList

class PolyGroupAdapter(private val context: Context, listener:ItemBinder): BaseClickAdapter<BaseViewHolder<*>>(listener){
    private val density: Float = context.resources.displayMetrics.density
    /**
     * A group's flag is set when its index equals the current group setting or the user is a
     * subscriber.
     */
    private val groups: OptList<GroupDataBean> = run {
        val groupList = GroupRepository().loadAll()
        val list = OptList<GroupDataBean>(groupList.size)

        val picRepo = PolyPicRepository()

        for (i in groupList.indices){
            groupList[i].let {
                list.add(
                    GroupDataBean(it,
                        picRepo.findByGroupId(it.id),
                        it.index == AppSettings.currentGroup
                                ||
                                PurchaseManager.isSubscribeUser()))
            }
        }

        list
    }

    override fun onItemClick(position: Int, view: View) {
        var pos = position
        // Example with displayCounts 3 and 5: position 4 skips the first group (pos becomes 1) and
        // lands on pics[0] of the second; position 3 leaves pos 0, which is the second banner.
        groups.forEach {
            if (pos <= 0) {
                // Banner click: the whole list is refreshed and the group's expand flag is
                // flipped.
                notifyDataSetChanged()

                it.expand = !it.expand

                return
            } else if (it.displayCount <= pos) {
                pos -= it.displayCount

                return@forEach
            }else{
                // Locked: for non-subscribers, groups past the current one report false instead of
                // a picture.
                if (it.group.index > AppSettings.currentGroup && !PurchaseManager.isSubscribeUser()){
                    listener?.onBind(pos, this, 1, false)
                }else{
                    listener?.onBind(pos, this, 1, it.pics[pos - 1])
                }

                return
            }
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder<*>, position: Int) {
        var pos = position
        // 匹配分组
        groups.forEach {
            // Same walk as onItemClick; the safe casts leave a holder of the other type unbound.
            if (pos <= 0) {
                (holder as? GroupBannerViewHolder)?.bind(it.group, it.expand)
                return
            } else if (it.displayCount <= pos) {
                pos -= it.displayCount
                return@forEach
            }else{
                (holder as? ThumbViewHolder)?.bind(it.pics[pos - 1])
                return
            }
        }
    }

    /**
     * 通过仓库重新载入pic
     */
    fun refreshPics() {
        // Replaces each picture with its stored copy by id, keeping the old entry when the
        // repository returns null.
        val repo: BaseRepository<PolyPic> = PolyPicRepository()

        groups.forEach {
            it.pics.indices.forEach { i ->
                repo.getById(it.pics[i].id)?.let { pic ->
                    it.pics[i] = pic
                }
            }
        }

        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return groups.sumBy {
            it.displayCount
        }
    }

    override fun getItemViewType(position: Int): Int {
        var pos = position
        // 2: 分组标题, 1: 图片
        groups.forEach {
            if (pos <= 0) {
                return 2
            } else if (it.displayCount <= pos) {
                pos -= it.displayCount
                return@forEach
            } else {
                return 1
            }
        }
        // Positions beyond every group fall back to the picture type.
        return 1
    }

    /**
     * 标题头或者图片的点击事件
     */
    override fun onClick(v: View?) {
        // The banner's button opens settings; all other clicks take the tag-based path in the base
        // class.
        if (null != v && v.id == R.id.button) {
            val intent = Intent(context, SettingActivity::class.java)
            context.startActivity(intent)
        } else {
            super.onClick(v)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<*> {
        val vh: BaseViewHolder<*> = when(viewType){
            2 -> {
                // Type 2 is the banner; margins are dp scaled by density, so 12 at density 2.0 is
                // 24 px.
                val view = View.inflate(context, R.layout.item_group_banner, null)

                view.layoutParams = GridLayoutManager.LayoutParams(
                    GridLayoutManager.LayoutParams.MATCH_PARENT,
                    GridLayoutManager.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins((12 * density).toInt(), (11 * density).toInt(), (12 * density).toInt(), (13 * density).toInt())
                }

                view.background = GroupBannerBgDrawable()

                GroupBannerViewHolder(view).apply {
                    // Registers this adapter so that banner and thumbnail clicks reach onClick.
                    setClickListener(this@PolyGroupAdapter)
                }
            }
            else -> {
                val view = View.inflate(context, R.layout.item_poly, null)

                view.layoutParams = GridLayoutManager.LayoutParams(
                    GridLayoutManager.LayoutParams.MATCH_PARENT,
                    GridLayoutManager.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins((7 * density).toInt(), (0 * density).toInt(), (7 * density).toInt(), (14 * density).toInt())
                }

                ThumbViewHolder(view).apply {
                    setClickListener(this@PolyGroupAdapter)
                }
            }
        }

        return vh
    }

}
