/*
 * Handles a click on one cell of a touch grid. It captures the owner dialog, the cell array, the
 * row and column, a FileType and related objects, and on click forwards them, along with the
 * clicked view, to owner.showTouchActionDialog.
 */
package com.alvario.easyview.dialog;

import android.view.View;
import android.widget.Button;

import activity.BaseActivity;
import app.util.FileType;
import com.alvario.easyview.ezview.TapGesture;

public final class ButtonClickListener implements View.OnClickListener {
    public final TouchOptionDialog owner;
    public final TapGesture ezView;
    public final Button button;
    public final BaseActivity callback;
    public final int row;
    public final int column;
    /**
     * This stores a reference to the owner's array, not a copy, so changes the owner makes to
     * cells are visible here.
     */
    public final TouchOptionDialog.TouchButton[][] cells;
    public final FileType state;

    public ButtonClickListener(TouchOptionDialog owner, TouchOptionDialog.TouchButton[][] cells, int row, int column, FileType state, TapGesture ezView, BaseActivity callback, Button button) {
        this.owner = owner;
        this.row = row;
        this.column = column;
        this.cells = cells;
        this.state = state;
        this.ezView = ezView;
        this.callback = callback;
        this.button = button;
    } // ButtonClickListener

    @Override
    public final void onClick(View view) {
        owner.showTouchActionDialog(cells, row, column, state, ezView, callback, button, view);
    }
}
