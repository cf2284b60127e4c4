package com.beldevik.funseco.ClasesAux;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a tap on a row of a RecyclerView into onItemClick and a long press into onLongItemClick.
 * The RecyclerView hands a touch to the first listener that takes it, so when a list adds one of
 * these per bound row, a tap still runs its action once.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onLongItemClick(View view, int position);
    }

    private final OnItemClickListener listener;
    private final GestureDetector detector;

    public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
        this.listener = listener;
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View fila = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (fila != null) {
                    RecyclerItemClickListener.this.listener.onLongItemClick(fila, recyclerView.getChildAdapterPosition(fila));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        View fila = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (fila != null && detector.onTouchEvent(e)) {
            listener.onItemClick(fila, recyclerView.getChildAdapterPosition(fila));
            return true;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
