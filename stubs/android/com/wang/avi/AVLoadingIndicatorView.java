// Stand-in for the AVLoadingIndicatorView widget (not served by the registries here): a running
// indeterminate ProgressBar.
package com.wang.avi;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class AVLoadingIndicatorView extends ProgressBar {

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Library attributes such as indicatorColor are ignored here, unlike in the library.
        setIndeterminate(true);
    }
}
