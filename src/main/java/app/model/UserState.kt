package app.model

/**
 * The signed-in user as the podcast SDK sees it; [empty] stands for no user.
 */
data class UserState(
    val userId: String
) {
    companion object {
        fun empty(): UserState = UserState("")
    }
}
