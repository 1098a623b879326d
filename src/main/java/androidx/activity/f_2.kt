/*
 * Runnable whose kind chooses one of three tasks. Kind 0 runs and then clears a report executor's
 * pending runnable. Kind 1 settles a FullyDrawnReporter under its lock. Any other kind hands the
 * target to ComponentDialog.a.
 */
package androidx.activity

class f_2(
    @JvmField val target: Any?,
    @JvmField val kind: Int
) : Runnable {
    override fun run() {
        when(kind){
            0->{
                val reportFullyDrawnExecutorImpl = target as ComponentActivity.ReportFullyDrawnExecutorImpl
                // The runnable is cleared after it runs, so a repeated run does nothing until it is
                // set again.
                val runnable: Runnable? = reportFullyDrawnExecutorImpl.b
                if (runnable != null) {
                    runnable.run()
                    reportFullyDrawnExecutorImpl.b = null
                }
            }
            1->{
                val reporter = target as FullyDrawnReporter
                // Holding reporter.c makes the reset of e, the check and the callback one step
                // against other code that locks on c. The callback b and a() run only when d is 0
                // and f is false.
                synchronized(reporter.c) {
                    reporter.e = false
                    if (reporter.d == 0 && !reporter.f) {
                        (reporter.b as Function0<*>).invoke()
                        reporter.a()
                    }
                }
            }
            else->{
                ComponentDialog.a(target as ComponentDialog)
            }
        }
    }
}
