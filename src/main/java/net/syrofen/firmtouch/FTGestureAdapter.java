/*
 * Shows each FTGesture as one row holding its sequence and action text. The adapter keeps the list
 * it is given and reads it directly for both the count and the binding, so changes made to that
 * list later appear only after the adapter is notified.
 */
package net.syrofen.firmtouch;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class FTGestureAdapter extends RecyclerView.Adapter<FTGestureAdapter.MyViewHolder> {

    private final List<FTGesture> mGestureList;

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        final TextView sequence;
        final TextView action;

        MyViewHolder(View view) {
            super(view);
            sequence = view.findViewById(R.id.sequence);
            action = view.findViewById(R.id.action);
        }
    }

    /**
     * The list is stored without copying. It must not be null, because getItemCount calls size()
     * on it.
     */
    public FTGestureAdapter(List<FTGesture> gestureList) {
        this.mGestureList = gestureList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ftgesture_list_row, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // The position indexes straight into the list, in list order.
        FTGesture gesture = mGestureList.get(position);
        holder.sequence.setText(gesture.sequence);
        holder.action.setText(gesture.action);
    }
    @Override
    public int getItemCount() {
        return mGestureList.size();
    }
}
