package androidx.activity

class f_2(
    @JvmField val b: Any?,
    @JvmField val a: Int
) : Runnable {
    override fun run() {
        when(a){
            0->{
                val reportFullyDrawnExecutorImpl = b as ComponentActivity.ReportFullyDrawnExecutorImpl
                // The runnable is cleared after it runs, so a repeated run does nothing until b is
                // set again.
                val runnable: Runnable? = reportFullyDrawnExecutorImpl.b
                if (runnable != null) {
                    runnable.run()
                    reportFullyDrawnExecutorImpl.b = null
                }
            }
            1->{
                val reporter = b as FullyDrawnReporter
                // Flags and count are read and changed under reporter.c. e is cleared first; the
                // callback runs only when d is zero and f is false.
                synchronized(reporter.c) {
                    reporter.e = false
                    if (reporter.d == 0 && !reporter.f) {
                        (reporter.b as Function0<*>).invoke()
                        reporter.a()
                    }
                }
            }
            else->{
                ComponentDialog.a(b as ComponentDialog)
            }
        }
    }
}
