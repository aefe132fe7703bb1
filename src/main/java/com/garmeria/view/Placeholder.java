/*
 * A vertical, centred layout that builds its own message TextView and retry Button in code. It
 * reads its starting text and button visibility from XML attributes and forwards retry clicks to a
 * listener that can be set at any time. The button's click handler is attached once in the
 * constructor and looks up retryListener on every click, so setting or replacing the listener
 * needs no rewiring, and clicks before any listener is set do nothing.
 */
package com.garmeria.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeria.irib.R;

/**
 * Stands in for a list or an image that has nothing to show: a message and, below it, a retry
 * button. The layout attributes ph_message, ph_retryText and ph_retryVisible give the starting
 * state; the retry text defaults to try_button and the button is shown unless told otherwise.
 */
public class Placeholder extends LinearLayout {

    private final TextView messageView;
    private final Button retryButton;
    private OnRetryClickListener retryListener;

    public interface OnRetryClickListener {
        void onClick(View view);
    }

    public Placeholder(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        // Children are added in order, so the message sits above the button.
        addView(messageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        retryButton = new Button(context);
        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (retryListener != null) {
                    retryListener.onClick(v);
                }
            }
        });
        addView(retryButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Placeholder);
        // getString gives null when ph_message is not set, which leaves the message empty.
        messageView.setText(a.getString(R.styleable.Placeholder_ph_message));
        String retryText = a.getString(R.styleable.Placeholder_ph_retryText);
        retryButton.setText(retryText != null ? retryText : context.getString(R.string.try_button));
        // The true default shows the button when ph_retryVisible is missing.
        setRetryVisible(a.getBoolean(R.styleable.Placeholder_ph_retryVisible, true));
        // recycle returns the TypedArray to its pool, so it must not be read after this line.
        a.recycle();
    }

    public void setMessageText(String message) {
        messageView.setText(message);
    }

    public void setRetryVisible(boolean visible) {
        // GONE, not INVISIBLE, so a hidden button also gives up its space and the message stays
        // centred alone.
        retryButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Same as setRetryVisible.
     */
    public void setRetryEnabled(boolean enabled) {
        // There is no separate enabled state: disabling hides the button.
        setRetryVisible(enabled);
    }

    public void setOnRetryClickListener(OnRetryClickListener listener) {
        retryListener = listener;
    }
}
