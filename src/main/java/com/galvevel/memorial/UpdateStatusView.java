/*
 * Wraps the layout's update status row, whose container, text and progress bar are found by id, to
 * show, change or hide a message. Each method checks its views for null, so a layout without these
 * ids turns the calls into no-ops. isShowing tracks the last show or hide that found a container.
 */
package com.galvevel.memorial;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class UpdateStatusView {
    private LinearLayout container;
    private TextView statusText;
    private ProgressBar progressBar;
    private boolean isShowing = false;

public UpdateStatusView(View rootView) {
        container = rootView.findViewById(R.id.update_status_container);
        statusText = rootView.findViewById(R.id.update_status_text);
        progressBar = rootView.findViewById(R.id.update_progress);
	}

    public void show(String message) {
        if (container != null && statusText != null) {
            statusText.setText(message);
            container.setVisibility(View.VISIBLE);
            isShowing = true;
        }
    }

    /**
     * Changes the text only, leaving visibility and isShowing as they were.
     */
    public void update(String message) {
        if (statusText != null) {
            statusText.setText(message);
        }
	}

	public void hide() {
        if (container != null) {
            container.setVisibility(View.GONE);
            isShowing = false;
        }
	}

	public boolean isShowing() {
        return isShowing;
    }
}
