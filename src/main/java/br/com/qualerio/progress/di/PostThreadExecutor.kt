/*
 * Holds one RxJava Scheduler; ApplicationModule builds it with Android's main-thread scheduler.
 */
package br.com.qualerio.progress.di

import io.reactivex.Scheduler

class PostThreadExecutor(val scheduler: Scheduler)
