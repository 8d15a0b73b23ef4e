/*
 * Formats digits typed into an EditText against a fixed pattern, either CPF, mobile or date, where
 * # marks a digit slot and empty slots show as underscores. unmask strips every non-digit. insert
 * builds a TextWatcher that rebuilds and resets the text on each change; the caller must register
 * it on the same EditText.
 */
package br.com.qualerio.progress.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class MaskUtil {

    private static final String CPFMask = "###.###.###-##";

    private static final String MobileMask = "(##) #####-####";

    private static final String DateMask = "##/##/####";

    public static String unmask(String text) {
        return text.replaceAll("[^0-9]*", "");
    }

    public static TextWatcher insert(final EditText editText, final MaskType maskType) {

        return new TextWatcher() {
            boolean isUpdating;
            String oldValue = "";

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                String str = MaskUtil.unmask(text.toString());
                String mask = CPFMask;

                switch (maskType) {
                    case Mobile:
                        mask = MobileMask;
                        break;
                    case Date:
                        mask = DateMask;
                        break;
                }

                // The setText call below re-enters onTextChanged; this branch absorbs that nested
                // call and records the digits as oldValue for the next edit.
                if (isUpdating) {
                    oldValue = str;
                    isUpdating = false;
                    return;
                }

                char[] charMask = mask.toCharArray();

                int i = 0;
                String mascara = "";
                for (char m : charMask) {
                    // Literal characters are copied when the digit count grew, or when it shrank,
                    // except for a literal directly after the last digit. So deleting from 1234 to
                    // 123 in CPF stops at "123" and doesn't leave the caret behind the dot.
                    if ((m != '#' && str.length() > oldValue.length()) || (m != '#' && str.length() < oldValue.length() && str.length() != i)) {
                        mascara += m;
                        continue;
                    }

                    try {
                        mascara += str.charAt(i);
                    } catch (Exception e) {
                        // Ends the loop once the digits run out; digits beyond the mask's slots
                        // are dropped.
                        break;
                    }
                    i++;
                }

                isUpdating = true;

                // Example: typing 1234 after 123 builds "123.4", which is padded to
                // "123.4__.___-__" with the caret at position 5.
                String temp = mascara + mask.replace("#", "_").substring(mascara.length());

                editText.setText(temp);

                editText.setSelection(mascara.length());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
    }

    public enum MaskType {
        CPF, Mobile, Date
    }
}
