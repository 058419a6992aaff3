package com.Renrivo.android.slitte.utils.events

import android.os.Looper
import com.squareup.otto.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EventBusTest {

    class Ping(val text: String)

    class Subscriber {
        val received = mutableListOf<Pair<String, Thread>>()

        @Subscribe
        fun onPing(ping: Ping) {
            received += ping.text to Thread.currentThread()
        }
    }

    @Test
    fun postsReachTheSubscriberOnTheMainThread() {
        val subscriber = Subscriber()
        val bus = EventBus.getInstance()
        bus.register(subscriber)
        try {
            val worker = Thread { bus.post(Ping("from worker")) }
            worker.start()
            worker.join()
            // After join the worker's post has returned, yet nothing has arrived, because delivery
            // waits for the main looper.
            assertEquals("not delivered on the worker thread", 0, subscriber.received.size)

            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("from worker", subscriber.received.single().first)
            assertSame(Looper.getMainLooper().thread, subscriber.received.single().second)

            bus.post(Ping("from main"))
            assertEquals("a main-thread post is delivered at once", "from main", subscriber.received[1].first)
        } finally {
            // getInstance gives a bus shared across tests, so unregistering keeps this subscriber
            // from collecting their posts.
            bus.unregister(subscriber)
        }
    }
}
