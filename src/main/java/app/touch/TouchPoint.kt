package app.touch

/**
 * One recorded touch: its position in pixels and the milliseconds since the session started
 */
data class TouchPoint(val x: Int, val y: Int, val elapsed: Int)
