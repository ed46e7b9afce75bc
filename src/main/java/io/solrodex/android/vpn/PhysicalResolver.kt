/*
 * Resolves DNS names on the Network given by the constructor lambda, both for the libbox
 * LocalDNSTransport interface and through a standalone IPv4 bootstrap helper. On Android 10 and
 * later, queries go through DnsResolver, with callbacks on one shared daemon thread. On older
 * versions, a blocking getAllByName runs on a small shared pool. The current lambda acts as a
 * cancellation check: once it returns false, lookups fail with IOException, whether before the
 * query or after an answer arrives.
 */
package io.solrodex.android.vpn

import android.net.DnsResolver
import android.net.Network
import android.os.Build
import android.os.CancellationSignal
import android.os.SystemClock
import io.nekohasekai.libbox.ExchangeContext
import io.nekohasekai.libbox.LocalDNSTransport
import java.io.IOException
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class PhysicalResolver(
    private val network: () -> Network?,
    private val current: () -> Boolean
) : LocalDNSTransport {
    companion object {
        private val executor = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "SolroDex-DNS-callback").apply { isDaemon = true }
        }
        /**
         * The pool has zero core threads, at most two threads and a SynchronousQueue with
         * AbortPolicy. A third concurrent legacy lookup is therefore rejected at submission rather
         * than queued, and idle threads exit after 30 seconds.
         */
        private val legacyExecutor = ThreadPoolExecutor(
            0,
            2,
            30L,
            TimeUnit.SECONDS,
            SynchronousQueue(),
            { runnable ->
                Thread(runnable, "SolroDex-DNS-legacy").apply { isDaemon = true }
            },
            ThreadPoolExecutor.AbortPolicy()
        )

        /**
         * Returns IPv4 address strings for host. It polls the result in 200 ms slices for up to 10
         * seconds, so a false current() is noticed within about one slice. A failed query comes
         * out of get as an ExecutionException, while a timeout or a cancellation becomes an
         * IOException.
         */
        fun resolveIPv4(physical: Network, host: String, current: () -> Boolean): List<String> {
            val signal = CancellationSignal()
            val future = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                CompletableFuture<Collection<InetAddress>>().also { future ->
                    DnsResolver.getInstance().query(
                        physical,
                        host.removeSuffix("."),
                        DnsResolver.TYPE_A,
                        DnsResolver.FLAG_NO_RETRY,
                        executor,
                        signal,
                        object : DnsResolver.Callback<Collection<InetAddress>> {
                            override fun onAnswer(answer: Collection<InetAddress>, rcode: Int) {
                                // Any nonzero rcode fails the bootstrap, whereas lookup passes
                                // rcodes through to its caller.
                                if (rcode == 0) future.complete(answer)
                                else future.completeExceptionally(IOException("bootstrap DNS failed"))
                            }
                            override fun onError(error: DnsResolver.DnsException) {
                                future.completeExceptionally(IOException("bootstrap DNS failed"))
                            }
                        }
                    )
                }
            } else {
                CompletableFuture.supplyAsync({
                    physical.getAllByName(host.removeSuffix(".")).toList()
                }, legacyExecutor)
            }
            val deadline = SystemClock.elapsedRealtime() + 10_000
            try {
                while (SystemClock.elapsedRealtime() < deadline) {
                    if (!current()) throw IOException("bootstrap DNS cancelled")
                    try {
                        return future.get(200L, TimeUnit.MILLISECONDS)
                            .filterIsInstance<Inet4Address>()
                            .mapNotNull { it.hostAddress }
                    } catch (_: TimeoutException) {
                    }
                }
                throw IOException("bootstrap DNS timeout")
            } finally {
                signal.cancel()
                future.cancel(true)
            }
        }
    }

    /**
     * Only lookup answers queries: raw exchange is reported as unsupported, and exchange always
     * throws.
     */
    override fun raw(): Boolean = false

    override fun exchange(ctx: ExchangeContext?, message: ByteArray?) {
        throw IOException("raw local DNS exchange unavailable")
    }

    /**
     * A null network fails before the cancellation check. A family ending in 4 or 6 selects an A
     * or AAAA query and the matching answer filter; any other family queries without a type and
     * keeps every address. Results reach ctx as newline-joined strings, so an empty answer set
     * succeeds with an empty string.
     */
    override fun lookup(ctx: ExchangeContext, family: String, domain: String) {
        val underlying = network() ?: throw IOException("no underlying network")
        if (!current()) throw IOException("VPN startup cancelled")
        val name = domain.removeSuffix(".")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val signal = CancellationSignal()
            val future = CompletableFuture<Pair<Collection<InetAddress>, Int>>()
            // A cancel from the caller stops the system query and releases the 10 second wait
            // below.
            ctx.onCancel {
                signal.cancel()
                future.completeExceptionally(IOException("DNS lookup cancelled"))
            }
            val callback = object : DnsResolver.Callback<Collection<InetAddress>> {
                // The rcode travels with the answers, so a DNS error reaches ctx.errorCode instead
                // of becoming an exception.
                override fun onAnswer(answer: Collection<InetAddress>, rcode: Int) {
                    future.complete(answer to rcode)
                }
                override fun onError(error: DnsResolver.DnsException) {
                    future.completeExceptionally(error)
                }
            }
            try {
                val nsType = when {
                    family.endsWith("4") -> DnsResolver.TYPE_A
                    family.endsWith("6") -> DnsResolver.TYPE_AAAA
                    else -> null
                }
                if (nsType == null) {
                    DnsResolver.getInstance().query(
                        underlying,
                        name,
                        DnsResolver.FLAG_NO_RETRY,
                        executor,
                        signal,
                        callback
                    )
                } else {
                    DnsResolver.getInstance().query(
                        underlying,
                        name,
                        nsType,
                        DnsResolver.FLAG_NO_RETRY,
                        executor,
                        signal,
                        callback
                    )
                }
                val (answers, rcode) = future.get(10L, TimeUnit.SECONDS)
                if (!current()) throw IOException("VPN startup cancelled")
                if (rcode == 0) {
                    val responses = answers.filter { answer ->
                        when {
                            family.endsWith("4") -> answer is Inet4Address
                            family.endsWith("6") -> answer is Inet6Address
                            else -> true
                        }
                    }.mapNotNull { it.hostAddress }
                    ctx.success(responses.joinToString("\n"))
                } else {
                    ctx.errorCode(rcode)
                }
            } finally {
                signal.cancel()
            }
            return
        }
        // Legacy path: a blocking lookup runs on the pool and is waited on for 10 seconds; a
        // timeout propagates as TimeoutException.
        val future = CompletableFuture.supplyAsync({
            underlying.getAllByName(name).toList()
        }, legacyExecutor)
        ctx.onCancel { future.cancel(true) }
        try {
            try {
                val resolved = future.get(10L, TimeUnit.SECONDS)
                    .filter {
                        when {
                            family.endsWith("4") -> it is Inet4Address
                            family.endsWith("6") -> it is Inet6Address
                            else -> true
                        }
                    }
                    .mapNotNull { it.hostAddress }
                if (current()) ctx.success(resolved.joinToString("\n"))
                else throw IOException("VPN startup cancelled")
            } catch (error: ExecutionException) {
                // An unknown host is reported as a DNS response code; any other failure becomes an
                // IOException.
                if (error.cause is UnknownHostException) ctx.errorCode(3)
                else throw IOException("physical DNS failed")
            }
        } finally {
            // Cancelled on every exit, including after success or a thrown error.
            future.cancel(true)
        }
    }
}
