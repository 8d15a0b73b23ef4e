// Stand-in for FancyShowCaseView's queue: shows each queued show case in turn, the next once the last closes.
package me.toptas.fancyshowcase

class FancyShowCaseQueue {
    private val queue = ArrayDeque<FancyShowCaseView>()

    fun add(showCase: FancyShowCaseView) = apply { queue.addLast(showCase) }

    fun show() {
        queue.removeFirstOrNull()?.apply {
            onClosed = { this@FancyShowCaseQueue.show() }
            show()
        }
    }
}
