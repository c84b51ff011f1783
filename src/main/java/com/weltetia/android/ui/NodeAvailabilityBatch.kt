/*
 * Runs a liveness probe for each candidate node in its own coroutine, with the semaphore capping
 * how many run at once. Each boolean result is written into the UI state's availability map as
 * soon as that probe ends. The epoch is compared with the view model's current test generation, so
 * results from a superseded batch are dropped. check returns once every probe has finished or been
 * skipped.
 */
package com.weltetia.android.ui

import com.weltetia.android.data.NodeSummary
import com.weltetia.android.vpn.ConnectionState

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeout

/**
 * Bounded parallel availability checks: at most as many concurrent probes as [gate] has permits.
 * Merges each online best-effort result in to [UiState] as it completes — does not wait for the slowest node.
 */
internal class NodeAvailabilityBatch(
    private val candidates: List<NodeSummary>,
    private val gate: Semaphore,
    private val vm: MainViewModel,
    private val epoch: Long,
) {
    suspend fun CoroutineScope.check() {
        candidates.map { node ->
            async {
                gate.withPermit {
                    ensureActive()
                    val ok = try {
                        // A probe that takes longer than 8500 ms is recorded as false. This catch
                        // must stay ahead of the CancellationException one, because
                        // TimeoutCancellationException is its subclass and would otherwise be
                        // rethrown.
                        withTimeout(8500L) {
                            vm.isNodeAlive(node)
                        }
                    } catch (e: TimeoutCancellationException) {
                        false
                    } catch (e: CancellationException) {
                        // Real cancellation is rethrown so the batch stops; any other failure
                        // counts as unavailable.
                        throw e
                    } catch (e: Throwable) {
                        false
                    }
                    ensureActive()
                    if (vm.nodeTestGeneration != epoch) return@withPermit
                    vm._state.update { prev ->
                        val stillListed = prev.nodes.any { it.id == node.id && it.name == node.name && it.online }
                        if (!stillListed) return@update prev
                        // Results are discarded while a connection is being set up or torn down.
                        if (prev.vpn.state == ConnectionState.CONNECTING ||
                            prev.vpn.state == ConnectionState.DISCONNECTING
                        ) return@update prev
                        // Checked again inside update because the generation may change between
                        // the earlier check and this write.
                        if (vm.nodeTestGeneration != epoch) return@update prev
                        prev.copy(nodeAvailability = prev.nodeAvailability + (node.id to ok))
                    }
                }
            }
        }.awaitAll()
    }
}
