/*
 * Opens the named database through PolyDaoMaster.PolyOpenHelper, passing null as its third
 * argument.
 */
package app.db

import android.content.Context
import com.cytaren.poly.database.dao.PolyDaoMaster
import org.greenrobot.greendao.database.Database

class AppDbHelper(context: Context, name: String) :
    PolyDaoMaster.PolyOpenHelper(context, name, null) {

    override fun onUpgrade(db: Database, oldVersion: Int, newVersion: Int) {
    }
}
