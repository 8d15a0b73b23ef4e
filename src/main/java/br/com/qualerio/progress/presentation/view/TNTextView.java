/*
 * A TextView whose three constructors each call the public setFont hook after the superclass
 * constructor has run; the FONT constant holds a font file path under a Fonts folder.
 */
package br.com.qualerio.progress.presentation.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TNTextView extends TextView {

    static public final String FONT = "Fonts/HelveticaNeueLT BoldCond.TTF";

    public TNTextView(Context context) {
        super(context);
        setFont();
    }

    public TNTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setFont();
    }

    public TNTextView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        setFont();
    }

    public void setFont() {
    }
}
