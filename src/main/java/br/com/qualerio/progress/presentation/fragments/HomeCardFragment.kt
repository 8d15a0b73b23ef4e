/*
 * Shows one home-screen card from a HomeOption: its label, its button text and an optional image.
 * The button routes to a screen chosen by the option's type. The option is passed in through
 * newInstance and kept only in a field, not in the fragment arguments. retainInstance keeps the
 * same instance across configuration changes, so the field is still set when the view is rebuilt.
 */
package br.com.qualerio.progress.presentation.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import br.com.qualerio.progress.R
import br.com.qualerio.progress.data.model.HomeOption
import br.com.qualerio.progress.presentation.router.Router
import br.com.qualerio.progress.util.extensions.load

class HomeCardFragment : Fragment() {

    private var mContent: HomeOption? = null

    companion object {
        fun newInstance(content: HomeOption, context: Context): HomeCardFragment {
            val f = HomeCardFragment()
            f.mContent = content
            return f
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance across configuration changes, so mContent is not lost when the view
        // is rebuilt.
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.card_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
// If mContent is null, the card keeps its layout defaults and its button gets no click listener.
mContent?.let {
    requireView().findViewById<TextView>(R.id.txtLabel).text = it.label
    requireView().findViewById<Button>(R.id.button).text = it.cta
    // The image is loaded only when one is set. The inner "it" here is the image, not the option.
    it.image?.let {
        requireView().findViewById<ImageView>(R.id.image).load(it)
    }

    requireView().findViewById<Button>(R.id.button).setOnClickListener {
        // Types are matched exactly. "log" routes without an id, while the other two add the id
        // (type "stopwatch" with id 7 gives "stopwatch/7"). Any other type does nothing.
        when {
            mContent?.type == "log" -> {
                Router.route(activity, "search_exercises")

            }
            mContent?.type == "stopwatch" -> {
                Router.route(activity, "stopwatch/" + mContent?.id)
            }
            mContent?.type == "comingsoon" -> {
                Router.route(activity, "comingsoon/" + mContent?.id)

            }
        }
    }

}

    }
}
