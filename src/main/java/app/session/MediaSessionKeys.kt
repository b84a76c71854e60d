package app.session

/** The position (ms) that playback of a media id starts at, in the extras of playFromMediaId. */
const val MEDIA_SESSION_RESUME_POSITION = "key_resume_position"
