// Stand-in for the YI13N library's linked views of an event (params.LinkViews). Only the members analytics/* uses.
package params

class LinkViews(val views: List<Map<String, String>>)
