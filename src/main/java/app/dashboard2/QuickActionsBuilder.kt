package app.dashboard2

import app.dashboard.Tracker

/**
 * Declared in the dashboard scope of app/di2/AppModules.kt; nothing in the tree calls a member of
 * it, so it holds only what that declaration hands it.
 */
class QuickActionsBuilder(private val i13nSender: Tracker)
