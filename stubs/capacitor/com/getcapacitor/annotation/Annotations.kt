// Stand-in for Capacitor's plugin annotations (the Capacitor runtime is the host app, not on Maven Central).
package com.getcapacitor.annotation

annotation class CapacitorPlugin(val name: String)

annotation class ActivityCallback
