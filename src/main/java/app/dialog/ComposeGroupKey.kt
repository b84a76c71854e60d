/*
 * Picks no group, a new named group, or an existing group id.
 */
package app.dialog

sealed class ComposeGroupKey {
  object NoGroup : ComposeGroupKey()
  data class NewGroup(val groupName: String) : ComposeGroupKey()
  data class ExistedGroup(val groupId: Int) : ComposeGroupKey()
}
