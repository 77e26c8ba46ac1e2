package it.velnoza.velnoza.util

/**
 * Class `Log`: This Class wrap the usage of [android.util.Log] so
 * that the Logging can be activated or de-activated for the Application
 * according to the defined Levels and setting the
 * variable [LOGGING_LEVEL]
 *
 */
object Log {

    /**
     * Levels are ordered: each one includes all lower ones, and checks compare with >=.
     */
    const val NONE = 0
    const val ERRORS_ONLY = 1
    const val ERRORS_WARNINGS = 2
    const val ERRORS_WARNINGS_INFO = 3
    const val ERRORS_WARNINGS_INFO_DEBUG = 4
    /**
     * `LOGGING_LEVEL`: General Logging Levels.
     */
    private const val LOGGING_LEVEL = ERRORS_WARNINGS_INFO_DEBUG

    /**
     * Log debug messages if Logging is fully active
     *
     * @param TAG
     * @param msg
     */
    @JvmStatic
    fun d(TAG: String?, msg: String?) {
        // Uses == rather than >=; the same as >= while this is the top level.
        if (LOGGING_LEVEL == ERRORS_WARNINGS_INFO_DEBUG) {
            // Every level is written at Android INFO priority, whatever the method name.
            android.util.Log.i(TAG, msg!!)
        }
    }

    /**
     * Log debug messages with the corresponding `tr` Throwable
     * if the Logging is fully active.
     *
     * @param TAG
     * @param msg
     * @param tr
     */
    @JvmStatic
    fun d(TAG: String?, msg: String?, tr: Throwable?) {
        if (LOGGING_LEVEL >= ERRORS_WARNINGS_INFO_DEBUG) {
            android.util.Log.i(TAG, msg, tr)
        }
    }

    /**
     * Log INFO messages if the Logging is active at INFO level.
     *
     * @param TAG
     * @param msg
     */
    @JvmStatic
    fun i(TAG: String?, msg: String?) {
        if (LOGGING_LEVEL >= ERRORS_WARNINGS_INFO) {
            // A null message throws here, except in the overloads that take a Throwable.
            android.util.Log.i(TAG, msg!!)
        }
    }

    /**
     * Log ERROR messages if the Logging is active at ERROR level.
     *
     * @param TAG
     * @param msg
     */
    fun e(TAG: String?, msg: String?) {
        if (LOGGING_LEVEL >= ERRORS_ONLY) {
            android.util.Log.i(TAG, msg!!)
        }
    }

    /**
     * Log WARNING messages if the Logging is active at WARNING level.
     *
     * @param TAG
     * @param msg
     */
    fun w(TAG: String?, msg: String?) {
        if (LOGGING_LEVEL >= ERRORS_WARNINGS) {
            android.util.Log.i(TAG, msg!!)
        }
    }

    /**
     * Log error messages with the corresponding `tr` Exception
     * if the Logging is active at ERROR level.
     *
     * @param TAG
     * @param msg
     * @param tr
     */
    fun e(TAG: String?, msg: String?, tr: Exception?) {
        if (LOGGING_LEVEL >= ERRORS_ONLY) {
            android.util.Log.i(TAG, msg, tr)
        }
    }

    /**
     * Log verbose messages.
     *
     * @param TAG Used to identify the source of a log message
     * @param msg The message be logged
     */
    @JvmStatic
    fun v(TAG: String?, msg: String?) {
        // Verbose messages are kept from INFO level upward, not only at DEBUG.
        if (LOGGING_LEVEL >= ERRORS_WARNINGS_INFO) {
            android.util.Log.i(TAG, msg!!)
        }
    }
}
