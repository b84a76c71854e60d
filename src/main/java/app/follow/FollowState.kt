/*
 * Three-valued follow flag.
 */
package app.follow

/**
 * The DAO queries match the stored names "TRUE" and "FALSE", so renaming these constants breaks
 * them.
 */
enum class FollowState {
    TRUE, FALSE, UNKNOWN
}
