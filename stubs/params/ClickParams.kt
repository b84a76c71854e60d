// Stand-in for the YI13N library's click parameters (params.ClickParams). Only the members analytics/* uses.
package params

class ClickParams : EventParams()
