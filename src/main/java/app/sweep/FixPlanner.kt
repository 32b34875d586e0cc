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
        fun done(text: String) {
            System.err.println("Warnings sweep: ${work.label}: done. $text")
        }

        /** Ends the entry as failed with [text]. */
        fun fail(text: String) {
            System.err.println("Warnings sweep: ${work.label}: failed. $text")
        }

        /** Ends the entry as cancelled. */
        fun cancel() {
            System.err.println("Warnings sweep: ${work.label}: cancelled.")
        }
    }

    companion object {
        /** Makes the default planner. */
        fun fixing(): FixPlanner = FixPlanner()
    }
}
