package com.renrira.ssms.font;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The text view that shows file-type and status symbols.
 */
public class SSMSIconsTextView extends AppCompatTextView {

    public SSMSIconsTextView(Context context) {
        super(context);
    }

    public SSMSIconsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
