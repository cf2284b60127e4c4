package com.beldevik.funseco.ClasesAux;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Leaves the same space, in pixels, between the tiles of a grid and around it. */
public class EqualSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int espacio;

    public EqualSpacingItemDecoration(int espacio) {
        this.espacio = espacio;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(espacio / 2, espacio / 2, espacio / 2, espacio / 2);
    }
}
