/*
 * Two-way contracts between the subscription activity and its fragment: toolbar styling and back
 * presses.
 */
package br.com.qualerio.progress.presentation.activity.subscription

interface SubscriptionInapp {

    interface Activity {
        fun showToolbar(show: Boolean)
    }

    interface Fragment {
        fun onBackPress()
    }
}
