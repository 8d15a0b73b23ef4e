/*
 * Exposes LoginChatActivity.clickedButtonLayout as a bound mutable property reference, so any
 * holder of this object can read and write that activity field through get and set.
 */
package br.com.qualerio.progress.presentation.activity.login

import android.view.View

import kotlin.jvm.internal.MutablePropertyReference0Impl

class ClickedButtonLayoutProperty(activity: LoginChatActivity) : MutablePropertyReference0Impl(activity, LoginChatActivity::class.java, "clickedButtonLayout", "getClickedButtonLayout()Landroid/view/View;", 0) {
  override fun get(): Any? {
    // The receiver is the activity given to the constructor.
    return (this.receiver as LoginChatActivity).clickedButtonLayout
  }

  /**
   * Any value that is not a View, null included, throws.
   */
  override fun set(value: Any?) {
    (this.receiver as LoginChatActivity).clickedButtonLayout = value as View
  }
}
