package io.dcloud.uniappxv

/** Resumes a recycled rich text view on the next frame. */
class RecycleResumeRunnable(private val view: RichTextView) : Runnable {
    /**
     * Holds the view strongly until it runs.
     */
    override fun run() = view.resumeRecycled()
}
