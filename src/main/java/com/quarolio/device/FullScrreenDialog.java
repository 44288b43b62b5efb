/*
 * A Dialog that, once created, sets its window layout to MATCH_PARENT in width and height, so it
 * fills the area given to it rather than wrapping its content.
 */
package com.quarolio.device;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

public class FullScrreenDialog extends Dialog {

    public FullScrreenDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
