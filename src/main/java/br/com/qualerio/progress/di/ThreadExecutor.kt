/*
 * Holds one RxJava Scheduler; ApplicationModule builds it with the RxJava io() scheduler.
 */
package br.com.qualerio.progress.di

import io.reactivex.Scheduler

class ThreadExecutor(val scheduler: Scheduler)
