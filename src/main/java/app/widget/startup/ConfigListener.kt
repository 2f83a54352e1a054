/*
 * A single callback through which a listener is handed a ConfigData value.
 */
package app.widget.startup

import com.bilibili.atomicwidget.dao.ConfigData

interface ConfigListener {
    fun onDataChange(configData: ConfigData)
}
