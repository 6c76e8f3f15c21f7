/*
 * Inflates activity_main without a parent and looks up each listed view once, while the binding is
 * built, keeping it as a typed field. The constructor is private, so instances come only from
 * inflate. The property initialisers run in declaration order after root is set, so every find
 * call already searches the inflated tree.
 */
package com.selrinex.newapp.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.selrinex.newapp.R

/** The binding that view binding would generate for res/layout/activity_main.xml. */
class ActivityMainBinding private constructor(val root: LinearLayout) {
    val greeting: TextView = find(R.id.greeting)
    val avatar: TextView = find(R.id.avatar)
    val aiStatusCard: LinearLayout = find(R.id.aiStatusCard)
    val aiStatusDot: ImageView = find(R.id.aiStatusDot)
    val aiStatusText: TextView = find(R.id.aiStatusText)
    val aiStatusDetail: TextView = find(R.id.aiStatusDetail)
    val newTask: TextView = find(R.id.newTask)
    val apiPanel: LinearLayout = find(R.id.apiPanel)
    val viewAll: TextView = find(R.id.viewAll)
    val recentItem: LinearLayout = find(R.id.recentItem)
    val recentTitle: TextView = find(R.id.recentTitle)
    val recentSubtitle: TextView = find(R.id.recentSubtitle)
    val historyCount: TextView = find(R.id.historyCount)
    val pageScroll: ScrollView = find(R.id.pageScroll)
    val pageContent: LinearLayout = find(R.id.pageContent)
    val navWorkspace: TextView = find(R.id.navWorkspace)
    val navProjects: TextView = find(R.id.navProjects)
    val navHistory: TextView = find(R.id.navHistory)
    val navApi: TextView = find(R.id.navApi)

    /**
     * If an id is missing, the !! throws NullPointerException while the binding is being built, so
     * every id above must exist in activity_main.
     */
    private fun <T : View> find(id: Int): T = root.findViewById<T>(id)!!

    companion object {
        /**
         * A null parent with attachToRoot false returns the layout's own root view, which must be
         * a LinearLayout or the cast fails.
         */
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as LinearLayout)
    }
}
