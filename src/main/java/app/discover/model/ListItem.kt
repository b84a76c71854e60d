package app.discover.model

/** A row of the discover list; DiscoverAdapter picks the view type from the row's class. */
interface ListItem
