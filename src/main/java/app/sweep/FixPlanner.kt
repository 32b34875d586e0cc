package app.sweep

import com.altatix.notification.Work

/** Starts and ends the progress entries of the sweeper's work, written to standard error. */
class FixPlanner {
    /** Starts a progress entry for [work]. */
    fun begin(work: Work): Progress {
        System.err.println("Warnings sweep: ${work.label}: started.")
        return Progress(work)
    }

    /** One started progress entry. */
    class Progress(private val work: Work) {
        /** Ends the entry as done with [text]. */
        fun bP(text: String) {
            System.err.println("Warnings sweep: ${work.label}: done. $text")
        }

        /** Ends the entry as failed with [text]. */
        fun bQ(text: String) {
            System.err.println("Warnings sweep: ${work.label}: failed. $text")
        }

        /** Ends the entry as cancelled. */
        fun cZ() {
            System.err.println("Warnings sweep: ${work.label}: cancelled.")
        }
    }

    companion object {
        /** Makes the default planner. */
        fun fixing(): FixPlanner = FixPlanner()
    }
}
