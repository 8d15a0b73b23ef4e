/*
 * Keeps a registry from screen keys to factories, and each factory builds a new fragment on every
 * call. The built-in keys are registered in init, and addScreen can add entries or replace them.
 * instantiateFragment looks up a key and falls back to the "plan" factory when the key is unknown.
 */
package br.com.qualerio.progress.presentation.activity.main

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import br.com.qualerio.progress.data.preferences.FeaturesPreferences
import br.com.qualerio.progress.presentation.activity.numee_chat.WktChatFragment
import br.com.qualerio.progress.presentation.activity.trainingPlan.TrainingPlanFragment
import br.com.qualerio.progress.presentation.fragments.FeedFragment
import br.com.qualerio.progress.presentation.fragments.HomeFragment
import br.com.qualerio.progress.presentation.fragments.ProfileFragment
import br.com.qualerio.progress.presentation.fragments.SettingsFragment

object MainFragmentsMap {
  private val map: HashMap<String, InstantiateFragment> = HashMap()

  init {
    map["feed"] = object : InstantiateFragment {
      override fun instantiate(activity: AppCompatActivity): Fragment {
          return FeedFragment()
      }
    }

    map["trainings"] = object : InstantiateFragment {
      override fun instantiate(activity: AppCompatActivity): Fragment {
        return HomeFragment()
      }
    }

    map["plan"] = object: InstantiateFragment {
      override fun instantiate(activity: AppCompatActivity): Fragment {
        var fragment: Fragment

        // Only an explicit false selects HomeFragment. True gives TrainingPlanFragment, and so
        // does null if planFeature is nullable.
        if (FeaturesPreferences.planFeature != false) {
          fragment = TrainingPlanFragment()
        } else {
          fragment = HomeFragment()
        }

        return fragment
      }
    }

    map["profile"] = object : InstantiateFragment {
      override fun instantiate(activity: AppCompatActivity): Fragment {
        return ProfileFragment()
      }
    }

    map["settings"] = object : InstantiateFragment {
      override fun instantiate(activity: AppCompatActivity): Fragment {
        return SettingsFragment()
      }
    }

    map["history"] = object : InstantiateFragment {
      override fun instantiate(activity: AppCompatActivity): Fragment {
        return WktChatFragment()
      }
    }

  }

  fun instantiateFragment(key: String, activity: AppCompatActivity) : Fragment {
    val fragment: Fragment

    // An unregistered key such as "unknown" takes the else branch.
    fragment = if (map[key] != null && map.containsKey(key)) {
      map[key]!!.instantiate(activity)
    } else {
      // The !! depends on "plan" staying registered, and replacing that entry through addScreen
      // changes this fallback too.
      map["plan"]!!.instantiate(activity)
    }

    return fragment
  }

  interface InstantiateFragment {
    public fun instantiate(activity: AppCompatActivity): Fragment
  }

  /**
   * Overwrites any factory already stored under the same name, built-in ones included, so later
   * lookups of that key build the new screen.
   */
  fun addScreen(fragmentName: String, builder: InstantiateFragment) {
    map[fragmentName] = builder
  }
}
