/*
 * Empty callbacks: binding with this only keeps the bound service alive while the screen stays
 * bound; the binder itself is never used.
 */
package info.obvobex.startrackwebservices.services

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

/**
 * A connection that only keeps the bound service running while a screen is bound to it.
 */
class MyServiceConnection : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {}

    override fun onServiceDisconnected(name: ComponentName?) {}
}
