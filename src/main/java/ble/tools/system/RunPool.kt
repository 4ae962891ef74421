/*
 * Runs registered checker tasks once per second on a low-priority background thread, which starts
 * as soon as a RunPool is constructed; it also holds a four-thread executor. Tasks are added with
 * pushChecker and removed with closeChecker. stopAll shuts the executor down and clears enable, so
 * the loop exits after its current pass and sleep.
 */
package ble.tools.system

import java.util.Vector
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class RunPool {
    var threadPool: ExecutorService = Executors.newFixedThreadPool(4)
    private var subscribers: Vector<Runnable> = Vector()
    var enable = true
    /**
     * Construction starts the checker thread at once, from its init block; its loop reads enable,
     * so enable is set above.
     */
    var systemChecker: Thread = SystemChecker()
    fun exec(rn: Runnable) {
    }

    fun stopAll(){
        threadPool.shutdown()
        closeTimer()
    }

    fun pushChecker(runnable: () -> Unit) {
        subscribers.add(Runnable {
            runnable()
        })
    }

    fun pushChecker(runnable: Runnable) {
        subscribers.add(runnable)
    }

    fun closeChecker(runnable: Runnable){
        for (sub in subscribers){
            if(sub == runnable){
                subscribers.remove(runnable)
                return
            }
        }
    }

    fun closeTimer(){
        enable = false
    }

    inner class SystemChecker: Thread(){
        override fun run() {
            while (enable) {
                // Vector's own add and remove lock this same object, so pushChecker and
                // closeChecker wait until a pass finishes.
                synchronized(subscribers) {
                    for (i in 0 until subscribers.size) {
                        subscribers[i].run()
                    }
                }
                TimeUnit.SECONDS.sleep(1)
            }
        }

        init {
            priority = MIN_PRIORITY
            start()
        }
    }


}

/**
 * Shared top-level instance, whose checker thread starts when this file's class is initialized.
 */
var runPool = RunPool()
